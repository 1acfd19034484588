package gartaro.otherclasses;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView drawn in the Myriad Pro Bold face from assets/fonts/MyriadPro-Bold.ttf.
 */
public class TextView_MyriadProBold extends TextView {

    public TextView_MyriadProBold(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/MyriadPro-Bold.ttf"));
    }
}

package gartaro.otherclasses;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView drawn in the Myriad Pro Regular face from assets/fonts/MyriadPro-Regular.ttf.
 */
public class TextView_MyriadProRegular extends TextView {

    public TextView_MyriadProRegular(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/MyriadPro-Regular.ttf"));
    }
}

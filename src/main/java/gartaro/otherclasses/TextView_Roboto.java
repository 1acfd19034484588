package gartaro.otherclasses;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView drawn in the Roboto face from assets/fonts/Roboto-Regular.ttf.
 */
public class TextView_Roboto extends TextView {

    public TextView_Roboto(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf"));
    }
}

package gartaro.otherclasses;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView drawn in the monospaced face from assets/fonts/Mono.ttf.
 */
public class TextView_Mono extends TextView {

    public TextView_Mono(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Mono.ttf"));
    }
}

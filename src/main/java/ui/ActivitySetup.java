package ui;

import android.app.Activity;
import android.view.WindowManager;

public abstract class ActivitySetup {
    /**
     * Called right after setContentView: the keyboard stays hidden until a field is tapped, and
     * the window resizes around it so the form's buttons stay reachable.
     */
    public static void apply(Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
}

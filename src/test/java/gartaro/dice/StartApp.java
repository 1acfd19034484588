package gartaro.dice;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

/** The README's start command: the stand-in server and DiceSplash under Robolectric, through to the screen it opens. */
public class StartApp extends ScreenTest {
    @Test
    public void start() {
        DiceSplash splash = open(DiceSplash.class, null);
        fix(LAT, LNG, 10);
        waitFor(splash::isFinishing);
        System.out.println("DiceSplash opened " + shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}

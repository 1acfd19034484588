/*
 * Tests the StepIn screen: Alice signs in, StepIn opens, and a coarse fix leaves it idle while a
 * 10 m fix switches the radar and loads the nearby places. The test then checks the rows, the
 * Place screen a row click starts, and the AddPlace request the add button starts. A moderator
 * then approves the queued gallery, and a RESULT_OK from AddPlace makes the list reload with it.
 * The static helpers row, radar and text are reused by ZModApprovePlacesTest.
 */
package gartaro.dice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;

import app.network.PropertyApi;

/** Seed within 1000 m: 1 Cafe, 2 Market, 4 Books (Alice's), 7 Gallery (queued), 3 Hall, 5 Bakery. */
public class StepInTest extends ScreenTest {

    /** Row i of a list, once laid out. */
    static View row(ListView list, int i) {
        // A ListView has no child views until it is measured and laid out; 4000 px is tall enough
        // for all six rows, so getChildAt(i) matches adapter position i while the first visible
        // row is 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.getChildAt(i);
    }

    /** The animation the screen's radar shows. */
    static int radar(Activity screen) {
        try {
            // The view offers no getter for the animation it was given, so the private field is
            // read by reflection and compared with R.raw ids.
            Field f = LottieAnimationView.class.getDeclaredField("animationResId");
            f.setAccessible(true);
            return f.getInt(screen.findViewById(R.id.gpsindicator));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsPlacesNearTheFirstAccurateFixOpensThemAndReloadsAfterAnAddedPlace() {
        signIn(ALICE);
        StepIn stepIn = open(StepIn.class, new Intent().putExtra("PlayerLevel", 4));
        ListView list = stepIn.findViewById(R.id.searchlist);
        // A 40 m fix is not accurate enough to load places: the adapter stays null and the radar
        // shows the low animation.
        fix(LAT, LNG, 40);
        assertNull(list.getAdapter());
        assertEquals(R.raw.radarlow, radar(stepIn));

        fix(LAT, LNG, 10);
        assertEquals(R.raw.radarhigh, radar(stepIn));
        waitFor(() -> list.getAdapter() != null);
        // The seed lists six places within 1000 m, but the gallery is still queued, so five rows
        // show, in the order of the class comment: Cafe is row 0 and Books row 2.
        assertEquals(5, list.getAdapter().getCount());
        View cafe = row(list, 0), books = row(list, 2);
        assertEquals("Clock Tower Cafe", text(cafe, R.id.placename));
        assertEquals("City Estates", text(cafe, R.id.ownername));
        // A place owned by someone else shows rent and dice, while Alice's own Books row shows
        // only its income.
        assertEquals("Rent: 600  Dice: 1", text(cafe, R.id.details));
        assertEquals("Bridge Street Books", text(books, R.id.placename));
        assertEquals("Income: 500", text(books, R.id.details));

        books.performClick();
        Intent place = shadowOf(stepIn).getNextStartedActivity();
        assertEquals(Place.class.getName(), place.getComponent().getClassName());
        // 4 is the seed id of Bridge Street Books.
        assertEquals(4, place.getExtras().getInt("propertyid"));

        stepIn.findViewById(R.id.addplace).performClick();
        ShadowActivity.IntentForResult add = shadowOf(stepIn).getNextStartedActivityForResult();
        assertEquals(AddPlace.class.getName(), add.intent.getComponent().getClassName());
        // The PlayerLevel that StepIn received is passed on to AddPlace.
        assertEquals(4, add.intent.getExtras().getInt("PlayerLevel"));

        // Meanwhile a moderator lets the queued gallery in; AddPlace's RESULT_OK reloads the list.
        PropertyApi.approvePlace(app, "7", signIn(MODERATOR));
        // signIn also stores the moderator's hash, so the reload below runs under that session.
        // receiveResult hands StepIn the result for the intent it started.
        shadowOf(stepIn).receiveResult(add.intent, Activity.RESULT_OK, null);
        waitFor(() -> list.getAdapter().getCount() == 6);
        // With the gallery let in, six rows show, and the gallery takes its seed position, row 3,
        // between Books and Hall.
        assertEquals("Corner Gallery", text(row(list, 3), R.id.placename));
        destroyLetsGoOfLocation();
    }
}

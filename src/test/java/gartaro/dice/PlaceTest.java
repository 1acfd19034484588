/*
 * Exercises the Place screen for one seeded place at a time: details and activity rows, stepping
 * in by distance from a location reading, buying, offering, selling and upgrading. Each action
 * runs click, confirmation dialog, server call, then a report dialog or toast, and a finished
 * action closes the screen with RESULT_OK. The tests then reopen the place and read cash from the
 * server to confirm the change. M turns metre offsets into degrees, so readings built from LAT and
 * LNG land a known number of metres from each seeded place.
 */
package gartaro.dice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;


import app.network.AppUtils;
import app.network.PropertyApi;
import app.network.ResponseParser;

/**
 * Place against the stand-in world's seed: 1 Clock Tower Cafe (owner 2, 5 m north of LAT/LNG, value 30000),
 * 2 Riverside Market (owner 3), 3 Old Town Hall (owner 4, under review), 4 Bridge Street Books (Alice, 250 m
 * west, value 25000, 500 uncollected), 5 Park Lane Bakery (Bob, value 35000).
 */
@Config(qualifiers = "h800dp")  // a phone's height: at the default 470dp the header leaves the activity list no room
public class PlaceTest extends ScreenTest {
    /**
     * A metre offset divided by M gives degrees of latitude; longitude offsets are also divided by
     * cos(latitude), since a degree of longitude gets shorter away from the equator.
     */
    static final double M = 111320.0;   // metres per degree of latitude, as the seed places them

    static Place place(int id) {
        Place place = open(Place.class, new Intent().putExtra("propertyid", id));
        // The layout becomes visible only after the details load, so every text read afterwards
        // comes from the server.
        waitFor(() -> place.findViewById(R.id.placelayout).getVisibility() == View.VISIBLE);
        return place;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // click and press both end with idle() so the caller does not assert before the work the
        // tap queued has run.
        idle();
    }

    static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        idle();
    }

    static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    /** Waits for the answer dialog that follows the asking dialog (both may share a title). */
    static AlertDialog answerAfter(AlertDialog asked, String title) {
        // Compares by identity because a report can reuse the confirmation's title, as Buy does;
        // without dialog() != asked the wait could return the confirmation itself.
        waitFor(() -> dialog() != asked && dialog().isShowing() && title.equals(shadowOf(dialog()).getTitle().toString()));
        return dialog();
    }

    static void assertFinishedOk(Activity a) {
        assertTrue(a.isFinishing());
        // Both must hold: a screen that finishes without setting RESULT_OK fails here.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    /** The activity rows, once laid out and their images loaded and rounded. */
    static ListView rows(Activity a, int count) {
        ListView list = a.findViewById(R.id.placeviewlist);
        waitFor(() -> {
            // Laid-out children must equal count exactly, and the @Config height above gives the
            // list room to lay out every expected row.
            if (list.getChildCount() != count) return false;
            for (int i = 0; i < count; i++)
                if (!(((ImageView) list.getChildAt(i).findViewById(R.id.placeimage)).getDrawable() instanceof RoundedBitmapDrawable)) return false;
            return true;
        });
        return list;
    }

    static String row(ListView list, int i, int id) {
        return ((TextView) list.getChildAt(i).findViewById(id)).getText().toString();
    }

    double myCash() {
        // Cash comes from the server through the stored session rather than from the screen, so it
        // shows what was really charged.
        return ResponseParser.parseUserProfile(PropertyApi.getMyProfile(app, AppUtils.getStoredHash(app)), app).cash;
    }

    @Test
    public void showsThePlaceItsOwnerAndActivity() {
        signIn(BOB);
        Place place = place(4);
        assertEquals("Bridge Street Books", text(place, R.id.placename));
        assertEquals("Shop & Service", text(place, R.id.category));
        assertEquals("Owned by @Alice Walker", text(place, R.id.ownername));
        assertEquals("1", text(place, R.id.stepincount));
        assertEquals("1", text(place, R.id.levelcount));
        // Value and rent are shown as currency with grouping and two decimals: 25000 becomes
        // $25,000.00.
        assertEquals("Value: $25,000.00", text(place, R.id.valueamount));
        assertEquals("Rent: $500.00", text(place, R.id.rentamount));
        ImageView cover = place.findViewById(R.id.placecoverphoto);
        waitFor(() -> ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 64);   // the server's image, not app_cover

        // Three activity rows, newest first: the offer 2 hours ago, the step-in 20 hours ago and
        // the creation 2 days ago.
        ListView list = rows(place, 3);
        assertEquals("Carol King Made An Offer", row(list, 0, R.id.activitydetails));
        assertEquals("2 hours ago", row(list, 0, R.id.postage));
        assertEquals("Bob Stone Stepped In", row(list, 1, R.id.activitydetails));
        assertEquals("20 hours ago", row(list, 1, R.id.postage));
        assertEquals("Alice Walker Created", row(list, 2, R.id.activitydetails));
        assertEquals("2 days ago", row(list, 2, R.id.postage));
        assertTrue(((RoundedBitmapDrawable) ((ImageView) list.getChildAt(0).findViewById(R.id.placeimage)).getDrawable()).isCircular());

        // Tapping the owner opens another user's Profile, with OtherUserProfile true and the
        // owner's id as a string, 5 for Alice.
        click(place, R.id.ownername);
        Intent profile = shadowOf(place).getNextStartedActivity();
        assertEquals(Profile.class.getName(), profile.getComponent().getClassName());
        assertTrue(profile.getBooleanExtra("OtherUserProfile", false));
        assertEquals("5", profile.getStringExtra("OtherUserProfileID"));
    }

    @Test
    public void stepsInCloserThan30MetresAndPaysRent() {
        signIn(ALICE);
        Place place = place(1);
        View stepIn = place.findViewById(R.id.stepin);
        // The readings at 40 and then 0 both leave step-in disabled even beside the place; only
        // the reading at 10 enables it.
        fix(LAT, LNG, 40);
        assertFalse(stepIn.isEnabled());
        fix(LAT, LNG, 0);
        assertFalse(stepIn.isEnabled());
        // The place is 5 m north of LAT, so moving 24 m south of LAT, 24 / 111320 degrees, puts
        // the reading 29 m from it, inside the 30 m limit.
        fix(LAT + (5 - 29) / M, LNG, 10);          // 29 m south of the place
        assertTrue(stepIn.isEnabled());
        // Moving 1000 m away after step-in is enabled must not cancel it; the report below
        // confirms the step-in still went through.
        fix(LAT + 1000 / M, LNG, 5);               // later fixes are ignored
        click(place, R.id.stepin);
        AlertDialog report = waitForDialog("Step-In Report");
        // Alice gains 1 die and pays place 1's 600 rent, so her cash becomes 100000 - 600 = 99400,
        // checked below.
        assertEquals("You got 1.0 Dice and paid 600.0 in Rent for this Step-In.", message(report));
        press(report, AlertDialog.BUTTON_POSITIVE);
        assertTrue(place.isFinishing());

        assertEquals(99400, myCash(), 0.001);
        Place again = place(1);
        // The guest list showed 3 visitors for this place; Alice's step-in makes 4 and is the only
        // activity row.
        assertEquals("4", text(again, R.id.stepincount));
        assertEquals("Alice Walker Stepped In", row(rows(again, 1), 0, R.id.activitydetails));
    }

    @Test
    public void stepInRefusesFarOrLoggedOutAndCollectsOnOwnPlace() {
        // A guest is refused locally on both step-in and offer with the same toast.
        Place guest = place(1);
        fix(LAT, LNG, 10);
        click(guest, R.id.stepin);
        assertEquals("You must be logged in to do this.", ShadowToast.getTextOfLatestToast());
        // Clears the toast so the offer check cannot pass on the step-in's message.
        ShadowToast.reset();
        click(guest, R.id.makeoffer);               // no offer dialog without a session
        assertEquals("You must be logged in to do this.", ShadowToast.getTextOfLatestToast());

        signIn(ALICE);
        Place far = place(1);
        // As in the 29 m case, 26 m south of LAT is 31 m from place 1, past the limit, so no rent
        // is charged and cash stays at 100000.
        fix(LAT + (5 - 31) / M, LNG, 10);          // 31 m south of the place
        click(far, R.id.stepin);
        assertEquals("Too far away to StepIn to this place.", ShadowToast.getTextOfLatestToast());
        assertEquals(100000, myCash(), 0.001);

        Place own = place(4);                      // Alice's own, 250 m west
        // 250 m of longitude is 250 / (111320 * cos LAT) degrees, which puts the reading on place
        // 4, seeded 250 m west.
        fix(LAT, LNG - 250 / (M * Math.cos(Math.toRadians(LAT))), 10);
        click(own, R.id.stepin);
        // On her own place the step-in collects the 500 uncollected rent instead of paying: 100000
        // + 500 = 100500.
        assertEquals("You collected 500.0 as Rent.", message(waitForDialog("Step-In Report")));
        assertEquals(100500, myCash(), 0.001);
        destroyLetsGoOfLocation();
    }

    @Test
    public void buysAGameOwnersPlace() {
        signIn(ALICE);
        Place place = place(1);
        // Place 1's button reads Buy, and the upgrade button is hidden because Alice does not own
        // the place.
        assertEquals("Buy", text(place, R.id.makeoffer));
        assertEquals(View.GONE, place.findViewById(R.id.upgrade).getVisibility());
        click(place, R.id.makeoffer);
        AlertDialog ask = waitForDialog("Buy");
        // The price is place 1's value, 30000, plus 10 dice, so cash ends at 100000 - 30000 =
        // 70000.
        assertEquals("10 Dice and 30000.0 in Cash will be used to buy this place.", message(ask));
        press(ask, AlertDialog.BUTTON_POSITIVE);
        AlertDialog report = answerAfter(ask, "Buy");
        assertEquals("You paid 10.0 in Dice and 30000.0 in Cash for this purchase.", message(report));
        press(report, AlertDialog.BUTTON_POSITIVE);
        assertFinishedOk(place);

        assertEquals(70000, myCash(), 0.001);
        Place again = place(1);
        assertEquals("Owned by @Alice Walker", text(again, R.id.ownername));
        // Once she owns it the button reads Sell, and the newest activity row records the
        // purchase.
        assertEquals("Sell", text(again, R.id.makeoffer));
        assertEquals("Was bought by Alice Walker", row(rows(again, 1), 0, R.id.activitydetails));
    }

    @Test
    public void ownersThreeAndFourSellOutrightButOnlyOnceReviewed() {
        signIn(ALICE);
        // Place 2 also shows Buy; place 3, under review, shows Buy too, but its tap opens a dialog
        // that names when it can be bought.
        assertEquals("Buy", text(place(2), R.id.makeoffer));
        Place hall = place(3);
        assertEquals("Buy", text(hall, R.id.makeoffer));
        click(hall, R.id.makeoffer);
        String msg = message(waitForDialog("Under Review"));
        // Only the shape of the date is checked: two-digit day, month word, four-digit year and
        // 12-hour time.
        assertTrue(msg, msg.matches("Place is under review and can be bought after \\d{2} \\w+ \\d{4} \\d{2}:\\d{2} [AP]M"));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Dismissing the review dialog leaves the screen open, unlike a finished purchase.
        assertFalse(hall.isFinishing());
    }

    @Test
    public void aBuyTheServerRefusesIsToldAndTheScreenStays() {
        signIn(ALICE);
        Place place = place(1);
        // Registers Bob through the API for his token and buys place 1 with it, so the server
        // already holds the sale when Alice confirms; status 200 confirms Bob's purchase.
        String bob = ResponseParser.parseStatusResponse(PropertyApi.registerUser(app, "0", "0", BOB)).token;
        assertEquals(200, ResponseParser.parseStatusResponse(PropertyApi.buyProperty(app, "1", bob)).statusCode);   // Bob was quicker
        click(place, R.id.makeoffer);
        press(waitForDialog("Buy"), AlertDialog.BUTTON_POSITIVE);
        // The server's refusal arrives as a toast with its message, the screen stays open and
        // Alice's cash is unchanged.
        waitFor(() -> "This place belongs to a player: make an offer".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(place.isFinishing());
        assertEquals(100000, myCash(), 0.001);
    }

    @Test
    public void offersAtLeastValuePlusTwentyPercent() {
        signIn(ALICE);
        Place place = place(5);
        assertEquals("Make Offer", text(place, R.id.makeoffer));
        assertEquals(View.GONE, place.findViewById(R.id.upgrade).getVisibility());
        click(place, R.id.makeoffer);
        AlertDialog ask = waitForDialog("Make your offer");
        EditText amount = (EditText) shadowOf(ask).getView();
        // Place 5 is Bob's, so the dialog starts at the lowest offer: value 35000 plus 20%,
        // 42000.0.
        assertEquals("42000.0", amount.getText().toString());
        // An empty field and 41999 are both refused: each shows the toast, resets the field to
        // 42000.0 and keeps the dialog attached.
        for (String low : new String[]{"", "41999"}) {
            amount.setText(low);
            press(ask, AlertDialog.BUTTON_POSITIVE);
            assertEquals("Value must be higher than 42000.0", ShadowToast.getTextOfLatestToast());
            assertEquals("42000.0", amount.getText().toString());
            assertTrue("the dialog stays up", ask.getWindow().getDecorView().isAttachedToWindow());
        }
        // Refused offers take no money.
        assertEquals(100000, myCash(), 0.001);

        // 42500 is accepted, closes the offer dialog and is held from cash at once: 100000 - 42500
        // = 57500.
        amount.setText("42500");
        press(ask, AlertDialog.BUTTON_POSITIVE);
        AlertDialog answer = answerAfter(ask, "Buy");
        assertFalse(ask.getWindow().getDecorView().isAttachedToWindow());
        assertEquals("Your offer value of 42500 was deducted from your balances, it will be refunded if player declines or offer time expires.", message(answer));
        press(answer, AlertDialog.BUTTON_POSITIVE);
        assertFinishedOk(place);
        assertEquals(57500, myCash(), 0.001);
    }

    @Test
    public void sellsOwnPlaceBackToTheCity() {
        signIn(ALICE);
        Place place = place(4);
        assertEquals("Sell", text(place, R.id.makeoffer));
        click(place, R.id.makeoffer);
        AlertDialog ask = waitForDialog("Alert!!.");
        // The fee is 5% of the 25000 value, 1250, so she gets 25000 - 1250 = 23750 and 5 dice; the
        // 500 uncollected rent is lost, leaving cash at 100000 + 23750 = 123750.
        assertEquals("A 5%(1250.0) transaction fee will be deducted from value of the Place for this sale. You will also loose any uncollected rent. You will receive 23750.0 in cash and 5 Dice.", message(ask));
        press(ask, AlertDialog.BUTTON_POSITIVE);
        // A sale ends with a toast, not a report dialog, so the test waits for the finish itself.
        waitFor(place::isFinishing);
        assertFinishedOk(place);
        assertEquals("You sold the place", ShadowToast.getTextOfLatestToast());

        assertEquals(123750, myCash(), 0.001);
        Place again = place(4);
        // Sold back, the place is owned by City Estates and offers Buy; rows(again, 4) expects the
        // three seeded activity rows plus the sale, which comes first.
        assertEquals("Owned by @City Estates", text(again, R.id.ownername));
        assertEquals("Buy", text(again, R.id.makeoffer));
        assertEquals("Was sold by Alice Walker", row(rows(again, 4), 0, R.id.activitydetails));
    }

    @Test
    public void upgradesOwnPlace() {
        signIn(ALICE);
        Place place = place(4);
        assertEquals(View.VISIBLE, place.findViewById(R.id.upgrade).getVisibility());
        click(place, R.id.upgrade);
        AlertDialog ask = waitForDialog("Alert!!.");
        // The upgrade costs half the 25000 value, 12500, plus 5 dice.
        assertEquals("5 Dice and 12500.0 in Cash will be used to upgrade this place.", message(ask));
        press(ask, AlertDialog.BUTTON_POSITIVE);
        AlertDialog report = waitForDialog("Upgrade");
        assertEquals("You paid 5.0 in Dice and 12500.0 in Cash for this upgrade.", message(report));
        press(report, AlertDialog.BUTTON_POSITIVE);
        assertFinishedOk(place);

        // Cash is 100000 - 12500 = 87500; the place reaches level 2 and is worth 25000 + 12500 =
        // 37500.
        assertEquals(87500, myCash(), 0.001);
        Place again = place(4);
        assertEquals("2", text(again, R.id.levelcount));
        assertEquals("Value: $37,500.00", text(again, R.id.valueamount));
    }
}

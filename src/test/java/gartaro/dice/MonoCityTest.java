/*
 * Drives the MonoCity screen with Robolectric against the GameServer in the inherited server
 * field. Location readings fill the guest tab pager, and the submit button leads through Google
 * sign-in to registration. The static helpers read rows straight from each page's adapter and
 * answer the sign-in activity that submit starts, so each test stays inside MonoCity. The failure
 * test swaps the shared server for one started differently and starts a default one again at its
 * end, which later tests rely on.
 */
package gartaro.dice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.auth.api.signin.internal.Storage;

import org.junit.Test;

import java.util.HashSet;

import app.network.AppUtils;
import app.network.PropertyApi;
import app.network.ResponseParser;
import gameserver.GameServer;

public class MonoCityTest extends ScreenTest {

    /** The row at this position of the pager's page, bound by the page's own adapter. */
    static View row(ViewPager pager, int page, int position) {
        // pager.getChildAt(page) is the page's view in child order, so the page must already be
        // laid out; the first test waits for two children before reading rows.
        ListView list = pager.getChildAt(page).findViewById(R.id.homelist);
        // Passing null as the recycled view makes the adapter build a fresh row, so a row off
        // screen, such as position 5 of the second page, can be read without scrolling.
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps submit and answers the Google sign-in screen it starts with an account made by the library. */
    static void signInWithGoogle(MonoCity city, String accountId) {
        city.findViewById(R.id.submit).performClick();
        // getNextStartedActivity takes the started intent off the shadow's queue, so a later call
        // only sees activities started after this one.
        Intent signIn = shadowOf(city).getNextStartedActivity();
        assertEquals(SignInHubActivity.class.getName(), signIn.getComponent().getClassName());
        GoogleSignInAccount account = GoogleSignInAccount.zaa(accountId, null, null, null, null, null, null, 0L, accountId, new HashSet<>());
        // The account is saved as the default signed-in account before the result arrives, so
        // GoogleSignIn.getLastSignedInAccount can find it; the failure test waits for that value
        // to turn null.
        Storage.getInstance(city).saveDefaultGoogleSignInAccount(account, GoogleSignInOptions.DEFAULT_SIGN_IN);
        // The account goes back as the sign-in activity's RESULT_OK result under the
        // googleSignInAccount extra.
        shadowOf(city).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
    }

    @Test
    public void guestTabsAfterFirstAccurateFix() {
        MonoCity city = open(MonoCity.class, null);
        ViewPager pager = city.findViewById(R.id.viewpager);
        // Readings with third argument 60 and then 0 must not load anything: the progress bar is
        // already gone and the pager has no adapter until the reading at 25.
        fix(LAT, LNG, 60);
        fix(LAT, LNG, 0);
        assertEquals(View.GONE, city.findViewById(R.id.progress_bar).getVisibility());
        assertNull(pager.getAdapter());
        fix(LAT, LNG, 25);
        // Waits for both the Popular and the Nearby page views, since row() finds pages by child
        // index.
        waitFor(() -> pager.getAdapter() != null && pager.getChildCount() == 2);
        // The tab strip is the sliding_tabs view's first child, and its children are the tab
        // titles in order.
        ViewGroup strip = (ViewGroup) ((ViewGroup) city.findViewById(R.id.sliding_tabs)).getChildAt(0);
        assertEquals("Popular", ((TextView) strip.getChildAt(0)).getText().toString());
        assertEquals("Nearby", ((TextView) strip.getChildAt(1)).getText().toString());

        View top = row(pager, 0, 0);
        assertEquals("Clock Tower Cafe", text(top, R.id.placename));
        assertEquals("City Estates", text(top, R.id.ownername));
        assertEquals("3", text(top, R.id.visitorscount));
        assertEquals("600", text(top, R.id.rentamount));
        // Distances under a kilometre show in metres with two decimals (5.00m); the sixth Nearby
        // row, 1.5 km away, shows 1.50km.
        assertEquals("5.00m", text(top, R.id.distance));
        View far = row(pager, 1, 5);
        assertEquals("Harbour View Hotel", text(far, R.id.placename));
        assertEquals("1.50km", text(far, R.id.distance));

        top.performClick();
        Intent place = shadowOf(city).getNextStartedActivity();
        assertEquals(Place.class.getName(), place.getComponent().getClassName());
        // The row's click passes place id 1 as the propertyid extra; the default 0 would mean the
        // extra was absent.
        assertEquals(1, place.getIntExtra("propertyid", 0));
        destroyLetsGoOfLocation();
    }

    @Test
    public void signInRegistersAndOpensMonoCityHome() {
        MonoCity city = open(MonoCity.class, null);
        fix(LAT, LNG, 10);
        String id = "123456789012345678901";
        signInWithGoogle(city, id);
        // Registration ends with the screen finishing and MonoCityHome started; waiting on
        // isFinishing lets the server round trip complete first.
        waitFor(city::isFinishing);
        assertEquals(MonoCityHome.class.getName(), shadowOf(city).getNextStartedActivity().getComponent().getClassName());
        // The stored hash is the new session: a profile read with it must report the same account
        // id that was given to sign-in.
        String hash = AppUtils.getStoredHash(app);
        assertEquals(id, ResponseParser.parseUserProfile(PropertyApi.getMyProfile(app, hash), app).accountId);
    }

    @Test
    public void registrationFailuresShowTheirDialogsAndSignOut() throws Exception {
        // Takes the port from the app's configured base URL so the app reaches the replacement
        // server.
        int port = Uri.parse(app.getString(R.string.mapi_base_url)).getPort();
        server.stop();
        // This start takes an extra trailing 0 that the start at the end omits; with it, the first
        // case's id gets the registrations-closed dialog.
        server = GameServer.start(port, 1, LAT, LNG, 0);
        // Each case holds the account id, the dialog title and the dialog message; a null id means
        // the server is stopped first, and ALICE signs in so that only the unreachable server
        // differs.
        String[][] cases = {{"123456789012345678901", "No more registrations allowed at this time. We will increase the limit in few days.", "Thank you."},
                {"999999999999999999999", "Registration/Login failed.", "Authentication failure: User is banned"},
                {"not-a-number", "Registration/Login failed.", "Authentication failure: error 101"},
                {null, "Registration/Login failed.", "Authentication failure: error 1165"}};
        for (String[] c : cases) {
            // Only the last case is null, so stopping here leaves the earlier cases untouched and
            // makes the registration request fail to connect (error 1165).
            if (c[0] == null) server.stop();
            MonoCity city = open(MonoCity.class, null);
            signInWithGoogle(city, c[0] == null ? ALICE : c[0]);
            AlertDialog dialog = waitForDialog(c[1]);
            assertEquals(c[2], shadowOf(dialog).getMessage().toString());
            // After OK, the app must sign the Google account out and keep no hash, and
            // MonoCityHome must not have been started.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(() -> GoogleSignIn.getLastSignedInAccount(app) == null);
            assertNull(AppUtils.getStoredHash(app));
            assertNull(shadowOf(city).getNextStartedActivity());
        }
        // Starts a default server on the same port for the tests that follow.
        server = GameServer.start(port, 1, LAT, LNG);
    }
}

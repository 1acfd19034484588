/*
 * Tests MonoCityHome, the signed-in home screen. Its three tabs load only after a fix that is
 * accurate enough, and the drawer stays locked until then. The drawer header shows the player, the
 * drawer items open other screens, and results from Place and StepIn decide whether the tabs
 * reload. Results are fed back with receiveResult, and reloads are counted as adapter changes on
 * the ViewPager. The private helpers cover what Robolectric leaves out: settle waits for queued
 * AsyncTasks, pull drags a SwipeRefreshLayout and ends its spinner's animation, and page and row
 * find a tab's page by its left edge and read texts from its rows.
 */
package gartaro.dice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.Games;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;

import app.network.AppUtils;
import app.network.PropertyApi;
import app.network.ResponseParser;

public class MonoCityHomeTest extends ScreenTest {

    @Test
    public void firstAccurateFixLoadsTabsAndHeaderAndPullReloads() throws Exception {
        signIn(ALICE);
        MonoCityHome home = open(MonoCityHome.class, null);
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        ViewPager pager = home.findViewById(R.id.viewpager);
        fix(LAT, LNG, 30);
        // Neither 30 nor an unknown accuracy of 0 starts loading, so there are no tabs yet and the
        // drawer stays locked closed.
        fix(LAT, LNG, 0);
        settle();
        assertNull(pager.getAdapter());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));

        // 18.5 is accurate enough, and loading the tabs unlocks the drawer.
        fix(LAT, LNG, 18.5f);
        waitFor(() -> pager.getAdapter() != null);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));
        // The tab strip is the first child of the sliding tabs view, with one text view per tab.
        ViewGroup strip = (ViewGroup) ((ViewGroup) home.findViewById(R.id.sliding_tabs)).getChildAt(0);
        assertEquals("Popular Nearby Friends Feed", text(strip, 0) + " " + text(strip, 1) + " " + text(strip, 2));
        // popular by step-ins, nearby by distance; on her own place Alice sees the rent not yet collected
        assertEquals("Clock Tower Cafe City Estates 3 Rent 600", row(pager, 0, 0, R.id.placename, R.id.ownername, R.id.visitorscount, R.id.rentlabel, R.id.rentamount));
        assertEquals("Bridge Street Books Uncollected Rent 500", row(pager, 0, 1, R.id.placename, R.id.rentlabel, R.id.rentamount));
        // Nearby's second row is Riverside Market, at a distance printed to two decimals.
        assertEquals("Riverside Market 149.80m", row(pager, 1, 1, R.id.placename, R.id.distance));
        // Feed is read only after its tab is clicked, so that its page has been laid out.
        strip.getChildAt(2).performClick();
        idle();
        assertEquals("Bridge Street Books Stepped In Bob Stone", row(pager, 2, 0, R.id.placename, R.id.typeofactivity, R.id.username));

        assertEquals("Alice Walker", ((TextView) home.findViewById(R.id.username)).getText().toString());
        // A regular player at level 1 has no approve-places entry.
        assertEquals("1", ((TextView) home.findViewById(R.id.userlevel)).getText().toString());
        assertEquals(View.GONE, home.findViewById(R.id.approveplaceslayout).getVisibility());
        ImageView photo = home.findViewById(R.id.profile_photo), cover = home.findViewById(R.id.profile_cover);
        // The photo loads asynchronously and is shown rounded, so it is polled until a
        // RoundedBitmapDrawable appears.
        waitFor(() -> photo.getDrawable() instanceof RoundedBitmapDrawable);
        // The cover is checked by a single pixel's colour.
        assertEquals(0xFF3CAEA3, ((BitmapDrawable) cover.getDrawable()).getBitmap().getPixel(1, 1));
        photo.performClick();
        Dialog level = ShadowDialog.getLatestDialog();
        assertTrue(level.isShowing());
        assertEquals("1", ((TextView) level.findViewById(R.id.currentlevel)).getText().toString());
        level.dismiss();

        // someone else's step-in shows after a pull on the popular tab; the drawer is locked meanwhile
        String bob = ResponseParser.parseStatusResponse(PropertyApi.registerUser(app, "0", "0", BOB)).token;
        // Bob's token comes straight from the API, and his step-in on place 1 takes its visitor
        // count from 3 to 4.
        assertTrue(ResponseParser.parseStatusResponse(PropertyApi.stepInProperty(app, bob, 1, LAT, LNG)).success);
        strip.getChildAt(0).performClick();
        idle();
        // The pull goes to the popular page, which was selected first.
        pull(page(pager, 0).findViewById(R.id.swipeRefreshLayout));
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
        // The count is polled until the reload lands, and the drawer unlocks again only
        // afterwards.
        waitFor(() -> "4".equals(row(pager, 0, 0, R.id.visitorscount)));
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));
    }

    @Test
    public void unknownStoredHashLoadsNoHeader() {
        // The server does not know this hash: the header stays empty and the screen does not
        // close.
        AppUtils.saveStoredHash(app, "a hash the server never gave");
        MonoCityHome home = open(MonoCityHome.class, null);
        fix(LAT, LNG, 18.5f);
        settle();
        assertEquals("", ((TextView) home.findViewById(R.id.username)).getText().toString());
        assertEquals(false, home.isFinishing());
    }

    /** A list recycles its rows as it scrolls: the row built for the first place is bound to the sixth and back. */
    @Test
    public void recycledRowsShowTheAdOnTheSixthRowOnly() {
        signIn(ALICE);
        String bob = ResponseParser.parseStatusResponse(PropertyApi.registerUser(app, "0", "0", BOB)).token;
        for (int i = 0; i < 4; i++) PropertyApi.stepInProperty(app, bob, 1, LAT, LNG);   // six rows in Alice's feed
        MonoCityHome home = open(MonoCityHome.class, null);
        ViewPager pager = home.findViewById(R.id.viewpager);
        fix(LAT, LNG, 18.5f);
        waitFor(() -> pager.getAdapter() != null);
        // Selecting the Feed tab makes the pager build its page, so tabs 1 and 2 both have lists.
        pager.setCurrentItem(2);
        idle();
        for (int tab : new int[]{1, 2}) {
            ListView list = page(pager, tab).findViewById(R.id.homelist);
            // Passing the same row back as convertView reproduces recycling: the ad must show at
            // position 5, the sixth row, and hide again when the row is rebound to position 0.
            View row = list.getAdapter().getView(0, null, list);
            assertEquals(View.VISIBLE, list.getAdapter().getView(5, row, list).findViewById(R.id.adView).getVisibility());
            assertEquals(View.GONE, list.getAdapter().getView(0, row, list).findViewById(R.id.adView).getVisibility());
        }
    }

    @Test
    public void logoutSignsOutClearsHashAndOpensStart() {
        signIn(ALICE);
        // A stored Google account lets logout sign out of Google too, which is polled for at the
        // end.
        googleAccount();
        MonoCityHome home = open(MonoCityHome.class, null);
        home.findViewById(R.id.logout).performClick();
        idle();
        assertNull(AppUtils.getStoredHash(app));
        assertEquals(MonoCity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
        waitFor(() -> GoogleSignIn.getLastSignedInAccount(app) == null);
        destroyLetsGoOfLocation();
    }

    @Test
    public void drawerAndStepInOpenScreensAndResultsReload() {
        // The moderator sees the approve-places entry that regular players lack.
        signIn(MODERATOR);
        MonoCityHome home = open(MonoCityHome.class, null);
        ViewPager pager = home.findViewById(R.id.viewpager);
        fix(LAT, LNG, 10);
        waitFor(() -> pager.getAdapter() != null);
        assertEquals(View.VISIBLE, home.findViewById(R.id.approveplaceslayout).getVisibility());
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        home.findViewById(R.id.menuham).performClick();
        // the drawer slides in as Android's frames scroll it
        waitFor(() -> {
            // Each pass advances one 16 ms frame and lets the drawer compute its scroll, which
            // moves the drawer on until it is open.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START);
        });
        // ids and screens are parallel arrays: clicking ids[i] must start screens[i].
        int[] ids = {R.id.profilelayout, R.id.notificationlayout, R.id.marketlayout, R.id.approveplaceslayout, R.id.banklayout, R.id.storelayout};
        Class<?>[] screens = {Profile.class, Notifications.class, Market.class, ZModApprovePlaces.class, Bank.class, Store.class};
        Intent started = null;
        for (int i = 0; i < ids.length; i++) {
            home.findViewById(ids[i]).performClick();
            started = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
        // Only the last intent, for Store, is checked for UserID, which must equal the moderator's
        // profile id as the server reports it.
        int moderatorId = ResponseParser.parseUserProfile(PropertyApi.getMyProfile(app, AppUtils.getStoredHash(app)), app).id;
        assertEquals(moderatorId, started.getIntExtra("UserID", -1));

        // submit starts StepIn for a result with request code 4 and passes the player's level.
        home.findViewById(R.id.submit).performClick();
        ShadowActivity.IntentForResult stepIn = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(StepIn.class.getName(), stepIn.intent.getComponent().getClassName());
        assertEquals(4, stepIn.requestCode);
        assertEquals(1, stepIn.intent.getIntExtra("PlayerLevel", -1));

        // A one-element array lets the lambda count adapter swaps, each of which is one tab
        // reload.
        int[] reloads = {0};
        pager.addOnAdapterChangeListener((p, was, now) -> reloads[0]++);
        ((ListView) page(pager, 0).findViewById(R.id.homelist)).getChildAt(0).performClick();
        ShadowActivity.IntentForResult place = shadowOf(home).getNextStartedActivityForResult();
        // Place uses request code 1. A cancelled Place reloads nothing and an OK reloads once,
        // while StepIn reloads even when cancelled, taking the count to 2.
        assertEquals(1, place.requestCode);
        shadowOf(home).receiveResult(place.intent, Activity.RESULT_CANCELED, null);
        settle();
        assertEquals(0, reloads[0]);
        shadowOf(home).receiveResult(place.intent, Activity.RESULT_OK, null);
        settle();
        assertEquals(1, reloads[0]);
        shadowOf(home).receiveResult(stepIn.intent, Activity.RESULT_CANCELED, null);
        settle();
        assertEquals(2, reloads[0]);
    }

    @Test
    public void messagingTokenReachesServer() {
        String hash = signIn(ALICE);
        open(MonoCityHome.class, null);
        settle();
        // The server answering that the token is already saved shows that the home screen
        // registered it.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals("Token already saved", ResponseParser.parseStatusResponse(PropertyApi.cloudRegister(app, token, hash)).message);
    }

    @Test
    public void leaderboardsAskForGamesScopeThenSubmitAndShow() {
        String hash = signIn(ALICE);
        // a step-in gives Alice 5 xp and costs her the Clock Tower Cafe's rent
        assertTrue(ResponseParser.parseStatusResponse(PropertyApi.stepInProperty(app, hash, 1, LAT, LNG)).success);
        // The account is stored without the games scope, so the first leaderboard tap must ask for
        // it.
        googleAccount();
        MonoCityHome home = open(MonoCityHome.class, null);
        fix(LAT, LNG, 10);
        waitFor(() -> ((ViewPager) home.findViewById(R.id.viewpager)).getAdapter() != null);

        home.findViewById(R.id.leaderlayout).performClick();
        ShadowActivity.IntentForResult ask = shadowOf(home).getNextStartedActivityForResult();
        // Request code 2 asks for the scope, and cancelling it leads to nothing further.
        assertEquals(2, ask.requestCode);
        shadowOf(home).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(shadowOf(home).getNextStartedActivityForResult());
        home.findViewById(R.id.leaderlayout).performClick();
        ask = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(2, ask.requestCode);
        // OK grants the scope and goes on to submit scores and show the leaderboards.
        shadowOf(home).receiveResult(ask.intent, Activity.RESULT_OK, new Intent());
        idle();
        assertLeaderboardsShown(home);

        // With the games scope already granted, a tap skips the request and shows the leaderboards
        // directly.
        googleAccount(Games.SCOPE_GAMES_LITE);
        home.findViewById(R.id.leaderlayout).performClick();
        idle();
        assertLeaderboardsShown(home);
    }

    /** net worth (99400 cash + 25000 assets + 1 place * 5000) / 1000, and the 5 xp. */
    private void assertLeaderboardsShown(MonoCityHome home) {
        ShadowActivity.IntentForResult shown = shadowOf(home).getNextStartedActivityForResult();
        // Request code 3 shows the leaderboards; the scores travel as long extras keyed by each
        // leaderboard's id string.
        assertEquals(3, shown.requestCode);
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", shown.intent.getAction());
        // (99400 + 25000 + 5000) / 1000 = 129.4, which is submitted as 129.
        assertEquals(129, shown.intent.getLongExtra(home.getString(R.string.leaderboard_net_worth), -1));
        assertEquals(5, shown.intent.getLongExtra(home.getString(R.string.leaderboard_player_level), -1));
    }

    /**
     * Alice's Google account with these scopes granted, made by the library's own factory (zaa: id, id token, email,
     * names, photo, expiry, obfuscated id, granted scopes) and stored as its sign-in screen stores it (SignInHubActivity).
     */
    private void googleAccount(Scope... granted) {
        GoogleSignInAccount account = GoogleSignInAccount.zaa(ALICE, null, "alice@example.com", "Alice Walker", null, null, null, 0L, ALICE, new HashSet<>(Arrays.asList(granted)));
        // With no scopes passed, granted gives an account that holds no scopes.
        zbn.zbc(app).zbe(GoogleSignInOptions.DEFAULT_SIGN_IN, account);
    }

    /** Runs the main looper until every AsyncTask started so far has finished and delivered its result. */
    private static void settle() {
        // The first idle lets finished tasks post their results. The marker on SERIAL_EXECUTOR
        // runs only after every task queued before it, and the last idle delivers those tasks'
        // results.
        idle();
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        waitFor(() -> done.getCount() == 0);
        idle();
    }

    /** A finger pulling the list down past the refresh distance; Android's draw pass then ends the spinner's animation. */
    private static void pull(SwipeRefreshLayout swipe) throws Exception {
        // All the events share down time t and step their event times, so they read as one drag
        // from y 5 to y 600 in 25-pixel steps.
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        for (int y = 25; y <= 600; y += 25) swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, 600, 0));
        // The layout must be refreshing after the finger lifts, or the pull fell short of the
        // refresh distance.
        assertTrue(swipe.isRefreshing());
        // Robolectric runs the spinner's animation but never calls View.onAnimationEnd, which the draw pass does on a device.
        java.lang.reflect.Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        // Only the ImageView children, the spinner, get the call; the other children are left
        // alone.
        for (int i = 0; i < swipe.getChildCount(); i++) {
            if (swipe.getChildAt(i) instanceof ImageView) end.invoke(swipe.getChildAt(i));
        }
    }

    /** The page at this position (the pager lays page n out at n widths). */
    private static View page(ViewPager pager, int position) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Matching on the left edge finds a page wherever it sits among the pager's children;
            // the result is null when the page has not been laid out.
            if (pager.getChildAt(i).getLeft() == position * pager.getWidth()) return pager.getChildAt(i);
        }
        return null;
    }

    /** The texts of these views in a shown row of a page, joined by spaces, or null while it is not shown. */
    private static String row(ViewPager pager, int position, int index, int... ids) {
        View page = page(pager, position);
        // getChildAt counts rows on screen, so index is a visible row rather than an adapter
        // position.
        View row = page == null ? null : ((ListView) page.findViewById(R.id.homelist)).getChildAt(index);
        if (row == null) return null;
        StringBuilder s = new StringBuilder();
        // A space goes only between texts, never before the first.
        for (int id : ids) s.append(s.length() == 0 ? "" : " ").append(((TextView) row.findViewById(id)).getText());
        return s.toString();
    }

    private static String text(ViewGroup group, int index) {
        return ((TextView) group.getChildAt(index)).getText().toString();
    }
}

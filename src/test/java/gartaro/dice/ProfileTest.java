/*
 * Tests the Profile screen for the player's own account and for others: header figures, the
 * activities tab's totals per action, the owned-places grid, following, the level dialog and
 * recreation of the screen. Each test first changes server state through PropertyApi with a
 * session hash, then opens the screen through load, which waits for the rounded photo and the grid
 * so that both tabs have loaded. header and row join what is shown with |, so one assertion covers
 * a whole header or activity row.
 */
package gartaro.dice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import app.network.PropertyApi;
import gameserver.GameServer;

public class ProfileTest extends ScreenTest {

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        // Searching the window's decor view lets one View helper serve both activities and
        // dialogs.
        return text(a.getWindow().getDecorView(), id);
    }

    /** The profile once its photo has its level ring and both tabs are in the pager. */
    static Profile load(Intent intent) {
        Profile p = open(Profile.class, intent);
        // recycler_view is null until the pager has built the grid tab, so this wait covers both
        // the photo and the tabs.
        waitFor(() -> p.findViewById(R.id.recycler_view) != null
                && ((ImageView) p.findViewById(R.id.profilephoto)).getDrawable() instanceof RoundedBitmapDrawable);
        return p;
    }

    static String header(Profile p) {
        String s = "";
        for (int id : new int[]{R.id.name, R.id.pmessage, R.id.dicepoints, R.id.cashamount, R.id.friendsamount, R.id.propertiesamount, R.id.userlevel})
            s += text(p, id) + "|";
        // Ends with follow, following or neither; the player's own profile shows neither, so its
        // header ends with a bare |.
        return s + (p.findViewById(R.id.followuser).getVisibility() == View.VISIBLE ? "follow" : "")
                + (p.findViewById(R.id.following).getVisibility() == View.VISIBLE ? "following" : "");
    }

    /** Label, amount, point label and points of the activities tab's row with this action. */
    static String row(Profile p, String action) {
        ListView list = p.findViewById(R.id.homelist);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View r = list.getAdapter().getView(i, null, list);
            // Rows are matched by action text; no match returns null, so the caller's equality
            // check fails instead of throwing.
            if (text(r, R.id.action).equals(action))
                return text(r, R.id.activitylabel) + "|" + text(r, R.id.activityamount) + "|" + text(r, R.id.pointlabel) + "|" + text(r, R.id.points);
        }
        return null;
    }

    static Intent other(int id) {
        // The id goes as a string extra, the same form the Place screen sends for an owner.
        return new Intent().putExtra("OtherUserProfile", true).putExtra("OtherUserProfileID", String.valueOf(id));
    }

    @Test
    public void ownAndOtherProfile() {
        String alice = signIn(ALICE);
        PropertyApi.stepInProperty(app, alice, 4, LAT, LNG);   // the owner collects the rent: no dice
        // She then spends 12500 and 5 dice upgrading place 4, and buys and sells place 1, so place
        // 4 is the only place she still owns.
        PropertyApi.upgradeProperty(app, "4", alice);
        PropertyApi.buyProperty(app, "1", alice);
        PropertyApi.sellProperty(app, "1", alice);

        Profile p = load(null);
        // Cash: 100000 + 500 rent - 12500 upgrade - 30000 purchase + 28500 sale (30000 less its 5%
        // fee) = 86500; dice: 100 - 5 - 10 + 5 = 90.
        assertEquals("Alice Walker|Playing the city|Dice 90.00|$86,500.00|2|1|1|", header(p));
        // Each row shows what the action cost or earned, with the amount padded after its sign;
        // the step-in on her own place has no dice column.
        assertEquals("Cash spent|$   0|Dice spent|Dice    0", row(p, "Created"));
        assertEquals("Cash spent|$   12,500|Dice spent|Dice    5", row(p, "Upgraded"));
        assertEquals("Rent collected|$   500||", row(p, "Stepped In"));
        assertEquals("Sold for|$   28,500|Dice earned|Dice    5", row(p, "Sold"));
        RecyclerView grid = p.findViewById(R.id.recycler_view);
        // One card: place 1 was sold, and place 4 is now worth 37500 after its upgrade.
        assertEquals(1, grid.getChildCount());
        View card = grid.getChildAt(0);
        assertEquals("Bridge Street Books|$37,500.00", text(card, R.id.placename) + "|" + text(card, R.id.valueamount));
        card.performClick();
        Intent place = shadowOf(p).getNextStartedActivity();
        assertEquals(Place.class.getName(), place.getComponent().getClassName());
        assertEquals(4, place.getIntExtra("propertyid", 0));

        // turned: the screen comes back and loads its tabs again
        Profile turned = (Profile) opened.recreate().get();
        // Waiting for the grid's one card shows that the new screen fetched its tabs again rather
        // than staying empty.
        waitFor(() -> turned.findViewById(R.id.recycler_view) != null && ((RecyclerView) turned.findViewById(R.id.recycler_view)).getChildCount() == 1);

        // another player's profile, opened from a list as the app does
        Notifications n = open(Notifications.class, null);
        ListView notes = n.findViewById(R.id.searchlist);
        waitFor(() -> notes.getChildCount() > 0);
        // Clicking Carol's username makes the notifications list start her profile with the intent
        // the app itself builds.
        for (int i = 0; i < notes.getChildCount(); i++)
            if (text(notes.getChildAt(i), R.id.username).equals("Carol King")) notes.getChildAt(i).findViewById(R.id.username).performClick();
        Profile carol = load(shadowOf(n).getNextStartedActivity());
        // Her header ends with follow because Alice does not follow her yet.
        assertEquals("Carol King|Playing the city|Dice 100.00|$69,000.00|0|0|1|follow", header(carol));
        assertEquals("Offered|$   31,000||", row(carol, "Made An Offer"));
        assertEquals("Cash earned|$   700|Dice earned|Dice    1", row(carol, "Stepped In"));
        // Carol owns no place; the adapter count is checked because an empty grid lays out no
        // card.
        assertEquals(0, ((RecyclerView) carol.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void guestOpensAnOwnersProfile() {
        // as MonoCity's rows open it, with no stored hash: the server refuses and the bare layout stays up
        Profile p = open(Profile.class, other(2));
        // Only the layout can appear here, so the wait is for the name view alone.
        waitFor(() -> p.findViewById(R.id.name) != null);
        assertEquals("", text(p, R.id.name));
        assertEquals(null, p.findViewById(R.id.recycler_view));
        assertEquals(false, p.isFinishing());
    }

    @Test
    public void followThenUnfollow() throws Exception {
        signIn(ALICE);
        // Profile 7 is Carol; following shows as soon as the server answers.
        Profile p = load(other(7));
        p.findViewById(R.id.followuser).performClick();
        waitFor(() -> p.findViewById(R.id.following).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, p.findViewById(R.id.followuser).getVisibility());

        Profile again = load(other(7));
        // Reopened, the profile reads following back from the server, and Carol's friends count
        // has gone from 0 to 1.
        assertEquals("Carol King|Playing the city|Dice 100.00|$69,000.00|1|0|1|following", header(again));
        again.findViewById(R.id.following).performClick();
        waitFor(() -> again.findViewById(R.id.followuser).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, again.findViewById(R.id.following).getVisibility());

        // a restarted server no longer knows the session: its message shows and the buttons stay
        server.stop();
        // Started on the app's configured port, the new server has none of the earlier sessions.
        server = GameServer.start(Uri.parse(app.getString(R.string.mapi_base_url)).getPort(), 1, LAT, LNG);
        again.findViewById(R.id.followuser).performClick();
        waitFor(() -> "Unknown session".equals(ShadowToast.getTextOfLatestToast()));
        // The refused request leaves the buttons as they were, with follow still shown.
        assertEquals(View.VISIBLE, again.findViewById(R.id.followuser).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.following).getVisibility());
    }

    @Test
    public void levelDialog() {
        // Buying place 1 earns 20 xp, still level 1.
        PropertyApi.buyProperty(app, "1", signIn(ALICE));   // 20 xp
        Profile p = load(null);
        p.findViewById(R.id.profilephoto).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        View v = d.getWindow().getDecorView();
        assertEquals("1|2|20/300", text(v, R.id.currentlevel) + "|" + text(v, R.id.nextlevel) + "|" + text(v, R.id.xplevel));
        // 20 / 300 is 6.67%, shown as 7; with 260 below, 86.67% shows as 87, so progress is
        // rounded, not cut off.
        assertEquals(7, ((ProgressBar) v.findViewById(R.id.progress_bar)).getProgress());
        // the level and its progress take the same thresholds: 260 xp is still short of level 2's 300
        Profile.showLevelDialog(260, p);
        View w = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("1|2|260/300", text(w, R.id.currentlevel) + "|" + text(w, R.id.nextlevel) + "|" + text(w, R.id.xplevel));
        assertEquals(87, ((ProgressBar) w.findViewById(R.id.progress_bar)).getProgress());
        // the badges' host cannot be reached here, so each falls back to the placeholder
        int[] badges = {R.id.badge1, R.id.badge2, R.id.badge3, R.id.badge4, R.id.badge5, R.id.badge6, R.id.badge7};
        // Waits for every badge to have some drawable before checking which one it is.
        waitFor(() -> {
            for (int b : badges) if (((ImageView) v.findViewById(b)).getDrawable() == null) return false;
            return true;
        });
        // getCreatedFromResId gives the resource each badge's drawable was loaded from.
        for (int b : badges)
            assertEquals(R.drawable.placeholder, shadowOf(((ImageView) v.findViewById(b)).getDrawable()).getCreatedFromResId());
    }
}

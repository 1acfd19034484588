/*
 * Checks the Notifications list against the server after each test changes its state through
 * PropertyApi calls made with session hashes from signIn. load opens the screen and waits for
 * rows, read turns a row into the sentence a player sees, and offerRow finds an offer row by
 * sender among the laid-out children. openOffer and owner read server state back through the same
 * ResponseParser methods the app uses, so a test checks both what the list shows and what the
 * server recorded.
 */
package gartaro.dice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.network.PropertyApi;
import app.network.ResponseParser;
import model.NotificationListData;

public class NotificationsTest extends ScreenTest {

    static ListView load() {
        // At least one row must be laid out before returning; offerRow searches only laid-out
        // children, not the whole adapter.
        ListView list = open(Notifications.class, null).findViewById(R.id.searchlist);
        waitFor(() -> list.getChildCount() > 0);
        return list;
    }

    /** A row as the player reads it: an offer by its text (and "[open]" with its buttons), others by their texts and a date. */
    static String read(View row) {
        // Only offer rows have an accept button, and its visibility tells whether the offer is
        // still open.
        Button accept = row.findViewById(R.id.accept);
        if (accept != null)
            return ((TextView) row.findViewById(R.id.content)).getText() + (accept.getVisibility() == View.VISIBLE ? " [open]" : "");
        List<String> parts = new ArrayList<>();
        // Empty parts are dropped, so a row that fills only some of these four texts still joins
        // with single spaces.
        for (int id : new int[]{R.id.contentbefore, R.id.username, R.id.content, R.id.contentbelow}) {
            String s = ((TextView) row.findViewById(id)).getText().toString().trim();
            if (!s.isEmpty()) parts.add(s);
        }
        // Every row that is not an offer must show a date, though its text is not compared.
        assertFalse(((TextView) row.findViewById(R.id.date)).getText().toString().isEmpty());
        return String.join(" ", parts);
    }

    /** The visible row of the offer from this player. */
    static View offerRow(ListView list, String from) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row matches only if it has the accept button and its username equals the sender
            // exactly.
            if (row.findViewById(R.id.accept) != null && from.equals(((TextView) row.findViewById(R.id.username)).getText().toString())) return row;
        }
        // When no visible offer row matches, this fails with the sender's name instead of
        // returning null.
        throw new AssertionError(from);
    }

    /** The id of the open offer from this player, as the app reads the notifications. */
    int openOffer(String hash, String from) {
        NotificationListData d = ResponseParser.parseOfferList(PropertyApi.getMyNotifications(app, hash));
        for (int i = 0; i < d.ids.length; i++)
            if ("Offer".equals(d.types[i]) && d.statuses[i] == 0 && from.equals(d.usernames[i])) return d.ids[i];
        throw new AssertionError(from);
    }

    int owner(String place, String hash) {
        // Returns the owner's numeric id as the server reports it to the given session.
        return ResponseParser.parsePropertyDetail(PropertyApi.getPlaceInfo(app, place, hash), app).owner.id;
    }

    @Test
    public void everyKind() {
        // Alice signs in last, and the rows checked below are hers.
        String mod = signIn(MODERATOR), bob = signIn(BOB), alice = signIn(ALICE);
        // Each call adds one kind of entry: Carol's seeded offer rejected, a new offer from Bob on
        // place 4 accepted, a consumed dice purchase, the moderator's approval of place 7, and an
        // open offer on place 7 from Bob.
        PropertyApi.respondToOffer(app, String.valueOf(openOffer(alice, "Carol King")), "reject", alice);
        PropertyApi.makeOffer(app, "4", bob, "30000");
        PropertyApi.respondToOffer(app, String.valueOf(openOffer(alice, "Bob Stone")), "accept", alice);
        PropertyApi.verifyIap(app, "token-1", "monocity_small_dicepack", "Consumed", alice);
        PropertyApi.approvePlace(app, "7", mod);
        PropertyApi.makeOffer(app, "7", bob, "24000");

        ListView list = load();
        List<String> rows = new ArrayList<>();
        // Reads every adapter position rather than only laid-out children, so entries below the
        // screen are included.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(read(list.getAdapter().getView(i, null, list)));
        // Newest first: the entries made above come in reverse order of their calls, then the
        // seeded ones, down to the salary and the follow.
        assertEquals(Arrays.asList(
                "Bob Stone has offered 24,000/- for Corner Gallery [open]",
                "Corner Gallery a place you created was approved.",
                "You bought 100 dice.",
                "You accepted an offer from Bob Stone worth 30,000/- for Bridge Street Books",
                "Bob Stone offered 30,000/- for Bridge Street Books",
                "You rejected an offer from Carol King worth 31,000/- for Bridge Street Books",
                "Carol King offered 31,000/- for Bridge Street Books",
                "Garden Kiosk a place you created was rejected.",
                "You received 5 dice for watching an ad.",
                "You got paid 5,000/- as Salary.",
                "Bob Stone started following you."), rows);
    }

    @Test
    public void acceptOffer() {
        String bob = signIn(BOB), alice = signIn(ALICE);
        PropertyApi.makeOffer(app, "4", bob, "30000");
        ListView list = load();
        View row = offerRow(list, "Bob Stone");
        Button accept = row.findViewById(R.id.accept), reject = row.findViewById(R.id.reject);
        TextView mark = row.findViewById(R.id.watermark);
        accept.performClick();
        // The answer arrives asynchronously; once the watermark shows it reads ACCEPTED, is turned
        // -25 degrees, and both buttons stay disabled.
        waitFor(() -> mark.getVisibility() == View.VISIBLE);
        assertEquals("ACCEPTED", mark.getText().toString());
        assertEquals(-25f, mark.getRotation(), 0);
        assertFalse(accept.isEnabled() || reject.isEnabled());
        // Owner 6 after the sale, against 5 in rejectOffer, shows that the server moved the place
        // to Bob.
        assertEquals(6, owner("4", alice));   // Bob's now

        // Carol's offer on the same place closed with the sale: answering it fails
        View carols = offerRow(list, "Carol King");
        Button accept2 = carols.findViewById(R.id.accept), reject2 = carols.findViewById(R.id.reject);
        // The buttons are disabled as soon as the click happens, before the server answers; the
        // failed answer brings the Failed. toast, enables both again and leaves no watermark.
        accept2.performClick();
        assertFalse(accept2.isEnabled() || reject2.isEnabled());
        waitFor(() -> "Failed.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(accept2.isEnabled() && reject2.isEnabled());
        assertEquals(View.INVISIBLE, carols.findViewById(R.id.watermark).getVisibility());
    }

    @Test
    public void rejectOffer() {
        String bob = signIn(BOB), alice = signIn(ALICE);
        PropertyApi.makeOffer(app, "4", bob, "30000");
        View row = offerRow(load(), "Bob Stone");
        TextView mark = row.findViewById(R.id.watermark);
        row.findViewById(R.id.reject).performClick();
        waitFor(() -> mark.getVisibility() == View.VISIBLE);
        assertEquals("REJECTED", mark.getText().toString());
        assertFalse(row.findViewById(R.id.accept).isEnabled() || row.findViewById(R.id.reject).isEnabled());
        assertEquals(5, owner("4", alice));   // still Alice's
        // Reloaded, the rejected offer reads without [open] because its accept button is no longer
        // visible.
        assertEquals("Bob Stone offered 30,000/- for Bridge Street Books", read(offerRow(load(), "Bob Stone")));
    }
}

/*
 * Tests the moderators' queue. Alice uploads two places through the upload service that AddPlace
 * uses, so with the seeded gallery the moderator's queue holds three. The test checks a refusal
 * from the server for a place another moderator already rejected, then approves one upload and
 * rejects the other. The queue is reopened to check that it is empty. Alice's nearby list and her
 * notifications then show the outcome.
 */
package gartaro.dice;

import static gartaro.dice.StepInTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import app.network.PropertyApi;
import app.network.ResponseParser;
import model.PlaceList;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/** The moderators' queue: the seed's 7 Corner Gallery (Alice's) and the places a test uploads. */
public class ZModApprovePlacesTest extends ScreenTest {

    static RequestBody text(Object value) {
        // String.valueOf lets numbers and coordinates go as their decimal text.
        return RequestBody.create(MediaType.parse("text/plain"), String.valueOf(value));
    }

    static MultipartBody.Part file(String part) {
        return MultipartBody.Part.createFormData(part, part + ".webp", RequestBody.create(MediaType.parse("image/*"), new byte[16]));
    }

    /** Adds a place at LAT/LNG through the stand-in's upload path, with AddPlace's own call. */
    void upload(String hash, String name) throws Exception {
        // execute() runs the call on the test thread and waits for it to finish; its response is
        // not checked. The arguments follow the order of uploadPlace's parameters.
        AddPlace.ApiClientHolder.getClient(app).create(AddPlace.ServiceKey.class).uploadPlace(file("photofile"), file("coverfile"),
                text(hash), text("property"), text(name + ", High Street"), text("GB"), text("London"), text(name), text(6), text(LAT), text(LNG)).execute();
    }

    ListView queue() {
        // Each call opens a new screen, so the list it returns is a fresh load of the queue.
        ListView list = open(ZModApprovePlaces.class, null).findViewById(R.id.searchlist);
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    static void decide(ListView list, int i, int button, String answer) {
        // The test clicks the button in row i and waits until the server's answer shows as a
        // toast.
        row(list, i).findViewById(button).performClick();
        waitFor(() -> answer.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void approvedPlaceLeavesTheQueueForTheMapAndRejectedOneGoesBothTellingTheOwner() throws Exception {
        String alice = signIn(ALICE);
        upload(alice, "Alpha Kiosk");
        upload(alice, "Beta Kiosk");
        String moderator = signIn(MODERATOR);
        ListView list = queue();
        // Three rows: the seeded gallery and the two uploads.
        assertEquals(3, list.getAdapter().getCount());
        View alpha = row(list, 1);
        assertEquals("Alpha Kiosk", StepInTest.text(alpha, R.id.placename));
        assertEquals("Alpha Kiosk, High Street", StepInTest.text(alpha, R.id.address));
        assertEquals("Alice Walker", StepInTest.text(alpha, R.id.ownername));

        // Another moderator has rejected the gallery meanwhile: the server's refusal is shown and
        // the row's buttons come back.
        PropertyApi.rejectPlace(app, "7", moderator);
        // Approving the gallery after it has been rejected gets the server's refusal, and the
        // buttons are enabled again.
        decide(list, 0, R.id.approve, "No place awaiting approval with that id");
        assertTrue(row(list, 0).findViewById(R.id.approve).isEnabled());

        decide(list, 1, R.id.approve, "Place approved");
        // A decided row stays in the list with its buttons disabled, so Beta is still row 2.
        assertFalse(row(list, 1).findViewById(R.id.reject).isEnabled());
        decide(list, 2, R.id.reject, "Place rejected");
        // A reopened queue holds nothing once all three places are decided.
        assertEquals(0, queue().getAdapter().getCount());

        // The nearby query is made with Alice's hash, so isMine marks her places.
        PlaceList near = ResponseParser.parsePlaceList(PropertyApi.getNearbyUsers(app, alice, "" + LAT, "" + LNG), app);
        int i = Arrays.asList(near.names).indexOf("Alpha Kiosk");
        assertTrue(i >= 0 && near.isMine[i]);
        assertFalse(Arrays.asList(near.names).contains("Beta Kiosk"));
        String[] kinds = ResponseParser.parseOfferList(PropertyApi.getMyNotifications(app, alice)).types;
        // Both decisions on Alice's uploads leave her a notification.
        assertTrue(Arrays.asList(kinds).containsAll(Arrays.asList("PlaceApproved", "PlaceRejected")));
    }
}

/*
 * Tests the DiceSplash start screen: its permission request, the location service it starts, its
 * check of the server's version, and which screen it hands over to. waitForNext waits for the
 * splash to finish and names the activity it started. answerPermissions plays Android's answer to
 * the last permission request and applies a grant to the shadow application first. Each test
 * steers the outcome up front, by denying or granting permissions, replacing or stopping the game
 * server, faking the SDK level, holding AsyncTasks or turning location providers off.
 */
package gartaro.dice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import gameserver.GameServer;
import gartaro.otherclasses.LocationService;

public class DiceSplashTest extends ScreenTest {
    /**
     * Denied up front by tests that need the splash to ask for permissions instead of finding them
     * granted.
     */
    static final String[] PERMISSIONS = {Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /** The screen the splash opened once it finished, or null when it opened none. */
    static String waitForNext(DiceSplash splash) {
        // Gives null when the splash finished without starting anything, which the denial and
        // outdated tests rely on.
        waitFor(splash::isFinishing);
        Intent next = shadowOf(splash).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Android's answer to the splash's permission request. */
    static void answerPermissions(DiceSplash splash, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        shadowOf(splash).getNextStartedActivity(); // the system's permission screen
        // Granting in the shadow application makes later permission checks agree with the answer;
        // a results array alone would not change them.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(splash.getApplication()).grantPermissions(request.requestedPermissions);
        // Each requested permission gets the same answer.
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, result);
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    @Test
    public void startFlowFromPermissionsToMonoCity() {
        // Denying all four forces a request, and the "from" extra is echoed in a toast that keeps
        // its leading space.
        shadowOf(app).denyPermissions(PERMISSIONS);
        DiceSplash splash = open(DiceSplash.class, new Intent().putExtra("from", "notification"));
        assertEquals(" opened from notification", ShadowToast.getTextOfLatestToast());
        answerPermissions(splash, PackageManager.PERMISSION_GRANTED);
        // A grant starts LocationService.
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        fix(LAT, LNG, 10);
        // A fix of accuracy 10 is logged under the tag ContentValues as "(lat,lng)".
        assertTrue(ShadowLog.getLogsForTag("ContentValues").stream().anyMatch(l -> l.msg.equals("(" + LAT + "," + LNG + ")")));
        assertEquals(MonoCity.class.getName(), waitForNext(splash));
        destroyLetsGoOfLocation();
    }

    @Test
    public void permissionDenialEndsSplash() {
        shadowOf(app).denyPermissions(PERMISSIONS);
        DiceSplash splash = open(DiceSplash.class, null);
        answerPermissions(splash, PackageManager.PERMISSION_DENIED);
        // A denial finishes the splash without opening any screen.
        assertNull(waitForNext(splash));
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);   // as Android does for a binding never made
        opened.destroy();
    }

    /** Before Android 13 there is no READ_MEDIA_IMAGES to grant: the splash asks for READ_EXTERNAL_STORAGE there. */
    @Test
    public void olderAndroidGoesOnWithReadExternalStorage() {
        // Only the new media permission is missing and the older storage permission is granted, so
        // on API 32 (S_V2) nothing is left to request.
        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        try {
            DiceSplash splash = open(DiceSplash.class, null);
            assertNull(shadowOf(splash).getLastRequestedPermission());
            assertEquals(MonoCity.class.getName(), waitForNext(splash));
        } finally {
            // Restoring SDK_INT in finally keeps the faked level out of later tests in the same
            // run.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /** Back pressed while the version check runs: its answer then opens nothing and shows nothing. */
    @Test
    public void backDuringVersionCheckOpensNothing() {
        List<Runnable> held = new ArrayList<>();
        // AsyncTasks are queued in held instead of being run, so back can be pressed before the
        // version check answers; running them afterwards delivers that late answer.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        DiceSplash splash = open(DiceSplash.class, null);
        splash.onBackPressed();
        held.forEach(Runnable::run);
        idle();
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertNull(dialog());
    }

    @Test
    public void storedHashOpensMonoCityHome() {
        // A stored hash skips the start screen and goes straight to MonoCityHome.
        signIn(ALICE);
        assertEquals(MonoCityHome.class.getName(), waitForNext(open(DiceSplash.class, null)));
    }

    @Test
    public void newerServerIsOutdatedAndNoAnswerStays() throws Exception {
        // The replacement server must listen on the port named by the app's base URL.
        int port = Uri.parse(app.getString(R.string.mapi_base_url)).getPort();
        server.stop();
        // Announcing one version above MaxApiVersionSupported marks the app as outdated; OK on
        // that dialog finishes the splash without starting anything.
        server = GameServer.start(port, app.getResources().getInteger(R.integer.MaxApiVersionSupported) + 1, LAT, LNG);
        DiceSplash splash = open(DiceSplash.class, null);
        waitForDialog("Outdated!").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNull(waitForNext(splash));

        // With no server the check fails: the spinner hides, but the splash stays open and starts
        // nothing.
        server.stop();
        DiceSplash stuck = open(DiceSplash.class, null);
        View spinner = stuck.findViewById(R.id.progress_bar2);
        waitFor(() -> spinner.getVisibility() == View.GONE);
        assertFalse(stuck.isFinishing());
        assertNull(shadowOf(stuck).getNextStartedActivity());
        // Starting a server again at version 1 leaves the server field holding a running server
        // when the test ends.
        server = GameServer.start(port, 1, LAT, LNG);
    }

    @Test
    public void locationOffThenIgnoreOpensNextScreen() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, the splash asks about location settings; the negative button
        // ignores the question and the flow goes on to MonoCity.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        DiceSplash splash = open(DiceSplash.class, null);
        waitForDialog("Location settings disabled.").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(MonoCity.class.getName(), waitForNext(splash));
    }
}

package gartaro.dice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.network.AppUtils;
import app.network.PropertyApi;
import app.network.ResponseParser;
import gameserver.GameServer;
import gartaro.otherclasses.LocationService;

/**
 * What Android and the world around the app do for a screen test: the stand-in game server on a
 * fresh world, granted permissions, the binding to the real LocationService, location fixes from
 * the LocationManager, and a wait that runs the main looper while background work finishes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
    static final double LAT = 51.5007, LNG = -0.1246;
    /** Seeded accounts of the stand-in world (see stubs/server). */
    static final String ALICE = "111111111111111111111", BOB = "222222222222222222222", MODERATOR = "100000000000000000001";

    protected Application app;
    protected GameServer server;

    @Before
    public void setUpWorld() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = GameServer.start(Uri.parse(app.getString(R.string.mapi_base_url)).getPort(), 1, LAT, LNG);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationService service = Robolectric.setupService(LocationService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class), service.onBind(null));
        Robolectric.setupContentProvider(PicassoProvider.class);
        // A fresh Picasso, as in a new process: the last test's loads must not hold this one's.
        Field picasso = Picasso.class.getDeclaredField("singleton");
        picasso.setAccessible(true);
        picasso.set(null, null);
    }

    @After
    public void stopWorld() {
        server.stop();
    }

    /** Registers the account with the server, as MonoCity does, and stores the session hash. */
    protected String signIn(String accountId) {
        String hash = ResponseParser.parseStatusResponse(PropertyApi.registerUser(app, "0", "0", accountId)).token;
        AppUtils.saveStoredHash(app, hash);
        return hash;
    }

    /**
     * A fix from the GPS provider, delivered through LocationService's broadcast. The clock moves
     * on 2 s first, as the LocationManager drops fixes that come faster than its interval.
     */
    protected void fix(double lat, double lng, float accuracy) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, its clock moving on 50 ms a step (for Picasso's batches and layout
     * frames), until the condition holds, while background tasks and the server work.
     */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The screen that open() opened last, to take it on through its lifecycle. */
    protected static ActivityController<? extends Activity> opened;

    protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent == null ? new Intent(RuntimeEnvironment.getApplication(), screen) : intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup();
        opened = controller;
        return controller.get();
    }

    /**
     * Destroys the screen open() opened last, as Android does once it finishes or turns, and checks
     * that it let go of its location receiver and binding and asked the location service to stop.
     */
    protected static void destroyLetsGoOfLocation() {
        Application app = RuntimeEnvironment.getApplication();
        Map<?, ?> receivers = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(app), "mReceivers");
        int registered = receivers.size(), bound = shadowOf(app).getBoundServiceConnections().size();
        opened.destroy();
        assertEquals(registered - 1, receivers.size());
        assertEquals(bound - 1, shadowOf(app).getBoundServiceConnections().size());
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The latest dialog once it shows this title. */
    protected static AlertDialog waitForDialog(String title) {
        waitFor(() -> dialog() != null && dialog().isShowing() && title.equals(shadowOf(dialog()).getTitle().toString()));
        return dialog();
    }
}

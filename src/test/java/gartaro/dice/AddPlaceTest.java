/*
 * Drives the AddPlace screen under Robolectric. A shadow geocoder names each point by its
 * coordinates, so the address field shows which fix became the place, and a shadow image decoder
 * lets picked files load into image views. Tests open the screen, feed location fixes, play the
 * picker and crop screens through pick and tap create, checking button state, radar animation,
 * dialogs, toasts and the result. One test finds the upload in the server's moderation queue;
 * another drives the map through proxies for the Google Play services map interfaces.
 */
package gartaro.dice;

import static gartaro.dice.StepInTest.radar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzl;
import com.google.android.gms.internal.maps.zzx;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.zzav;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.soundcloud.android.crop.Crop;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import app.network.AppUtils;
import app.network.PropertyApi;
import app.network.ResponseParser;
import model.PlaceList;

@Config(shadows = {AddPlaceTest.NamingGeocoder.class, AddPlaceTest.FileImageDecoder.class})
public class AddPlaceTest extends ScreenTest {
    // For example, 20 m north is 20 / 111320, about 0.00018 degrees, and 45 m about 0.0004
    // degrees.
    static final double M = 111320.0;   // metres per degree of latitude

    /** The geocoding service, played by the test: it names every point by its coordinates. */
    @Implements(Geocoder.class)
    public static class NamingGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // Each call returns one address whose first line is spot(lat, lng), so the address
            // shown on screen reveals which coordinates were geocoded; max is ignored.
            Address a = new Address(Locale.UK);
            a.setAddressLine(0, spot(lat, lng));
            a.setCountryCode("GB");
            a.setLocality("London");
            return Collections.singletonList(a);
        }
    }

    /**
     * Android's image decoder, which ImageView.setImageURI uses: Robolectric's legacy one leaves out
     * this SDK's reading from a file descriptor, so it reads the descriptor as a stream.
     */
    @Implements(value = ImageDecoder.class, isInAndroidSdk = false)
    public static class FileImageDecoder extends ShadowImageDecoder {
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean animated, ImageDecoder.Source source) {
            return nCreate(new FileInputStream(fd), new byte[8192], animated, source);
        }
    }

    static String spot(double lat, double lng) {
        // Five decimals under Locale.ROOT, so the decimal mark is never a comma; e.g. 51.5 and
        // -0.12 give "51.50000 -0.12000".
        return String.format(Locale.ROOT, "%.5f %.5f", lat, lng);
    }

    /** A fresh process: no images picked by an earlier screen (AddPlace keeps them in static fields). */
    @Before
    public void noImagesYet() throws Exception {
        for (String name : new String[]{"photoBitmap", "coverBitmap"}) {
            Field f = AddPlace.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    AddPlace openAt(int level, double lat) {
        // The later tests rely on this fix for the place: their expected addresses are spot(lat,
        // LNG) taken from it.
        AddPlace a = open(AddPlace.class, new Intent().putExtra("PlayerLevel", level));
        fix(lat, LNG, 10);
        return a;
    }

    static String address(AddPlace a) {
        return ((TextView) a.findViewById(R.id.address)).getText().toString();
    }

    /** Taps the image view, then plays the picker (a 400 x 300 image) and the crop screen (its w x h output). */
    static Intent pick(AddPlace a, int view, int w, int h) throws Exception {
        a.findViewById(view).performClick();
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        File picked = new File(a.getCacheDir(), "gallery.png");
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", picked);
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Uri.fromFile(picked), crop.getData());
        // The crop screen is to write to the uri the screen named in EXTRA_OUTPUT; a w x h image
        // is written there and that uri returned, so the view loads it.
        Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", new File(out.getPath()));
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, out));
        idle();
        return crop;
    }

    static void create(AddPlace a) {
        a.findViewById(R.id.create).performClick();
        idle();
    }

    @Test
    public void everyOpeningWaitsForItsOwnFirstAccurateFix() {
        signIn(ALICE);
        // Opening twice at different latitudes shows the second screen keeps nothing of the first
        // one's position.
        for (double lat : new double[]{LAT, LAT + 0.001}) {
            AddPlace a = open(AddPlace.class, new Intent().putExtra("PlayerLevel", 1));
            View create = a.findViewById(R.id.create);
            assertFalse(create.isEnabled());
            // Fixes with third value 0 and 60 are both rejected: create stays disabled and the low
            // radar keeps playing; 25 is the first one accepted.
            fix(lat, LNG, 0);
            fix(lat, LNG, 60);
            assertFalse(create.isEnabled());
            assertEquals(R.raw.radarlow, radar(a));
            fix(lat, LNG, 25);
            assertTrue(create.isEnabled());
            assertEquals(R.raw.radarhigh, radar(a));
            assertEquals(spot(lat, LNG), address(a));
            fix(lat + 0.01, LNG, 5);   // later fixes no longer move the place
            assertEquals(spot(lat, LNG), address(a));
            destroyLetsGoOfLocation();
        }
    }

    @Test
    public void createUploadsThePlaceIntoTheModeratorsQueueAndEndsWithOk() throws Exception {
        signIn(ALICE);
        AddPlace a = openAt(1, LAT);
        ((TextView) a.findViewById(R.id.pname)).setText("Lantern Kiosk");
        pick(a, R.id.placephoto, 40, 40);
        pick(a, R.id.placecoverphoto, 50, 20);
        create(a);
        AlertDialog cost = waitForDialog("Cost");
        assertEquals("This will cost you:\nCash:       1500/-\nDice:       40/-", shadowOf(cost).getMessage().toString());
        cost.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

        // The moderator's queue, fetched straight from the server, proves the upload arrived; the
        // place is found by name and must carry the geocoded spot of the opening fix.
        PlaceList queue = ResponseParser.parsePlaceList(PropertyApi.getPlacesToApprove(app, signIn(MODERATOR)), app);
        int i = Arrays.asList(queue.names).indexOf("Lantern Kiosk");
        assertEquals(spot(LAT, LNG), queue.addresses[i]);
    }

    @Test
    public void createChecksLevelNameAndImagesInTurnAndReportsARefusedUpload() throws Exception {
        // An unknown session hash lets the screen get as far as uploading and then be refused,
        // which the last step expects.
        AppUtils.saveStoredHash(app, "unknown-session");
        AddPlace a = openAt(1, LAT);
        Spinner category = a.findViewById(R.id.spinner1);
        category.setSelection(0);   // Arts & Entertainment: level 3
        idle();
        create(a);
        // Level 1 is below category 0's level 3, so the level check fails first, reported as a
        // dialog rather than a toast.
        assertEquals("You must be at least at level 3 to create this type of place.", shadowOf(dialog()).getMessage().toString());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        category.setSelection(2);   // Food & Beverage: level 1
        idle();
        TextView name = a.findViewById(R.id.pname);
        // Each pair is the name typed and the toast it must produce: empty, four letters, then
        // five letters, which pass the name check and stop at the missing photo.
        String[][] steps = {{"", "Please enter name of the property."}, {"Cafe", "Name of the place is too short. >=5"},
                {"Cafes", "Please select the property photo."}};
        for (String[] step : steps) {
            name.setText(step[0]);
            create(a);
            assertEquals(step[1], ShadowToast.getTextOfLatestToast());
        }
        pick(a, R.id.placephoto, 40, 40);
        create(a);
        assertEquals("Please select the property cover photo.", ShadowToast.getTextOfLatestToast());

        pick(a, R.id.placecoverphoto, 50, 20);
        create(a);
        waitForDialog("Cost").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The refused upload only shows a toast; the screen stays open for another try.
        waitFor(() -> "Couldn't upload the place, please try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
    }

    @Test
    public void pickedImagesAreCroppedSquareOrFiveByTwoIntoTheirViews() throws Exception {
        AddPlace a = openAt(1, LAT);
        Intent crop = pick(a, R.id.placephoto, 40, 40);
        // 0 is the default when an aspect extra is missing, so a crop intent without aspect_x or
        // aspect_y fails this check.
        assertEquals(Arrays.asList(1, 1), Arrays.asList(crop.getIntExtra("aspect_x", 0), crop.getIntExtra("aspect_y", 0)));
        crop = pick(a, R.id.placecoverphoto, 50, 20);
        assertEquals(Arrays.asList(5, 2), Arrays.asList(crop.getIntExtra("aspect_x", 0), crop.getIntExtra("aspect_y", 0)));
        Drawable photo = ((ImageView) a.findViewById(R.id.placephoto)).getDrawable();
        Drawable cover = ((ImageView) a.findViewById(R.id.placecoverphoto)).getDrawable();
        // The views hold the cropped sizes, 40 x 40 and 50 x 20, not the 400 x 300 picked image.
        assertEquals(Arrays.asList(40, 40, 50, 20), Arrays.asList(photo.getIntrinsicWidth(), photo.getIntrinsicHeight(),
                cover.getIntrinsicWidth(), cover.getIntrinsicHeight()));

        // A failed crop tells the player why and leaves the picture.
        shadowOf(a).receiveResult(crop, Crop.RESULT_ERROR, new Intent().putExtra("error", new RuntimeException("Image too large")));
        assertEquals("Image too large", ShadowToast.getTextOfLatestToast());
        assertEquals(cover, ((ImageView) a.findViewById(R.id.placecoverphoto)).getDrawable());
    }

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, InvocationHandler handler) {
        // Every call on the proxy goes to handler, so each test answers only the methods it cares
        // about and returns null for the rest.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }

    @Test
    public void markerDraggedBeyond30mIsPutBackAndANearerOneBecomesThePlace() {
        AddPlace a = openAt(1, LAT);
        // The map renderer of Google Play services, played by the test.
        Map<String, Object> calls = new HashMap<>();
        LatLng[] marker = new LatLng[1];
        // Within this handler zzi answers marker[0] and zzu stores its argument there, so wherever
        // the screen moves the marker can be read back.
        zzx markerDelegate = proxy(zzx.class, (p, m, args) -> {
            if (m.getName().equals("zzi")) return marker[0];
            if (m.getName().equals("zzu")) marker[0] = (LatLng) args[0];
            return null;
        });
        // A factory delegate that just wraps its arguments lets the screen's CameraUpdateFactory
        // calls succeed without a real map.
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, (p, m, args) -> ObjectWrapper.wrap(args)));
        a.onMapReady(new GoogleMap(proxy(IGoogleMapDelegate.class, (p, m, args) -> {
            // Each map call's first argument is kept under the method's name, so the marker and
            // circle options and the drag listener can be read back; addMarker returns the marker
            // delegate, addCircle a proxy answering null.
            if (args != null) calls.put(m.getName(), args[0]);
            return m.getName().equals("addMarker") ? markerDelegate : m.getName().equals("addCircle") ? proxy(zzl.class, (q, n, x) -> null) : null;
        })));
        MarkerOptions options = (MarkerOptions) calls.get("addMarker");
        assertEquals(new LatLng(LAT, LNG), options.getPosition());
        assertTrue(options.isDraggable());
        CircleOptions circle = (CircleOptions) calls.get("addCircle");
        assertEquals(new LatLng(LAT, LNG), circle.getCenter());
        // The 30 m circle around the opening fix is the area the marker may be dragged within.
        assertEquals(30, circle.getRadius(), 0);

        zzav drag = (zzav) calls.get("setOnMarkerDragListener");
        // 45 m is outside the circle and must snap back to the last accepted spot; 20 m is inside
        // and becomes the place; the next 45 m drag returns to that 20 m spot, not the opening
        // fix.
        double[][] moves = {{45, LAT}, {20, LAT + 20 / M}, {45, LAT + 20 / M}};   // metres north -> where the place ends
        for (double[] move : moves) {
            ShadowToast.reset();
            marker[0] = new LatLng(LAT + move[0] / M, LNG);
            // Any exception from the listener is rethrown as an AssertionError, so the test fails
            // with its cause.
            try {
                drag.zzc(markerDelegate);   // drag end
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // ShadowToast.reset before each move makes a null toast text prove an accepted drag
            // showed no warning.
            assertEquals(move[0] > 30 ? "Set a location within the marked area." : null, ShadowToast.getTextOfLatestToast());
            assertEquals(new LatLng(move[1], LNG), marker[0]);
            assertEquals(spot(move[1], LNG), address(a));
        }
    }
}

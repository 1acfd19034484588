/*
 * Lets a player register a new place at their current position: they name it, pick a category,
 * choose and crop two images, and confirm a cost before the data is packaged for upload. A bound
 * location service broadcasts fixes, and the first fix accurate to 25 m fills the address, enables
 * the create button and loads the map, where the marker may be moved within 30 m of that fix.
 * Picking an image goes through onActivityResult into startCrop and then handleCropResult, which
 * decodes the cropped file into the static photo or cover bitmap. On confirmation UploadTask
 * writes both bitmaps as WebP files and hands their paths, with the name, category, address and
 * coordinates, to uploadPlace. Nearly all state lives in static fields, so every instance of this
 * activity in the process shares it.
 */
package gartaro.dice;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

import gartaro.otherclasses.LocationService;
import gartaro.otherclasses.TextView_MyriadProBold;
import ui.ActivitySetup;
import app.network.AppUtils;
import app.network.ResponseParser;
import model.ActionResult;

/**
 * Implements OnMapReadyCallback so that getMapAsync, given this activity, can call back into
 * onMapReady with the map.
 */
public class AddPlace extends FragmentActivity implements OnMapReadyCallback  {

    private static final String TAG = "app";
    /**
     * While true, each location broadcast recomputes the coordinates and address; once false,
     * later broadcasts are ignored. Each screen keeps its own, so every opening waits for its own
     * first accurate fix.
     */
    private boolean firstFix = true;
    /**
     * latitude/longitude are the coordinates handed to uploadPlace; origin* keep the accepted fix
     * and are the centre of the 30 m limit; marker* keep the last accepted marker position, used
     * to put the marker back.
     */
    private static double latitude,longitude,originLatitude,originLongitude,markerLatitude,markerLongitude;
    /**
     * categoryIndex holds the spinner position as a decimal string, parsed back with
     * Integer.parseInt to index the cost and level arrays; placeName starts empty so the length
     * checks work before any typing.
     */
    private static String address,userToken,placeName = "",categoryIndex,countryCode,locality;
    ImageView placePhoto,placeCoverPhoto;
    Button createButton;
    /**
     * Decoded right after each crop; the create button stops while either is null, and UploadTask
     * saves these bitmaps, not what the views show.
     */
    private static Bitmap photoBitmap,coverBitmap;
    /**
     * pickTarget records which image view started the pick and is compared with photoTarget (1)
     * and coverTarget (2); its default 0 matches neither, so startCrop ignores a pick that no view
     * started.
     */
    private static int photoTarget = 1,coverTarget = 2,pickTarget;
    private static LocationService locationService;
    private static BroadcastReceiver locationReceiver;
    /**
     * Largest distance in meters, measured with Location.distanceTo from the origin fix, that the
     * map marker may be moved.
     */
    private static double radiusMeters = 30.0;
    private static String[] categoryNames;
    /**
     * Parallel to categoryNames: index i gives the dice cost, cash cost and minimum player level
     * of category i.
     */
    private static int[] diceCosts,cashCosts,levelRequirements;
    /**
     * Read from the PlayerLevel extra; keeps its previous value, 0 at first, if the intent carries
     * no extras.
     */
    private static int playerLevel;

    /**
     * Receives the LocationService instance after the bind in onCreate and starts its updates; the
     * fixes themselves arrive through the broadcast receiver, not through this connection.
     */
    private ServiceConnection locationConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            if (className.getClassName().endsWith("LocationService")) {
                LocationService.LocalBinder binder = (LocationService.LocalBinder) service;
                locationService = binder.getService();
                locationService.startLocationUpdates();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            if (className.getClassName().endsWith("LocationService")) {
                locationService = null;
            }
        }
    };


    private void uploadPlace(String photoPath, String coverPath) throws IOException {

        // KEY
        ServiceKey service = ApiClientHolder.getClient(this).create(ServiceKey.class);

        // PREPARING IMAGE
        File photoFile = new File(photoPath);
        File coverFile = new File(coverPath);

        RequestBody photoFileBody = RequestBody.create(MediaType.parse("image/*"),photoFile);
        RequestBody coverFileBody = RequestBody.create(MediaType.parse("image/*"),coverFile);
        MultipartBody.Part photoPart = MultipartBody.Part.createFormData("photofile",photoFile.getName(),photoFileBody);
        MultipartBody.Part coverPart = MultipartBody.Part.createFormData("coverfile",coverFile.getName(),coverFileBody);

        // PREPARING STRINGS
        RequestBody auth = RequestBody.create(MediaType.parse("text/plain"), userToken);
        // The target value is the fixed string "property"; every other value comes from static
        // fields filled by the token lookup, the form, the geocoder and the map marker.
        RequestBody target = RequestBody.create(MediaType.parse("text/plain"), "property");
        RequestBody location = RequestBody.create(MediaType.parse("text/plain"), address);
        RequestBody country = RequestBody.create(MediaType.parse("text/plain"), countryCode);
        RequestBody city = RequestBody.create(MediaType.parse("text/plain"), locality);
        RequestBody name = RequestBody.create(MediaType.parse("text/plain"), placeName);
        RequestBody cat = RequestBody.create(MediaType.parse("text/plain"), categoryIndex);
        // latitude and longitude are the last accepted marker position, or the first accurate fix
        // if the marker never moved.
        RequestBody lat = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(latitude));
        RequestBody lng = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(longitude));

        ResponseBody answer = service.uploadPlace(photoPart, coverPart, auth, target, location, country, city, name, cat, lat, lng).execute().body();
        ActionResult result = ResponseParser.parseStatusResponse(answer == null ? null : answer.byteStream());
        if (result == null || !result.success) {
            throw new IOException(result == null ? "No answer from the server." : result.message);
        }
    }

    /**
     * Every crop writes to the same cache file "cropped", so handleCropResult must decode it
     * before the next pick overwrites it. The photo is cropped square and the cover passes 5 and 2
     * to withAspect.
     */
    private void startCrop(@NonNull Uri source) {
        Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped"));
        Crop crop = null;
        if(pickTarget==photoTarget){
            crop = Crop.of(source, destination).asSquare();
        }else if(pickTarget==coverTarget){
            crop = Crop.of(source, destination).withAspect(5,2);
        }else{
            return;
        }
        crop.start(AddPlace.this);
    }

    /**
     * Only RESULT_OK changes an image; Crop.RESULT_ERROR shows the crop's error message, and any
     * other code, such as a cancelled crop, leaves the bitmap and view as they were.
     */
    private void handleCropResult(int resultCode, @Nullable Intent result) {
        if (resultCode == RESULT_OK) {
            if(pickTarget==photoTarget){
                // Clearing the view drops its previous URI first; since every crop yields the same
                // output URI, setImageURI would otherwise be handed an unchanged one.
                placePhoto.setImageResource(android.R.color.transparent);
                placePhoto.setImageDrawable(null);
                placePhoto.destroyDrawingCache();
                final Uri resultUri = Crop.getOutput(result);
                // The bitmap is decoded at full size from the cropped file and is what UploadTask
                // later saves.
                photoBitmap = BitmapFactory.decodeFile(resultUri.getPath());
                placePhoto.setImageURI(resultUri);
            } else if(pickTarget==coverTarget) {
                placeCoverPhoto.setImageResource(android.R.color.transparent);
                placeCoverPhoto.setImageDrawable(null);
                placeCoverPhoto.destroyDrawingCache();
                final Uri resultUri = Crop.getOutput(result);
                coverBitmap = BitmapFactory.decodeFile(resultUri.getPath());
                placeCoverPhoto.setImageURI(resultUri);
            }
        } else if (resultCode == Crop.RESULT_ERROR) {
            Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful pick goes on to cropping and a cancelled pick is dropped; crop results are
        // forwarded whatever their code so handleCropResult can report errors.
        if (requestCode == Crop.REQUEST_PICK && resultCode == RESULT_OK) {
            startCrop(data.getData());
        } else if (requestCode == Crop.REQUEST_CROP) {
            handleCropResult(resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_place);
        ActivitySetup.apply(this);

        // ATTRIBUTES
        Bundle extras = getIntent().getExtras();
        if(extras!=null){
            // getInt gives 0 when the key is absent from the extras.
            playerLevel = extras.getInt("PlayerLevel");
        }

        // The default spinner position 6 selects "Residential", which costs 40 dice and 1500 cash
        // and needs level 1.
        categoryNames = new String[] { "Arts & Entertainment","College/School/University","Food & Beverage","Nightlife Spot","Shop & Service","Travel & Transport", "Residential","Utilities","Religious","Government And Military","Others" };
        diceCosts = new int[] { 50,50,40,50,50,50,40,100,200,500,50 };
        cashCosts = new int[] { 2000,2000,1500,2000,2000,2000,1500,5000,10000,25000,2000 };
        levelRequirements = new int[] { 3,3,1,3,3,3,1,10,15,50,3 };


        // This stored hash is the auth value prepared in uploadPlace.
        userToken = AppUtils.getStoredHash(this);
        final EditText nameInput = (EditText) findViewById(R.id.pname);
        createButton = (Button) findViewById(R.id.create);

        // Checks, in order, the level for the category, a non-empty name, a name of at least 5
        // characters, then both bitmaps, stopping at the first failure with a message; only when
        // all pass is the cost dialog shown.
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: categoryIndex "9" (Government And Military) needs level 50, so a level
                // 12 player gets the level dialog instead of the cost dialog.
                if(playerLevel >= levelRequirements[Integer.parseInt(categoryIndex)]){
                    if(placeName.length() > 0){
                        // A name such as "Cafe" (4 characters) fails here, while "Cafes" passes.
                        if(placeName.length() >= 5){
                            if(photoBitmap!=null){
                                if(coverBitmap!=null){
                                    AlertDialog.Builder builder = new AlertDialog.Builder(AddPlace.this);
                                    // Costs use the same index: for "6" the message lists 1500
                                    // cash and 40 dice. The dialog only informs; no balance is
                                    // checked here.
                                    builder.setMessage("This will cost you:"
                                            +"\nCash:       "+String.valueOf(cashCosts[Integer.parseInt(categoryIndex)])+"/-"
                                            +"\nDice:       "+String.valueOf(diceCosts[Integer.parseInt(categoryIndex)]+"/-"))
                                            .setTitle("Cost")
                                            .setIcon(R.mipmap.ic_launcher)
                                            .setCancelable(true)
                                            .setPositiveButton("OK",
                                                    new DialogInterface.OnClickListener() {
                                                        // OK starts the background save and upload, passing
                                                        // the activity as a one-element Context array that
                                                        // doInBackground casts back.
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            // Upload
                                                            new UploadTask().execute(new Context[]{AddPlace.this});
                                                        }
                                                    })
                                            .setNegativeButton("Cancel",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            // Cancel
                                                        }
                                                    });
                                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            // Do nothing.
                                        }
                                    });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                }
                                else{
                                    Toast.makeText(AddPlace.this, "Please select the property cover photo.", Toast.LENGTH_LONG).show();
                                }
                            }
                            else{
                                Toast.makeText(AddPlace.this, "Please select the property photo.", Toast.LENGTH_LONG).show();
                            }
                        }
                        else{
                            Toast.makeText(AddPlace.this, "Name of the place is too short. >=5", Toast.LENGTH_LONG).show();
                            nameInput.requestFocus();
                        }
                    }
                    else{
                        Toast.makeText(AddPlace.this, "Please enter name of the property.", Toast.LENGTH_LONG).show();
                        nameInput.requestFocus();
                    }
                }else{
                    // Shown when playerLevel is below the requirement for the selected category;
                    // both buttons only close it.
                    AlertDialog.Builder builder = new AlertDialog.Builder(AddPlace.this);
                    builder.setMessage("You must be at least at level "+String.valueOf(levelRequirements[Integer.parseInt(categoryIndex)])+" to create this type of place.")
                            .setTitle("Cost")
                            .setIcon(R.mipmap.ic_launcher)
                            .setCancelable(true)
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Ok
                                        }
                                    })
                            .setNegativeButton("Cancel",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Cancel
                                        }
                                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Do nothing.
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }

            }
        });

        placePhoto = (ImageView) findViewById(R.id.placephoto);
        placeCoverPhoto = (ImageView) findViewById(R.id.placecoverphoto);

        // Each image view stores its target in pickTarget before opening the picker, because the
        // pick and crop results come back through onActivityResult without saying which view
        // asked.
        placePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickTarget = photoTarget;
                Crop.pickImage(AddPlace.this);
            }
        });


        placeCoverPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickTarget = coverTarget;
                Crop.pickImage(AddPlace.this);
            }
        });

        final Spinner spinner = (Spinner) findViewById(R.id.spinner1);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item,categoryNames);
        spinner.setAdapter(adapter);
        // categoryIndex is assigned only in onItemSelected below.
        spinner.setSelection(6);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position ,long id) {
                final TextView_MyriadProBold categoryTextView = (TextView_MyriadProBold) findViewById(R.id.category);
                categoryTextView.setText(String.valueOf(spinner.getItemAtPosition(position)));
                // The position is kept as text, so 3 becomes "3", and is parsed back to an int
                // before it indexes the arrays.
                categoryIndex = String.valueOf(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        final TextView_MyriadProBold placeNameView = (TextView_MyriadProBold) findViewById(R.id.placename);
        // Mirrors the typed name into placeNameView and keeps placeName current on every edit; the
        // create checks read placeName, not the EditText.
        nameInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {
                placeNameView.setText(nameInput.getText());
                placeName = String.valueOf(nameInput.getText());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // INITIALIZE LOCATION SERVICES
        Intent intent = new Intent(getApplication(), LocationService.class);
        // The service is started as well as bound; onDestroy stops and unbinds it.
        getApplication().startService(intent);
        getApplication().bindService(intent, locationConnection, Context.BIND_AUTO_CREATE);

        // CREATE A BROADCAST RECEIVER TO LISTEN TO LOCATION UPDATES
        locationReceiver = new BroadcastReceiver() {
            // Handles each "LocationUpdated" broadcast by reading the Location from the "location"
            // extra, and acts only while firstFix is true.
            @Override
            public void onReceive(Context context, Intent intent) {
                Location location = intent.getParcelableExtra("location");
                // Every fix before an accurate one overwrites the coordinates, origin and address,
                // so the origin ends up as the first fix accurate to 25 m.
                if(firstFix == true){
                    // FIXING LAT - LNG
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    originLatitude = location.getLatitude();
                    originLongitude = location.getLongitude();
                    // GETTING ADDRESS & ACCURACY
                    List<Address> a = null;
                    try {
                        // Geocoder failures are printed and leave a null list, so address,
                        // countryCode and locality keep their previous values.
                        a = new Geocoder(AddPlace.this).getFromLocation(location.getLatitude(),location.getLongitude(), 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    float acc = location.getAccuracy();
                    // SETTING ADDRESS
                    if(a != null && !a.isEmpty()){
                        // Up to three address lines are joined with no separator between them.
                        address = a.get(0).getAddressLine(0);
                        if(a.get(0).getAddressLine(1) != null){address+=a.get(0).getAddressLine(1);}
                        if(a.get(0).getAddressLine(2) != null){address+=a.get(0).getAddressLine(2);}
                        countryCode = a.get(0).getCountryCode();
                        locality = a.get(0).getLocality();
                    }
                    EditText addressInput = (EditText) findViewById(R.id.address);
                    addressInput.setText(address);
                    LottieAnimationView gpsIndicator = (LottieAnimationView) findViewById(R.id.gpsindicator);
                    // getAccuracy returns 0 when a fix has no accuracy, so it is rejected like one
                    // above 25 m. Example: 40 m keeps the button disabled and firstFix true, so
                    // the next broadcast tries again; 12 m enables the button.
                    if(acc > 25.0f || acc == 0.0){
                        // ACCURACY NOT OKAY
                        // ANIMATING GPS INDICATOR
                        gpsIndicator.setAnimation(R.raw.radarlow);
                        gpsIndicator.playAnimation();
                        // DISABLING CREATE BUTTON
                        createButton.setEnabled(false);
                        createButton.setClickable(false);
                    }
                    else{
                        // ACCURACY OKAY
                        // ANIMATING GPS INDICATOR
                        gpsIndicator.setAnimation(R.raw.radarhigh);
                        gpsIndicator.playAnimation();
                        // ENABLING CREATE BUTTON
                        createButton.setEnabled(true);
                        createButton.setClickable(true);
                        // INITIALIZING GOOGLE MAPS
                        firstFix = false;
                        // With firstFix now false this block has run its last time, so the map is
                        // requested once and later broadcasts no longer move the origin.
                        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
                        mapFragment.getMapAsync(AddPlace.this);
                    }
                }
            }
        };
        // Registers the receiver for the "LocationUpdated" action carrying the fixes handled
        // above.
        LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver, new IntentFilter("LocationUpdated"));
    }

    @Override
    protected void onDestroy() {
        // Lets go of the receiver and the binding, and asks the service to stop: it keeps
        // running while another screen is still bound to it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
        getApplication().unbindService(locationConnection);
        getApplication().stopService(new Intent(getApplication(), LocationService.class));
        super.onDestroy();
    }

    /**
     * Gets the map after getMapAsync, marks the accepted fix and the area around it, zooms to
     * 19.9, and registers the callbacks that keep the marker within radiusMeters of the origin.
     */
    @Override
    public void onMapReady(GoogleMap map) {

        // MARK THE ORIGIN MARKER
        final LatLng userLocation = new LatLng(latitude, longitude);
        // The starting marker position is the first point the marker can be put back to.
        markerLatitude = latitude;
        markerLongitude = longitude;
        // SETTING THE MARKER ON MAPS
        map.addMarker(new MarkerOptions()
                .position(userLocation)
                .draggable(true)
                .title("You are here."));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(userLocation, 19.9f));
        map.addCircle(new CircleOptions()
                .center(userLocation)
                .radius(radiusMeters)
                .strokeColor(Color.RED)
                .fillColor(Color.parseColor("#BBDBF6E9")));
        // Only the third callback acts; it receives the marker whose position is checked and
        // possibly reset.
        map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker arg0) {
            }

            @Override
            public void onMarkerDrag(Marker arg0) {
            }

            @Override
            public void onMarkerDragEnd(Marker arg0) {
                // YOU MAY WANT MORE ACCURATE MEASUREMENTS
                Location a = new Location("locationA");
                a.setLatitude(originLatitude);
                a.setLongitude(originLongitude);
                Location b = new Location("locationA");
                b.setLatitude(arg0.getPosition().latitude);
                b.setLongitude(arg0.getPosition().longitude);
                // YOU MAY WANT MORE ACCURATE MEASUREMENTS
                if(a.distanceTo(b) > radiusMeters ){
                    // IF MARKER IS MORE THAN 30 METERS FROM THE ORIGIN
                    Toast.makeText(AddPlace.this, "Set a location within the marked area.", Toast.LENGTH_LONG).show();
                    // Example: a marker placed 45 m from the origin is returned to
                    // markerLatitude/markerLongitude with a message, while one placed 20 m away is
                    // accepted below.
                    arg0.setPosition(new LatLng(markerLatitude,markerLongitude));
                }
                else{
                    // IF MARKER IS WITHIN 30 METERS OF THE ORIGIN
                    latitude = arg0.getPosition().latitude;
                    longitude = arg0.getPosition().longitude;
                    // The accepted position becomes both the coordinates to upload and the new
                    // point to return to, and the address is looked up again for it.
                    markerLatitude = latitude;
                    markerLongitude = longitude;
                    // GETTING ADDRESS
                    final Geocoder geocoder = new Geocoder(AddPlace.this);
                    List<Address> addresses = null;
                    try {
                        addresses = geocoder.getFromLocation(latitude, longitude, 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // SETTING ADDRESS
                    if(addresses != null && !addresses.isEmpty()){
                        // As with the first fix, a failed or empty lookup keeps the previous
                        // address, country and city.
                        address = addresses.get(0).getAddressLine(0);
                        if(addresses.get(0).getAddressLine(1) != null){address+=addresses.get(0).getAddressLine(1);}
                        if(addresses.get(0).getAddressLine(2) != null){address+=addresses.get(0).getAddressLine(2);}
                        countryCode = addresses.get(0).getCountryCode();
                        locality = addresses.get(0).getLocality();
                    }
                    EditText addressInput = (EditText) findViewById(R.id.address);
                    addressInput.setText(address);
                }
            }
        });
    }


    public interface ServiceKey {

        @Multipart
        @POST("user/addplace")
        Call<ResponseBody> uploadPlace(@Part MultipartBody.Part photo, @Part MultipartBody.Part cover,
                                       @Part("auth") RequestBody auth, @Part("target") RequestBody target,
                                       @Part("location") RequestBody location, @Part("country") RequestBody country,
                                       @Part("city") RequestBody city, @Part("name") RequestBody name,
                                       @Part("category") RequestBody category, @Part("lat") RequestBody lat,
                                       @Part("lng") RequestBody lng);
    }

    /**
     * Keeps one client for the whole process, built on the first call and reused by every later
     * one.
     */
    public abstract static class ApiClientHolder {

        private static Retrofit client;

        public static Retrofit getClient(Context context) {
            // The base URL is read on every call but used only when the client is first built, so
            // a later change does not reach the cached client.
            String baseUrl = AppUtils.getMapiBaseUrl(context);
            if (client == null) {
                OkHttpClient okHttpClient = new OkHttpClient.Builder().build();
                client = new Retrofit.Builder()
                        .baseUrl(baseUrl).client(okHttpClient).addConverterFactory(GsonConverterFactory.create()).build();
            }

            return client;
        }

    }

    /**
     * Returns true only if the stream opened and compress and close ran without an IOException; a
     * missing directory makes the stream constructor throw, which is logged and gives false, and
     * the finally block closes the stream even when close was skipped.
     */
    boolean saveBitmap(@NonNull final File file, @NonNull final String name, @NonNull final Bitmap bitmap, @NonNull final Bitmap.CompressFormat format, int quality){
        final File imageFile = new File(file, name);
        FileOutputStream fileOutputStream = null;
        boolean saved = false;
        try {
            fileOutputStream = new FileOutputStream(imageFile);
            bitmap.compress(format, quality, fileOutputStream);
            fileOutputStream.close();
            saved = true;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if(fileOutputStream != null){
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return saved;
    }

    /**
     * Runs the saving and the upload call off the main thread, showing the progress bar before and
     * hiding it after; a new task is created for each confirmation in the cost dialog.
     */
    protected class UploadTask extends AsyncTask<Object,Object,String> {

        /**
         * Looked up when the task is constructed, which happens on the main thread in the dialog's
         * OK handler.
         */
        private ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        /**
         * Ignores its context argument and uses the enclosing activity: it makes sure files/dice
         * exists, saves both bitmaps as WebP at quality 25 under fresh token names, then passes
         * the same two paths to uploadPlace, printing any exception from it. It returns the
         * photo's file name when the server took the place, and null otherwise.
         */
        protected String saveAndUpload(Context... context){
            boolean dirCreated = true;
            File fileDir = new File(getFilesDir() + File.separator + "dice");
            System.out.println(getFilesDir() + File.separator + "dice");
            if(!fileDir.exists()){
                // The mkdirs result decides whether the bitmaps are written; an existing directory
                // counts as created.
                dirCreated = fileDir.mkdirs();
            }
            String subDir = "dice";
            String photoFileName = AppUtils.generateToken()+".webp";
            String coverFileName = AppUtils.generateToken()+".webp";
            if(dirCreated){
                saveBitmap(fileDir,photoFileName,photoBitmap, Bitmap.CompressFormat.WEBP,25);
                saveBitmap(fileDir,coverFileName,coverBitmap, Bitmap.CompressFormat.WEBP,25);
            }else{
                Log.e(TAG, "Couldn't create target directory.");
            }
            try{
                // The paths rebuild the same getFilesDir()/dice/name strings used for saving, so
                // uploadPlace opens exactly those files.
                uploadPlace(getFilesDir() + File.separator + subDir + File.separator + photoFileName, getFilesDir() + File.separator + subDir + File.separator + coverFileName);
                return photoFileName;
            }catch (Exception e){
                e.printStackTrace();
            }

            return null;
        }

        protected void finishUpload(String feed) {
            super.onPostExecute(feed);
            progressBar.setVisibility(View.GONE);
            // An uploaded place ends this screen with RESULT_OK, so StepIn reloads its list.
            if (feed != null) {
                setResult(RESULT_OK);
                finish();
            } else {
                Toast.makeText(AddPlace.this, "Couldn't upload the place, please try again.", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected String doInBackground(Object[] objects) {
            // The cast holds because execute was given a Context[], which arrives here as the
            // varargs array itself.
            return saveAndUpload((Context[]) objects);
        }

        @Override
        protected void onPostExecute(String s) {
            finishUpload(s);
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

}

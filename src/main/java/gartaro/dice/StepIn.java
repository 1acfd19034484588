/*
 * Lists places near the user. It starts and binds the location service, waits for a broadcast fix
 * that is accurate enough, then fetches nearby places on a worker thread and shows them in a list.
 * A radar animation shows whether fixes are still too inaccurate. Adding a place opens AddPlace
 * with the level received from the home screen, and a successful return reloads the list using the
 * first accepted coordinates.
 */
package gartaro.dice;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import com.airbnb.lottie.LottieAnimationView;

import java.io.InputStream;

import adapters.NearbyPlaceAdapter;
import app.network.AppUtils;
import app.network.PropertyApi;
import app.network.ResponseParser;
import model.PlaceList;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import gartaro.otherclasses.LocationService;

public class StepIn extends FragmentActivity {

    /**
     * Static; copied from the PlayerLevel extra and forwarded unchanged to AddPlace. It keeps its
     * previous value if the extra is missing.
     */
    private static int playerLevel;
    double latitude = 0.0;
    double longitude = 0.0;
    boolean needsLocationFix = true;
    /**
     * Used both to start AddPlace and to recognise its result.
     */
    private int requestCode = 1;
    private String userHash;
    public LocationService locationService;
    private BroadcastReceiver locationReceiver;

    private ServiceConnection locationConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            if (className.getClassName().endsWith("LocationService")) {
                locationService = ((LocationService.LocalBinder) iBinder).getService();
                locationService.startLocationUpdates();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            // Clears the reference when the service goes away, matching the class name the same
            // way as on connect.
            if (className.getClassName().endsWith("LocationService")) {
                locationService = null;
            }

        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK triggers a reload. The coordinates are not refreshed, because
        // needsLocationFix is already false by then.
        if (requestCode == this.requestCode) {

            if (resultCode == RESULT_OK) {
                // Refresh nearby places if the user has added a property
                LoadPlacesTask loadPlacesTask = new LoadPlacesTask();
                loadPlacesTask.execute(this);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_in);
        // load the stored user hash
        userHash = AppUtils.getStoredHash(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            playerLevel = extras.getInt("PlayerLevel");
        }
        // Starts and binds the location service
        Intent locationIntent = new Intent(getApplication(), LocationService.class);
        getApplication().startService(locationIntent);
        getApplication().bindService(locationIntent, locationConnection, Context.BIND_AUTO_CREATE);

        // Setup the broadcast receiver for location
        locationReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context c, Intent i) {
                Location lo = i.getParcelableExtra("location");
                float lAccuracy;
                if (needsLocationFix) {
                    latitude = lo.getLatitude();
                    longitude = lo.getLongitude();
                    lAccuracy = lo.getAccuracy();

                    // While waiting, each broadcast swaps the radar animation: low for fixes above
                    // 25 or exactly 0, high once a fix is accepted. For example, 18.0 plays the
                    // high radar and starts the load.
                    LottieAnimationView gpsIndicator = (LottieAnimationView) findViewById(R.id.gpsindicator);

                    if (!(lAccuracy > 25) && lAccuracy != 0) {
                        // We have correct location, don't update anymore
                        gpsIndicator.setAnimation(R.raw.radarhigh);
                        gpsIndicator.playAnimation();

                        LoadPlacesTask loadPlacesTask = new LoadPlacesTask();
                        loadPlacesTask.execute(StepIn.this);

                        // Cleared after the task starts; later broadcasts leave the coordinates
                        // and the indicator unchanged.
                        needsLocationFix = false;

                    } else {
                        gpsIndicator.setAnimation(R.raw.radarlow);
                        gpsIndicator.playAnimation();
                    }
                }

            }

        };
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(locationReceiver, new IntentFilter("LocationUpdated"));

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
     * Fetches places for the stored coordinates on a worker thread and shows them on the main
     * thread; its views are looked up at construction, so it must be created after setContentView.
     */
    protected class LoadPlacesTask extends AsyncTask<Context, String, String> {
        PlaceList placesData;

        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        LottieAnimationView loadingAnimation = (LottieAnimationView) findViewById(R.id.progress_bar2);

        protected String fetchNearbyPlaces(Context... context) {
            // The hash comes before the coordinates here, and the coordinates are sent as the
            // decimal strings String.valueOf produces, such as 51.5 as "51.5".
            InputStream placesStream = PropertyApi.getNearbyUsers(StepIn.this, userHash, String.valueOf(latitude), String.valueOf(longitude));

            placesData = ResponseParser.parsePlaceList(placesStream, StepIn.this);

            return null;
        }

        protected void showNearbyPlaces(String s) {
            progressBar.setVisibility(View.GONE);
            loadingAnimation.setVisibility(View.GONE);

            ListView mListView = findViewById(R.id.searchlist);
            // placesData is passed as parsed, without a null check.
            mListView.setAdapter(new NearbyPlaceAdapter(StepIn.this, placesData));

            // The add button gets its listener only after the first load finishes, and each reload
            // sets it again, replacing the previous one.
            Button addButton = findViewById(R.id.addplace);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();

                    args.putInt("PlayerLevel", playerLevel);
                    Intent addplaceIntent = new Intent(StepIn.this, AddPlace.class);
                    addplaceIntent.putExtras(args);

                    startActivityForResult(addplaceIntent, requestCode);
                }
            });

        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            loadingAnimation.setVisibility(View.VISIBLE);

        }

        @Override
        protected String doInBackground(Context... context) {
            return fetchNearbyPlaces(context);
        }

        @Override
        protected void onPostExecute(String s) {
            showNearbyPlaces(s);
        }
    }
}

/*
 * Lets the user browse properties for sale near their current location. On create it starts and
 * binds the location service and registers a local receiver for "LocationUpdated" broadcasts. Each
 * broadcast is checked while firstFix is true. The first fix whose accuracy is nonzero and at most
 * 25 switches the GPS indicator to the high animation and runs SearchTask once. SearchTask sends
 * the latitude and longitude saved by the receiver, plus the stored user hash, to PropertyApi off
 * the main thread and fills the search list with the parsed result.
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
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.airbnb.lottie.LottieAnimationView;

import app.home.SearchResultsAdapter;

import app.network.AppUtils;
import app.network.PropertyApi;
import app.network.ResponseParser;

import java.io.InputStream;

import model.PlaceList;

import gartaro.otherclasses.LocationService;

public class Market extends FragmentActivity {
    /**
     * Read once in onCreate and sent with every search request.
     */
    private String userHash;
    public LocationService locationService;

    private BroadcastReceiver locationReceiver;
    /**
     * Stays 0 until the first broadcast arrives, so it is only meaningful once SearchTask starts.
     */
    double latitude = 0d;
    double longitude = 0d;
    /**
     * While true, each broadcast is evaluated; once set false after the search starts, later fixes
     * are ignored.
     */
    boolean firstFix = true;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Only a component whose class name ends in "LocationService" is treated as the
            // location service; other connections are ignored.
            if (className.getClassName().endsWith("LocationService")) {
                locationService = ((LocationService.LocalBinder) service).getService();
                locationService.startLocationUpdates();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (className.getClassName().endsWith("LocationService")) {
                locationService = null;
            }

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_market);


        userHash = AppUtils.getStoredHash(this);

        // The service is both started and bound, through the application context rather than this
        // activity; onDestroy stops and unbinds it.
        Intent intent = new Intent(getApplication(), LocationService.class);
        getApplication().startService(intent);
        getApplication().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        locationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast must carry a Location under the "location" extra; it is
                // dereferenced without a check.
                Location foundlocation = intent.getParcelableExtra("location");
                if (firstFix) {
                    // Coordinates are overwritten by every evaluated fix, rejected ones too, so
                    // the search uses the values from the fix that passed the accuracy test.
                    latitude = foundlocation.getLatitude();
                    longitude = foundlocation.getLongitude();
                    float acc = foundlocation.getAccuracy();
                    LottieAnimationView animation = findViewById(R.id.gpsindicator);
                    // Only a fix accurate to 25 or better starts the search
                    if (acc > 25f || acc == 0) {
                        animation.setAnimation(R.raw.radarlow);
                        animation.playAnimation();
                    } else {
                        animation.setAnimation(R.raw.radarhigh);
                        animation.playAnimation();
                        new SearchTask().execute(Market.this);
                        // Cleared right after starting the task, so only one search runs per
                        // activity.
                        firstFix = false;
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver, new IntentFilter("LocationUpdated"));
    }

    @Override
    protected void onDestroy() {
        // Lets go of the receiver and the binding, and asks the service to stop: it keeps
        // running while another screen is still bound to it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
        getApplication().unbindService(serviceConnection);
        getApplication().stopService(new Intent(getApplication(), LocationService.class));
        super.onDestroy();
    }




    /**
     * AsyncTask for background loading of properties for sale near the current location via PropertyApi
     * The result is parsed via ResponseParser
     */
    protected class SearchTask extends AsyncTask<Context, Void, String>
    {
        /**
         * Looked up in onPreExecute and hidden again in onPostExecute.
         */
        ProgressBar progressBar;
        LottieAnimationView progressAnimation;
        /**
         * Written on the background thread and read in onPostExecute, which AsyncTask runs after
         * doInBackground returns.
         */
        PlaceList results;

        @Override
        protected String doInBackground( Context... params ) {
            // Coordinates go as decimal strings, e.g. 51.5 becomes "51.5".
            InputStream nearbyStream = PropertyApi.getPropertiesForSale(Market.this,userHash,String.valueOf(latitude),String.valueOf(longitude));
            results = ResponseParser.parsePlaceList(nearbyStream,Market.this);
            // The list is carried in the results field, so the String result stays null.
            return null;
        }

        @Override
        protected void onPostExecute( String result ) {
            progressBar.setVisibility(View.GONE);
            progressAnimation.setVisibility(View.GONE);
            ListView list = findViewById(R.id.searchlist);
            list.setAdapter(new SearchResultsAdapter(Market.this,results));
        }

        @Override
        protected void onPreExecute(){
            // onPreExecute runs on the UI thread before the background work, so the spinners show
            // during the request.
            progressBar = (ProgressBar) findViewById(R.id.progress_bar);
            progressBar.setVisibility(View.VISIBLE);
            progressAnimation = (LottieAnimationView) findViewById(R.id.progress_bar2);
            progressAnimation.setVisibility(View.VISIBLE);
        }
    }



}

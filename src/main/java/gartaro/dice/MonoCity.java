/*
 * Signs a user in with Google, registers the account with the property service, and shows popular
 * and nearby property tabs for the current location. The sign-in button opens the Google sign-in
 * screen. Its result comes back through onActivityResult to handleSignInResult, which keeps the
 * account id and runs RegisterTask. A successful registration saves the returned token and opens
 * MonoCityHome; any failure signs out and shows a dialog. Alongside this, the same
 * location-service pattern as the market screen waits for a fix accurate to 25 or better, then
 * loads the tabs once through TabsLoadTask. Both tasks read the shared latitude and longitude,
 * which are 0 until the first broadcast.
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
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import app.home.HomePagerAdapter;

import app.network.AppUtils;
import app.network.PropertyApi;
import app.network.ResponseParser;

import model.ActionResult;
import model.NearbyPropertyList;

import gartaro.opensource.SlidingTabLayout;
import gartaro.otherclasses.LocationService;

import java.io.InputStream;

public class MonoCity extends FragmentActivity {

    private static final String TAG = "ContentValues";
    /**
     * Ties the sign-in intent started in startSignIn to its result in onActivityResult.
     */
    private static final int GV_SIGN_IN_REQUEST_CODE = 9001;

    /**
     * Set by handleSignInResult before RegisterTask is created; doInBackground reads it from the
     * background thread.
     */
    String accountId = null;
    double latitude = 0d;
    double longitude = 0d;
    /**
     * True until a fix passes the accuracy test; after that, broadcasts are only logged.
     */
    boolean firstFix = true;
    public LocationService locationService;
    private GoogleSignInClient signInClient;
    private BroadcastReceiver locationReceiver;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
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

    /**
     * getResult(ApiException.class) throws ApiException when sign-in failed; then only a warning
     * with the status code is logged, and no registration runs.
     */
    private void handleSignInResult (Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);


            // Signed in successfully, register the account.

            accountId = account.getId();

            // Registration uses whatever coordinates are current; if no location broadcast has
            // arrived yet, they are 0 and 0.
            new RegisterTask().execute(this);

        } catch (ApiException e) {
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
        }
    }

    /**
     * Nothing here reads the outcome of the silent sign-in, so it never sets accountId or starts
     * registration; only the interactive path does.
     */
    private void silentSignIn () {
        Task<GoogleSignInAccount> task = signInClient.silentSignIn();
        task.addOnCompleteListener(MonoCity.this, new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
            }
        });
    }

    /**
     * The result is delivered to onActivityResult under GV_SIGN_IN_REQUEST_CODE.
     */
    private void startSignIn () {
        Intent signInIntent = signInClient.getSignInIntent();
        startActivityForResult(signInIntent, GV_SIGN_IN_REQUEST_CODE);
    }

    /**
     * Once the sign-out completes, a silent sign-in is requested from the completion listener.
     */
    private void signOut () {
        Task<Void> task = signInClient.signOut();
        task.addOnCompleteListener(MonoCity.this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                silentSignIn();
            }
        });
    }

    /**
     * Runs a new TabsLoadTask on demand, independent of the firstFix check in the location
     * receiver.
     */
    public void loadTabs()
    {
            new TabsLoadTask().execute(this);
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only results for the sign-in request are handled; other request codes pass through to
        // the superclass only.
        if (requestCode == GV_SIGN_IN_REQUEST_CODE) {

            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);

        }

    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mono_city);


        // Asking for an ID token with the web client id from resources lets the signed-in account
        // be verified by a server; the id and profile are requested as well.
        GoogleSignInOptions opt= new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestId()
                .requestProfile()
                .requestEmail()
                .requestIdToken(getResources().getString(R.string.web_client_id))
                .build();


        signInClient = GoogleSignIn.getClient (this, opt);

        Button submit = (Button) this
                .findViewById(R.id.submit);
        // Each tap starts a fresh interactive sign-in.
        submit.setOnClickListener(new View.OnClickListener() {

                                      public void onClick(View view) {
                                          startSignIn();
                                      }
                                  }
        );

        // The service is started and bound through the application context; onDestroy stops and
        // unbinds it.
        Intent intent = new Intent(getApplication(), LocationService.class);
        getApplication().startService(intent);
        getApplication().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        locationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Location foundlocation = intent.getParcelableExtra("location");
                // Every broadcast is logged as "(lat,lng)", even after the first fix has been
                // used.
                Log.d(TAG,"("+foundlocation.getLatitude()+","+foundlocation.getLongitude()+")");
                if (firstFix) {
                    latitude = foundlocation.getLatitude();
                    longitude = foundlocation.getLongitude();

                    Geocoder gcd = new Geocoder(MonoCity.this);
                    // Any exception from the geocoder lookup is printed, and the accuracy check
                    // below still runs.
                    try {
                    gcd.getFromLocation(foundlocation.getLatitude(),
                            foundlocation.getLongitude(), 1);
                    } catch (Exception e)
                    {e.printStackTrace();}

                                 float acc = foundlocation.getAccuracy();
                    // Zero means the fix has no accuracy value, so it is treated like a coarse
                    // fix. For example, accuracy 30 keeps waiting and accuracy 10 loads the tabs.
                    if (acc > 25f || acc == 0)
                    {
                        // Wait for a more accurate fix
                    } else {
                        // Cleared before the task starts, so later broadcasts cannot load the tabs
                        // a second time.
                        firstFix = false;
                        new TabsLoadTask().execute(MonoCity.this);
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
     * AsyncTask for background loading of popular and nearby properties tabs via PropertyApi
     * The result is parsed via ResponseParser
     */
    protected class TabsLoadTask extends AsyncTask<Context, Void, String>
    {
        ProgressBar progressBar;
        LottieAnimationView progressAnimation;
        /**
         * Both lists are filled on the background thread and handed to the pager adapter in
         * onPostExecute.
         */
        NearbyPropertyList popularProperties;
        NearbyPropertyList nearbyProperties;

        @Override
        protected String doInBackground( Context... params ) {
            // The popular and nearby requests run one after the other on the same background
            // thread, both with the literal "unreg".
            InputStream popularStream = PropertyApi.getPopular(MonoCity.this,String.valueOf(latitude),String.valueOf(longitude), "unreg");
            InputStream nearbyStream = PropertyApi.getNearby(MonoCity.this,String.valueOf(latitude),String.valueOf(longitude), "unreg");

            popularProperties = ResponseParser.parseNearbyProperties(popularStream,MonoCity.this);
            nearbyProperties = ResponseParser.parseNearbyProperties(nearbyStream,MonoCity.this);
            return null;
        }

        @Override
        protected void onPostExecute( String result ) {
            super.onPostExecute( result );
            progressBar.setVisibility(View.GONE);
            progressAnimation.setVisibility(View.GONE);
            ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
            // The pager gets both parsed lists and null for the adapter's fourth argument.
            PagerAdapter adapt = new HomePagerAdapter(MonoCity.this, popularProperties, nearbyProperties, null);
            pager.setAdapter(adapt);
            SlidingTabLayout tabs = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
            // The tab strip is attached only after the pager has its adapter, so it can build a
            // tab for each page.
            tabs.setViewPager(pager);
        }

        @Override
        protected void onPreExecute(){
            progressBar = (ProgressBar) findViewById(R.id.progress_bar);
            progressBar.setVisibility(View.VISIBLE);
            progressAnimation = (LottieAnimationView) findViewById(R.id.progress_bar2);
            progressAnimation.setVisibility(View.VISIBLE);
        }
    }

    /**
     * AsyncTask for background registration via PropertyApi
     * The result is parsed via ResponseParser
     */
    protected class RegisterTask extends AsyncTask<Context, Void, String>
    {
        ProgressBar progressBar;
        LottieAnimationView progressAnimation;
        /**
         * Parsed on the background thread; null is handled separately in onPostExecute.
         */
        ActionResult result;

        @Override
        protected String doInBackground( Context... params ) {
            // Sends the current coordinates as strings together with the Google account id set by
            // handleSignInResult.
            InputStream response = PropertyApi.registerUser(MonoCity.this,String.valueOf(latitude),String.valueOf(longitude),accountId);
            result = ResponseParser.parseStatusResponse(response);
            return null;
        }

        @Override
        protected void onPostExecute( String response ) {
            if (result != null)
            {
                // On success, result.token is saved through AppUtils, MonoCityHome is opened, and
                // finish() takes this screen off the back stack.
                if (result.success) {
                    AppUtils.saveStoredHash(MonoCity.this,result.token);
                    Intent i = new Intent(MonoCity.this,MonoCityHome.class);
                    startActivity(i);
                    finish();
                } else {
                    // Every unsuccessful status signs out first, which in turn requests a silent
                    // sign-in, and then shows a dialog picked by statusCode.
                    MonoCity.this.signOut();
                    // 1132 gets the registration-limit message, 1153 the banned-user message, and
                    // any other code the generic failure dialog.
                    if (result.statusCode == 1132) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MonoCity.this);
                        builder.setMessage("Thank you.")
                                .setTitle("No more registrations allowed at this time. We will increase the limit in few days.")
                                .setCancelable(true)
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else if (result.statusCode == 1153) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MonoCity.this);
                        builder.setMessage("Authentication failure: User is banned")
                                .setTitle("Registration/Login failed.")
                                .setCancelable(true)
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MonoCity.this);
                        builder.setMessage("Authentication failure: error 101")
                                .setTitle("Registration/Login failed.")
                                .setCancelable(true)
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                    }
            }
             else {
                // A null result, when the response could not be parsed into an ActionResult, gets
                // its own dialog, followed by a sign-out.
                AlertDialog.Builder builder = new AlertDialog.Builder(MonoCity.this);
                builder.setMessage("Authentication failure: error 1165")
                        .setTitle("Registration/Login failed.")
                        .setCancelable(true)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {

                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                MonoCity.this.signOut();
            }
            // The spinners are hidden on every path, including after finish() on success.
            progressBar.setVisibility(View.GONE);
            progressAnimation.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute(){
            // Shown on the UI thread before the registration request runs in the background.
            progressBar = (ProgressBar) findViewById(R.id.progress_bar);
            progressBar.setVisibility(View.VISIBLE);
            progressAnimation = (LottieAnimationView) findViewById(R.id.progress_bar2);
            progressAnimation.setVisibility(View.VISIBLE);
        }
    }

}

/*
 * Runs the launch screen. It asks for network, image and location permissions, starts and binds
 * the location service, and checks the server API version. When the version is accepted it checks
 * that a location provider is on, then opens MonoCityHome if a token is stored or MonoCity
 * otherwise. Control passes from onCreate to startLocationTracking, through the permission request
 * and onRequestPermissionsResult when needed, then to VersionCheckTask, checkLocationSettings and
 * openNextScreen. The activity finishes instead when a permission is refused or the server's
 * version is above the supported maximum.
 */
package gartaro.dice;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.InputStream;

import app.network.AppUtils;
import app.network.PropertyApi;
import app.network.ResponseParser;
import gartaro.otherclasses.LocationService;
import gartaro.otherclasses.TextView_MyriadProRegular;

public class DiceSplash extends FragmentActivity {

    /**
     * Stored session hash. openNextScreen reads it again to choose the next screen.
     */
    private String token;
    /**
     * Set only once the permissions are granted, which is why onDestroy uses it to decide whether
     * to unregister and unbind.
     */
    private BroadcastReceiver locationReceiver;
    /**
     * Set when the bound service connects and cleared when it disconnects.
     */
    public LocationService locationService;
    /**
     * Every entry must be granted. A single denial ends the activity in
     * onRequestPermissionsResult. Before Android 13 images are read under READ_EXTERNAL_STORAGE.
     */
    String[] permissions = new String[]{
            Manifest.permission.ACCESS_NETWORK_STATE,
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };

    /**
     * Returns false at the first permission not granted. A null context, a null array or an empty
     * array all give true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    private GoogleSignInClient signInClient;

    /**
     * Asks for a silent sign-in; the completion callback does nothing with the result.
     */
    private void silentSignIn() {
        signInClient.silentSignIn().addOnCompleteListener(this, new OnCompleteListener() {
            @Override
            public void onComplete(Task status) {

            }
        });
    }

    private void signOut() {
        // Does nothing while signInClient is null.
        if (signInClient != null) {
            signInClient.signOut().addOnCompleteListener(this, new OnCompleteListener() {
                @Override
                public void onComplete(Task status) {
                    silentSignIn();
                }
            });
        }
    }

    /**
     * Shows a dialog when neither the GPS nor the network provider is on; otherwise opens the next
     * screen directly. An exception from either provider query counts as that provider being off.
     */
    public void checkLocationSettings() {
        boolean gps_enabled = false;
        boolean network_enabled = false;
        LocationManager lm =(LocationManager)getSystemService(Context.LOCATION_SERVICE);
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ignored) {}

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ignored) {}

        if (!gps_enabled && !network_enabled) {

            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog
                    .setMessage("MonoCity requires precise location and will not function correctly without it.")
                    .setTitle("Location settings disabled.")
                    .setIcon(R.mipmap.ic_launcher)
                    .setCancelable(true)
                    .setPositiveButton("Open Location Settings",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    // Request code 9001 brings the user back to onActivityResult,
                                    // which checks again, so the dialog reappears while both
                                    // providers stay off.
                                    startActivityForResult(intent , 9001);
                                }
                            })
                    .setNegativeButton("Ignore",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Proceeds without location.
                                    openNextScreen();
                                }
                            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the dialog closes the splash without opening any other
                            // screen.
                            finish();
                        }
                    });
            AlertDialog alert = dialog.create();
            alert.show();
        } else {
            openNextScreen();
        }
    }

    /**
     * Either requests the missing permissions or, when all are already granted, starts the
     * location service, listens for location broadcasts and starts the version check.
     */
    public void startLocationTracking(){
        if (!hasPermissions(this, permissions)) {
            // Request code 1. The flow continues in onRequestPermissionsResult, which repeats the
            // granted branch below.
            ActivityCompat.requestPermissions(this, permissions, 1);
        } else {
            Intent locationIntent = new Intent(getApplication(), LocationService.class);
            // The service is started before it is bound, through the application context, so the
            // next screen binds to it before onDestroy lets go of it here.
            getApplication().startService(locationIntent);
            getApplication().bindService(locationIntent, locationConnection, Context.BIND_AUTO_CREATE);

            // Only logs each "LocationUpdated" broadcast.
            locationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Location loc = intent.getParcelableExtra("location");
                    Log.d("ContentValues", "(" + loc.getLatitude() + "," + loc.getLongitude() + ")");
                }
            };

            LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver,
                    new IntentFilter("LocationUpdated"));
            // The version check starts only once the permissions are held.
            new VersionCheckTask().execute(new Context[]{this});
        }
    }
    /**
     * Chooses the next screen from the stored token and closes the splash, so back does not return
     * to it.
     */
    public void openNextScreen(){
        GoogleSignIn.getLastSignedInAccount(this);
        // Read again because the token decides the next screen.
        token=AppUtils.getStoredHash(this);
        Intent intent;
        if (token != null) {
            intent=new Intent(this, MonoCityHome.class);
        }else {
            // Without a token, any signed-in account is signed out before MonoCity opens.
            signOut();
            intent=new Intent(this, MonoCity.class);
        }
        startActivity(intent);
        finish();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the location settings screen uses 9001.
        if(requestCode==9001){
            checkLocationSettings();
        }
    }
    /**
     * Starts the permission and location flow first, then initializes mobile ads and shows the
     * app's version name.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dice_splash);

        startLocationTracking();
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            TextView_MyriadProRegular versionView=(TextView_MyriadProRegular)findViewById(R.id.version);
            versionView.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        token=AppUtils.getStoredHash(this);
        Intent opningIntent=getIntent();
        // A launch without an intent or without extras skips the notification check.
        Bundle bundle=opningIntent != null ? opningIntent.getExtras() : null;
        if(bundle!=null){
            // A missing "from" extra defaults to "none"; only "notification", in any letter case,
            // shows the toast.
            String from=bundle.getString("from","none");
            if(from.equalsIgnoreCase("notification")){
                Toast.makeText(this," opened from notification",Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Checks the service class name before casting the binder to LocationService.LocalBinder, then
     * starts location updates on the service.
     */
    private ServiceConnection locationConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            String name = componentName.getClassName();
            if (name.endsWith("LocationService")) {
                locationService = ((LocationService.LocalBinder) iBinder).getService();
                locationService.startLocationUpdates();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            if (componentName.getClassName().endsWith("LocationService")) {
                locationService = null;
            }
        }
    };


    /**
     * Checks the field this.permissions rather than the array passed in, so every listed
     * permission must be granted. Any refusal finishes the splash; otherwise it runs the same
     * steps as the granted branch of startLocationTracking.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (!hasPermissions(this, this.permissions)) {
            finish();
        } else {
            Intent locationIntent = new Intent(getApplication(), LocationService.class);
            getApplication().startService(locationIntent);
            getApplication().bindService(locationIntent, locationConnection, Context.BIND_AUTO_CREATE);

            locationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Location loc = intent.getParcelableExtra("location");
                    Log.d("ContentValues", "(" + loc.getLatitude() + "," + loc.getLongitude() + ")");
                }
            };

            LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver,
                    new IntentFilter("LocationUpdated"));
            new VersionCheckTask().execute(new Context[]{this});
        }
    }
    /**
     * Adds nothing beyond the superclass.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The receiver and the binding exist only once the permissions were granted. The service
        // is asked to stop: it keeps running while another screen is still bound to it.
        if (locationReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
            getApplication().unbindService(locationConnection);
            getApplication().stopService(new Intent(getApplication(), LocationService.class));
        }
        super.onDestroy();
    }


    /**
     * Asks the server for its API version and compares it with MaxApiVersionSupported from
     * resources. It then goes on to the location check, tells the user to update, or stops.
     */
    protected class VersionCheckTask extends AsyncTask {

        LottieAnimationView progressSpinner=(LottieAnimationView) findViewById(R.id.progress_bar2);

        /**
         * Stays -1 when the request or parse fails, which the result handler treats separately.
         */
        int status=-1;

        @Override
        protected void onPreExecute() {
            progressSpinner.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Object[] contexts) {
            return checkVersion((Context[]) contexts);
        }

        @Override
        protected void onPostExecute(Object result) {
            showVersionResult((String) result);
        }

        protected String checkVersion(Context... contexts) {
            // Runs on the background thread; status is read afterwards on the UI thread.
            InputStream response = PropertyApi.getApiVersion(DiceSplash.this);
            status = ResponseParser.parseApiVersion(response);
            return null;
        }

        protected void showVersionResult(String response) {
            super.onPostExecute(response);
            // A splash left with back, or turned, while the check ran shows and opens nothing.
            if (isFinishing() || isDestroyed()) return;
            int serverVersion=status;
            // The server version is accepted when it is at most this value.
            int maxsupportedVersion = getResources().getInteger(R.integer.MaxApiVersionSupported);

            // On -1 the spinner is hidden and nothing further runs, so the splash stays on screen.
            if (serverVersion==-1){
                progressSpinner.setVisibility(View.GONE);
            }else if(serverVersion>maxsupportedVersion){
                // the server requires a newer app version
                progressSpinner.setVisibility(View.GONE);
                AlertDialog.Builder builder = new AlertDialog.Builder(DiceSplash.this);
                builder.setMessage("Please update via Google Play store to continue using MonoCity.")
                        .setTitle("Outdated!")
                        .setIcon(R.mipmap.ic_launcher)
                        .setCancelable(true)
                        .setPositiveButton("Ok",
                                new DialogInterface.OnClickListener() {
                                    // OK and cancel both close the splash.
                                    public void onClick(DialogInterface dialog, int id) {
                                        DiceSplash.this.finish();
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                DiceSplash.this.finish();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }else{
                // Accepted version: continue to the location check, which opens the next screen.
                checkLocationSettings();
            }
        }

    }


}

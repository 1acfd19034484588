package gartaro.otherclasses;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Takes location fixes from the GPS and network providers and sends each one as a local
 * "LocationUpdated" broadcast with the fix in the extra "location". Screens start it, bind to it
 * and call startLocationUpdates once bound; the updates keep running for every screen after that.
 * Each screen stops and unbinds it when destroyed, so it ends with the last screen bound to it.
 */
public class LocationService extends Service implements LocationListener {

    private final IBinder binder = new LocalBinder();
    private boolean updating = false;

    public class LocalBinder extends Binder {
        public LocationService getService() {
            return LocationService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Asks both providers for fixes once; later calls find the updates already running.
     */
    public void startLocationUpdates() {
        if (updating) {
            return;
        }
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (locationManager.getAllProviders().contains(provider)) {
                    locationManager.requestLocationUpdates(provider, 1000, 0, this);
                }
            }
            updating = true;
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Intent intent = new Intent("LocationUpdated");
        intent.putExtra("location", location);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
        super.onDestroy();
    }
}

/*
 * Listens for GPS, and optionally network, location updates and keeps the best fix seen in
 * lastLocation. startTracking registers the listeners when either location permission is granted,
 * and each update is judged by isBetterLocation against the current best. With stopOnFirstFix, the
 * first accepted update unregisters the listeners. gotFix is cleared by startTracking and set by
 * any later update, whether accepted or not.
 */
package com.quavora.assessment.activation;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

public class LocationTracker {

    private Location lastLocation;
    private boolean gotFix;
    private final LocationListener gpsListener;
    private final LocationListener networkListener;
    private final LocationManager locationManager;
    private final boolean stopOnFirstFix;
    private final boolean useNetwork;

    public LocationTracker(Context context, boolean useNetwork, boolean once) {
        this.gpsListener = new TrackerListener(context.getApplicationContext());
        this.networkListener = new TrackerListener(context.getApplicationContext());
        this.useNetwork = useNetwork;
        this.stopOnFirstFix = once;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * A fix more than a minute newer always wins, and one more than a minute older always loses.
     * Within that window a smaller accuracy radius wins, a newer fix that is no less accurate
     * wins, and a newer fix up to 200 m less accurate wins only from the same provider. Example: a
     * fix 30 s newer at 50 m against 20 m gives a delta of 30, so it is accepted only if the
     * provider matches. The delta is truncated to int, so a 0.6 m difference counts as equal.
     */
    private boolean isBetterLocation(Location newLocation, Location prevLocation) {
        if (prevLocation == null) {return true;}
        final int OneMinute = 1000 * 60;
        long timeDelta = newLocation.getTime() - prevLocation.getTime();
        boolean newer = timeDelta > OneMinute;
        boolean older = timeDelta < -OneMinute;
        boolean newerThanPrevious = timeDelta > 0;
        if (newer) {return true;}
        if (older) {return false;}
        int accuracyDelta = (int) (newLocation.getAccuracy() - prevLocation.getAccuracy());
        boolean notSoAccurate = accuracyDelta > 0;
        boolean moreAccurate = accuracyDelta < 0;
        boolean veryInaccurate = accuracyDelta > 200;
        boolean isSameProvider = providersEqual(newLocation.getProvider(), prevLocation.getProvider());
        return moreAccurate || newerThanPrevious && !notSoAccurate
                || newerThanPrevious && !veryInaccurate && isSameProvider;
    }

    private boolean providersEqual(String provider1, String provider2) {
        // Two null providers count as equal.
        if (provider1 == null) {return provider2 == null;}
        return provider1.equals(provider2);
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    /**
     * Listeners are removed only while a location permission is granted. The network listener is
     * removed only when useNetwork is set.
     */
    public void stopTracking(Context context) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.removeUpdates(gpsListener);
            if (useNetwork)
                locationManager.removeUpdates(networkListener);
        }
    }

    /**
     * Network updates are requested only if that provider is enabled at this moment. GPS is
     * requested without that check, with zero minimum time and distance. Any exception from the
     * requests is logged and yields false.
     */
    public boolean startTracking(Context context, int sourceCode) {
        boolean success = false;
        gotFix = false;
        try {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (useNetwork && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER, 0, 0, networkListener);
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, 0, 0, gpsListener);
                success = true;
            }
        } catch (Exception e) {
            LoggingFunctions.logError(context, e.getMessage(), "startTracking", "LocationTracker", sourceCode);
        }
        return success;
    }

    public boolean getGotFix() {
        return gotFix;
    }
    /**
     * There is one instance per provider. Both write the outer tracker's lastLocation and gotFix,
     * and keep the application context for stopTracking.
     */
    private class TrackerListener implements LocationListener {

        final Context appContext;
        TrackerListener(Context context) {
            this.appContext = context;
        }

        @Override
        public void onLocationChanged(final Location location) {
            if (isBetterLocation(location, lastLocation)) {
                lastLocation = location;
                if(stopOnFirstFix)
                    stopTracking(appContext);
            }
            // Set even when the update was rejected, so gotFix means an update arrived, not that
            // lastLocation changed.
            gotFix = true;
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }
}

package com.selnolix.globalachatgratuit;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

/**
 * Reads the last known position once, when built. Build a new one to read the position again, for
 * example after the location settings screen.
 */
public class GPSTracker {

    private boolean canGetLocation = false;

    /**
     * Both stay 0 when no position is known.
     */
    private double latitude = 0;
    private double longitude = 0;

    public GPSTracker(Context context) {

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }

        try {
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            Location location = null;
            // The GPS fix is preferred. The network fix is used when the GPS has none.
            if (isGPSEnabled) {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (location == null && isNetworkEnabled) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            canGetLocation = isGPSEnabled || isNetworkEnabled;

            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            }
        } catch (SecurityException e) {
            // No location permission: no position can be read.
            Log.e("GPSTracker", "Permission de localisation absente", e);
            canGetLocation = false;
        }
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}

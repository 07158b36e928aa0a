package me.lorlato.android.util;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

/**
 * Listens on up to two providers, coarse and fine. It reports each fix that is no less accurate
 * than the one held. A timeout reports null if no fix arrived at all.
 */
public class LocationHelper {
    /**
     * 12 hours in milliseconds: 1000 * 60 * 60 * 12 = 43,200,000, which fits in an int.
     */
    private static final int TIME_THRESHOLD = 1000 * 60 * 60 * 12;

    /**
     * Both providers ask for updates at most every 30 s and after at least 10 m of movement.
     */
    private static final int NETWORK_MINTIME = 1000 * 30;
    private static final int GPS_MINTIME = 1000 * 30;
    private static final int NETWORK_MINDISTANCE = 10;
    private static final int GPS_MINDISTANCE = 10;

    private static final int DEFAULT_TIMEOUT = 30000; // 30 seconds

    private LocationManager mLM;
    private String mNetworkProvider;
    private String mGPSProvider;
    private LocationListener mLocationListener;
    private Location mLocation;
    private Handler mMainThreadHandler;

    /**
     * Runs on the handler's thread, stops both listeners, and reports null only when no fix was
     * ever accepted.
     */
    private Runnable mTimeoutRunnable = new Runnable() {
        public void run() {
            removeUpdates();
            if(mLocation == null)
                mLocationListener.onLocationChanged((Location) null);
        }
    };

    public LocationHelper(Context context) {
        // The Handler binds to the constructing thread's Looper, so the helper must be built on a
        // thread that has one, such as the UI thread.
        mMainThreadHandler = new Handler();
        mLM = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        Criteria coarse = new Criteria();
        coarse.setAccuracy(Criteria.ACCURACY_COARSE);
        // With enabledOnly set to true, getBestProvider returns null when no enabled provider
        // matches.
        mNetworkProvider = mLM.getBestProvider(coarse, true);

        Criteria fine = new Criteria();
        fine.setAccuracy(Criteria.ACCURACY_FINE);
        mGPSProvider = mLM.getBestProvider(fine, true);

        // Don't request from same provider twice
        if (mNetworkProvider == null
            || mNetworkProvider.equals(mGPSProvider)) mGPSProvider = null;
    }

    public Location getLastKnownLocation() {
        Location networkLocation = (mNetworkProvider != null) ? mLM.getLastKnownLocation(mNetworkProvider) : null;
        Location gpsLocation = (mGPSProvider != null) ? mLM.getLastKnownLocation(mGPSProvider) : null;

        // If we didn't get any locations back
        if (networkLocation == null && gpsLocation == null) {
            return null;
        // Return the location, if we only got one back
        } else if (networkLocation == null || gpsLocation == null) {
            return (networkLocation == null) ? gpsLocation : networkLocation;
        // If the locations are within 12 hours of each other
        // Return the most accurate
        } else if (Math.abs(networkLocation.getTime() - gpsLocation.getTime()) <= TIME_THRESHOLD) {
            // Lower accuracy values are better. Ties go to gpsLocation: with 20 m and 20 m,
            // gpsLocation is returned.
            return (networkLocation.getAccuracy() < gpsLocation.getAccuracy()) ? networkLocation : gpsLocation;
        // Otherwise return the most recent
        } else {
            return (networkLocation.getTime() > gpsLocation.getTime()) ? networkLocation : gpsLocation;
        }
    }

    public void requestLocationUpdates(LocationListener listener) {
        requestLocationUpdates(listener, DEFAULT_TIMEOUT);
    }

    public void requestLocationUpdates(LocationListener listener, int timeout) {
        mLocationListener = listener;
        // The timeout is posted before the no-provider check. On that path the listener gets null
        // now, and again when the timeout fires, since mLocation stays null.
        mMainThreadHandler.postDelayed(mTimeoutRunnable, timeout);

        if (mNetworkProvider == null
            && mGPSProvider == null) {
            mLocationListener.onLocationChanged((Location) null);
            return;
        }

        if (mNetworkProvider != null) mLM.requestLocationUpdates(mNetworkProvider, NETWORK_MINTIME, NETWORK_MINDISTANCE, mNetworkListener);
        if (mGPSProvider != null) mLM.requestLocationUpdates(mGPSProvider, GPS_MINTIME, GPS_MINDISTANCE, mGPSListener);
    }

    public void removeUpdates() {
        mMainThreadHandler.removeCallbacks(mTimeoutRunnable);

        mLM.removeUpdates(mNetworkListener);
        mLM.removeUpdates(mGPSListener);
    }

    private LocationListener mNetworkListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            // If we have a location we found from another provider, and it's
            // less accurate than this one we got, stick with the better one
            if (mLocation == null
                || !(location.getAccuracy() > mLocation.getAccuracy())) {
                mLocation = location;

                // Remove the timeout when there is no GPS provider left to wait for
                if (mGPSProvider == null) mMainThreadHandler.removeCallbacks(mTimeoutRunnable);

                // The network listener stops after its first accepted fix, while GPS keeps
                // running. The caller can therefore be called twice.
                mLM.removeUpdates(mNetworkListener);
                if (mLocationListener != null) mLocationListener.onLocationChanged(location);
            }
        }

        public void onProviderDisabled(String provider) {}

        public void onProviderEnabled(String provider) {}

        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    private LocationListener mGPSListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            // If we have a location we found from another provider, and it's
            // less accurate than this one we got, stick with the better one
            if (mLocation == null
                || !(location.getAccuracy() > mLocation.getAccuracy())) {
                mLocation = location;

                // Remove both listeners
                mLM.removeUpdates(mNetworkListener);
                mLM.removeUpdates(mGPSListener);

                // The timeout stays posted. When it fires, mLocation is already set, so it only
                // removes updates again.
                if (mLocationListener != null) mLocationListener.onLocationChanged(location);
            }
        }

        public void onProviderDisabled(String provider) {}

        public void onProviderEnabled(String provider) {}

        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

}

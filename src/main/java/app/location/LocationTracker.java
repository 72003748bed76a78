package app.location;

import app.util.SdkUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.common.internal.Preconditions;

import java.math.BigDecimal;

/**
 * This class is singleton and is used as a helper class to get location data from location provider(network or GPS)
 *
 */
public class LocationTracker implements LocationListener{

    /**
     * volatile is needed for the double-checked lock below, so other threads never see a partly
     * built instance.
     */
    public static volatile LocationTracker instance;

    public Location lastLocation;

    /**
     * True once this listener is registered for updates.
     */
    public boolean listening;

    /**
     * Return a default instance of LocationTracker
     *
     * @param context - the application's context
     * @return The instance of LocationTracker
     */
    public static LocationTracker getInstance(@NonNull Context context) {

        // The first caller's context is used; a new instance is built only while none has
        // registered for updates, e.g. until location permission is granted.
        if (instance == null || !instance.listening) {

            synchronized (LocationTracker.class) {

                if (instance == null || !instance.listening) {

                    instance = new LocationTracker(context);
                }
            }
        }

        return instance;
    }

    /**
     * Seeds lastLocation from the newer of the two providers' last known fixes, then registers
     * this listener for updates.
     */
    public LocationTracker(@NonNull Context context) {

        Mode mode = Mode.NORMAL;

        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(mode);

        Location gpsProvider = null;
        Location netProvider = null;

        if (mode != Mode.DISABLED) {

            gpsProvider = LocationTracker.getLocationFromProvider(context, Provider.GPS);
            netProvider = LocationTracker.getLocationFromProvider(context, Provider.NETWORK);

            if (gpsProvider != null || netProvider != null) {

                // Takes the network fix when there is no GPS fix, or when the network fix is at
                // least as recent. For example, with equal times of 1000 the network fix wins.
                Location location = (gpsProvider == null ||
                        netProvider != null && gpsProvider.getTime() <= netProvider.getTime()) ? netProvider : gpsProvider;

                if (mode == Mode.TRUNCATED && location != null) {

                    location.setLatitude(BigDecimal.valueOf(location.getLatitude()).setScale(0, BigDecimal.ROUND_HALF_DOWN).doubleValue());
                    location.setLongitude(BigDecimal.valueOf(location.getLongitude()).setScale(0, BigDecimal.ROUND_HALF_DOWN).doubleValue());
                }

                // gpsProvider is reused to hold the chosen fix.
                gpsProvider = location;

            } else {

                gpsProvider = null;
            }

        }

        // Null when neither provider has a last known fix or no location permission is granted.
        lastLocation = gpsProvider;


        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // GPS is preferred when fine permission is granted; only one provider is registered.
        // Updates come at most every 1000 ms and after 100 m of movement.
        if (LocationTracker.Provider.isPermissionGranted(Provider.GPS, context)) {

            // This overload delivers on the calling thread's Looper, so the constructor must run
            // on a thread that has one.
            locationManager.requestLocationUpdates(Provider.GPS.toString(), 1000, 100, this);
            listening = true;

        } else if (LocationTracker.Provider.isPermissionGranted(Provider.NETWORK, context)){

            locationManager.requestLocationUpdates(Provider.NETWORK.toString(), 1000, 100, this);
            listening = true;

        } else {

            Log.d("LocationApiWrapper", "GPS or Network permission does not granted");
        }

    }

    /**
     * Gets a location from the location provider
     *
     * @param context  The application's context
     * @param provider the location provider
     * @return The last location from the provider
     */
    @SuppressLint("MissingPermission")
    @Nullable
    public static Location getLocationFromProvider(@NonNull Context context, @NonNull LocationTracker.Provider provider) {

        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(provider);

        // Returns null without permission or on any failure; failures are only logged.
        if (LocationTracker.Provider.isPermissionGranted(provider, context)) {

            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            try {

                return locationManager.getLastKnownLocation(provider.toString());

            } catch (SecurityException e1) {

                Log.d("LocationApiWrapper", "Failed to retrieve location from " + provider.toString() + " provider: access appears to be disabled.");

            } catch (IllegalArgumentException | NullPointerException e2) {

                Log.d("LocationApiWrapper", "Failed to retrieve location: device has no " + provider.toString() + " location provider.");

            } catch (Exception e3) {

                Log.d("LocationApiWrapper", "Unknown error occurred when getLocationFromProvider, "+(e3.getMessage() != null ? e3.getMessage() : ""));
            }

        } else {

            Log.d("LocationApiWrapper", "GPS or Network permission does not granted");
        }

        return null;
    }

    /**
     * Gets a location of application
     *
     * @param context  The application's context
     * @return The applications' current location.
     */
    public Location getLocation(@NonNull Context context) {

        // Returns null once both permissions are missing, even if a fix was stored earlier.
        if (!LocationTracker.Provider.isPermissionGranted(Provider.GPS, context) &&
                !LocationTracker.Provider.isPermissionGranted(Provider.NETWORK, context)) {

            Log.d("LocationApiWrapper", "GPS or Network permission does not granted");
            return null;
        }

        return lastLocation;
    }

    @Override
    public void onLocationChanged(Location location) {

        // Replaces the stored fix with no check of time or accuracy.
        this.lastLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

        Log.d("LocationApiWrapper", "Location status changed, " + status);

    }

    @Override
    public void onProviderEnabled(String provider) {

        Log.d("LocationApiWrapper", "Location provider enabled");

    }

    @Override
    public void onProviderDisabled(String provider) {

        Log.d("LocationApiWrapper", "Location provide disabled");
    }

    public enum Provider {

        NETWORK("network"),
        GPS("gps");

        @NonNull
        public final String providerName;

        Provider(@NonNull String providerName) {
            this.providerName = providerName;
        }

        /**
         * GPS needs fine permission; the network provider accepts either fine or coarse.
         */
        public static boolean isPermissionGranted(LocationTracker.Provider provider, Context context) {

            boolean isGranted = false;

            switch (provider) {

                case GPS:

                    isGranted = SdkUtils.hasPermission(context, "android.permission.ACCESS_FINE_LOCATION");
                    break;

                case NETWORK:

                    isGranted = SdkUtils.hasPermission(context, "android.permission.ACCESS_FINE_LOCATION") || SdkUtils.hasPermission(context, "android.permission.ACCESS_COARSE_LOCATION");
            }

            return isGranted;
        }

        @NonNull
        @Override
        public String toString() {
            // Returns the provider name passed to LocationManager.
            return providerName;
        }
    }
}

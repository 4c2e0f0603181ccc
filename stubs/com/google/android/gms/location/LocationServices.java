/*
 * Serves location from the platform LocationManager instead of the Play services fused provider,
 * and logs a missing location permission where the real API throws SecurityException.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play services' LocationServices: API names the location service for
 * GoogleApiClient.Builder.addApi, and FusedLocationApi hands on to the platform
 * android.location.LocationManager of the client's context: requestLocationUpdates asks the GPS
 * provider (PRIORITY_HIGH_ACCURACY) or the network provider (other priorities), falling back to the
 * other when the preferred one is not enabled, and delivers fixes on the main looper;
 * getLastLocation gives the newest getLastKnownLocation of the GPS, network and passive providers.
 * A missing location permission is logged, not thrown.
 */
public final class LocationServices
{
    private static final String TAG = "LocationServices";

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new PlatformFusedLocationApi();

    private LocationServices()
    {
    }

    private static final class PlatformFusedLocationApi implements FusedLocationProviderApi
    {
        /** Platform listeners registered for each caller's listener, so they can be removed. */
        private final Map<LocationListener, android.location.LocationListener> mListeners =
                new HashMap<LocationListener, android.location.LocationListener>();

        private static LocationManager getManager(GoogleApiClient client)
        {
            Context context = (client == null) ? null : client.getContext();
            if (context == null)
            {
                return null;
            }
            Object manager = context.getSystemService(Context.LOCATION_SERVICE);
            return (manager instanceof LocationManager) ? (LocationManager) manager : null;
        }

        @Override
        public Location getLastLocation(GoogleApiClient client)
        {
            LocationManager manager = getManager(client);
            if (manager == null)
            {
                return null;
            }
            Location best = null;
            // Picks the fix with the newest time among these providers, unlike the real API, which
            // returns the fused provider's last location.
            String[] providers = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER };
            for (String provider : providers)
            {
                try
                {
                    Location location = manager.getLastKnownLocation(provider);
                    if (location != null && (best == null || location.getTime() > best.getTime()))
                    {
                        best = location;
                    }
                }
                catch (SecurityException e)
                {
                    Log.w(TAG, "No permission to read the last location from " + provider, e);
                }
                catch (IllegalArgumentException e)
                {
                    // The device has no such provider.
                }
            }
            return best;
        }

        @Override
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener)
        {
            LocationManager manager = getManager(client);
            // Does not check that the client is connected, which the real API requires before it
            // accepts a request.
            if (manager == null || listener == null)
            {
                Log.w(TAG, "requestLocationUpdates: no location manager or listener");
                return;
            }
            if (request == null)
            {
                request = LocationRequest.create();
            }
            String provider = chooseProvider(manager, request.getPriority());
            if (provider == null)
            {
                Log.w(TAG, "requestLocationUpdates: the device has no location provider");
                return;
            }

            removeLocationUpdates(client, listener);
            android.location.LocationListener platformListener = new android.location.LocationListener()
            {
                @Override
                public void onLocationChanged(Location location)
                {
                    listener.onLocationChanged(location);
                }

                @Override
                public void onProviderEnabled(String name)
                {
                }

                @Override
                public void onProviderDisabled(String name)
                {
                }
            };
            try
            {
                // Delivers fixes on the main looper whatever thread calls, whereas the real method
                // uses the calling thread's looper.
                manager.requestLocationUpdates(provider, request.getInterval(), request.getSmallestDisplacement(),
                        platformListener, Looper.getMainLooper());
                synchronized (mListeners)
                {
                    mListeners.put(listener, platformListener);
                }
                Log.i(TAG, String.format("requestLocationUpdates [provider: %s] %s", provider, request));
            }
            catch (SecurityException e)
            {
                Log.w(TAG, "No permission to request location updates from " + provider, e);
            }
            catch (IllegalArgumentException e)
            {
                Log.w(TAG, "Location updates from " + provider + " refused", e);
            }
        }

        private void removeLocationUpdates(GoogleApiClient client, LocationListener listener)
        {
            android.location.LocationListener platformListener;
            synchronized (mListeners)
            {
                platformListener = mListeners.remove(listener);
            }
            LocationManager manager = getManager(client);
            if (platformListener != null && manager != null)
            {
                manager.removeUpdates(platformListener);
            }
        }

        /**
         * The preferred provider for the priority when it is enabled, else the other one when that
         * is enabled, else the preferred one if the device has it at all, else the other one if it
         * has that.
         */
        private static String chooseProvider(LocationManager manager, int priority)
        {
            List<String> order = new ArrayList<String>();
            if (priority == LocationRequest.PRIORITY_HIGH_ACCURACY)
            {
                order.add(LocationManager.GPS_PROVIDER);
                order.add(LocationManager.NETWORK_PROVIDER);
            }
            else
            {
                order.add(LocationManager.NETWORK_PROVIDER);
                order.add(LocationManager.GPS_PROVIDER);
            }
            List<String> all = manager.getAllProviders();
            for (String provider : order)
            {
                if (all.contains(provider) && manager.isProviderEnabled(provider))
                {
                    return provider;
                }
            }
            for (String provider : order)
            {
                if (all.contains(provider))
                {
                    return provider;
                }
            }
            return null;
        }
    }
}

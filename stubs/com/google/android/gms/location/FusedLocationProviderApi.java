package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Google Play services' fused location API (LocationServices.FusedLocationApi); the
 * stand-in implementation hands on to android.location.LocationManager.
 */
public interface FusedLocationProviderApi
{
    Location getLastLocation(GoogleApiClient client);

    void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);
}

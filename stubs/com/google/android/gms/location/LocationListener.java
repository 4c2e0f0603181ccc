package com.google.android.gms.location;

import android.location.Location;

/**
 * Stand-in for Google Play services' location listener: hears each fix that
 * FusedLocationProviderApi.requestLocationUpdates delivers.
 */
public interface LocationListener
{
    void onLocationChanged(Location location);
}

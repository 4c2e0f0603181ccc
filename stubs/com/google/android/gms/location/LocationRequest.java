package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' LocationRequest: how often and how precisely to deliver fixes.
 * The stand-in FusedLocationApi maps PRIORITY_HIGH_ACCURACY to the GPS provider and the other
 * priorities to the network provider, the interval to minTime and the smallest displacement to
 * minDistance of LocationManager.requestLocationUpdates.
 */
public final class LocationRequest
{
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_LOW_POWER = 104;
    public static final int PRIORITY_NO_POWER = 105;

    private int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long mInterval = 60 * 60 * 1000L;
    private float mSmallestDisplacement = 0.0f;

    public LocationRequest()
    {
    }

    public static LocationRequest create()
    {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority)
    {
        if (priority != PRIORITY_HIGH_ACCURACY && priority != PRIORITY_BALANCED_POWER_ACCURACY
                && priority != PRIORITY_LOW_POWER && priority != PRIORITY_NO_POWER)
        {
            throw new IllegalArgumentException("invalid quality of service: " + priority);
        }
        mPriority = priority;
        return this;
    }

    public int getPriority()
    {
        return mPriority;
    }

    public LocationRequest setInterval(long millis)
    {
        if (millis < 0)
        {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
        mInterval = millis;
        return this;
    }

    public long getInterval()
    {
        return mInterval;
    }

    public LocationRequest setSmallestDisplacement(float meters)
    {
        if (meters < 0.0f)
        {
            throw new IllegalArgumentException("invalid displacement: " + meters);
        }
        mSmallestDisplacement = meters;
        return this;
    }

    public float getSmallestDisplacement()
    {
        return mSmallestDisplacement;
    }

    @Override
    public String toString()
    {
        return "LocationRequest{priority=" + mPriority + ", interval=" + mInterval
                + ", smallestDisplacement=" + mSmallestDisplacement + "}";
    }
}

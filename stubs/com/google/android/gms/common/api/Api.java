package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Api: names one service a GoogleApiClient is built with
 * (e.g. LocationServices.API).
 */
public final class Api
{
    private final String mName;

    public Api(String name)
    {
        mName = name;
    }

    @Override
    public String toString()
    {
        return mName;
    }
}

package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads: the error codes an ad load reports through
 * AdListener.onAdFailedToLoad(int).
 */
public final class AdRequest
{
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest()
    {
    }
}

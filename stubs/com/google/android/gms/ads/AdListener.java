package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads: the listener an ad reports its load result and user actions to.
 * Every callback does nothing unless overridden.
 */
public abstract class AdListener
{
    /** An ad arrived and can be shown. */
    public void onAdLoaded()
    {
    }

    /** No ad arrived; errorCode is one of the AdRequest.ERROR_CODE_* values. */
    public void onAdFailedToLoad(int errorCode)
    {
    }

    /** The ad was shown over the app. */
    public void onAdOpened()
    {
    }
}

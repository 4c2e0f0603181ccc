package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

/**
 * Stand-in for Google Mobile Ads (Ad Manager): a full-screen interstitial that never fills. There is
 * no ad network here, so every loadAd() reports onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL) to the
 * listener, later on the main thread as a real load would, and show() shows nothing.
 */
public class PublisherInterstitialAd
{
    private static final String TAG = "PublisherInterstitialAd";

    private String mAdUnitId;
    private AdListener mAdListener;

    public PublisherInterstitialAd(Context context)
    {
    }

    public void setAdUnitId(String adUnitId)
    {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener)
    {
        mAdListener = listener;
    }

    /**
     * Starts a load that ends without an ad: the listener hears onAdFailedToLoad(ERROR_CODE_NO_FILL)
     * from the main looper.
     */
    public void loadAd(PublisherAdRequest request)
    {
        Log.i(TAG, String.format("loadAd [unit: %s]: no fill", mAdUnitId));
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                AdListener listener = mAdListener;
                if (listener != null)
                {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    /** Nothing was loaded, so there is nothing to show. */
    public void show()
    {
        Log.w(TAG, "show() called but no ad is loaded");
    }
}

/*
 * Requests a Google publisher interstitial for the configured ad unit and shows it once it loads,
 * if the screen is still active. exec stores the context and the ad in fields. The listener reads
 * those fields when its callbacks run, so the callbacks act on whichever ad and context the latest
 * exec set. Load results and openings are reported to TrackingMgr through logAd. Ad hoc builds set
 * to request test ads use a sample unit instead of the configured one.
 */
package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.elrevio.AppResource;
import com.elrevio.AppViewControllerActivity;
import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.managers.LogMgr;
import com.elrevio.managers.TrackingMgr;
import com.elrevio.util.Util;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

import org.json.JSONObject;

@ESRegisterComponent( componentType = ESModuleElementType.ACTION )
public class ShowGoogleInterstitialAdAction extends ESAction
{
    private static final String TAG = ShowGoogleInterstitialAdAction.class.getSimpleName();
    private static final String GOOGLE_INTERSTITIAL_AD = "show_google_interstitial_ad";

    private static final String AD_UNIT_ID = "ad_unit_id";
    private static final String AD_UNIT_INTERSTITIAL_SAMPLE = "/6253334/dfp_example_ad/interstitial";

    /**
     * Replaced on every exec that has an ad unit; onAdLoaded reads it to show the ad.
     */
    private PublisherInterstitialAd mInterstitialAd;
    /**
     * Kept so onAdLoaded, which runs after exec has returned, can check the screen's state.
     */
    private Context mContext;

    @Override
    public String getType()
    {
        return ShowGoogleInterstitialAdAction.GOOGLE_INTERSTITIAL_AD;
    }

    @Override
    public boolean exec(Activity context, View view)
    {
        mContext = context;
        boolean successful = true;

        // True only when both hold: the build is ad hoc and the app's test-ads flag is set.
        boolean mRequestTestAd = AppResource.getInstance().isAdHocBuild() && AppResource.getInstance().getApp().isRequestTestAds();
        String adunit = getAdUnitId();
        if (mRequestTestAd)
        {
            adunit = AD_UNIT_INTERSTITIAL_SAMPLE;
        }

        // Without an ad unit id no request is sent and the action returns false; ad hoc builds
        // say so.
        if (!TextUtils.isEmpty(adunit))
        {
            // Create the interstitial.
            mInterstitialAd = new PublisherInterstitialAd(context);
            mInterstitialAd.setAdUnitId(adunit);
            // The listener is set before loadAd so that the load result reaches it.
            mInterstitialAd.setAdListener(getAdListener());
            mInterstitialAd.loadAd(new PublisherAdRequest.Builder().build());
        }
        else
        {
            if (AppResource.getInstance().isAdHocBuild())
                Toast.makeText(context, "Google Ad Unit Id missing", Toast.LENGTH_LONG).show();
            successful = false;
        }
        return successful;
    }

    /**
     * Overload for callers with a plain Context: only an Activity runs the request; any other
     * context does nothing and still returns true.
     */
    @Override
    public boolean exec(Context context, View view)
    {
        boolean bSuccess = true;
        if (context instanceof Activity)
        {
            bSuccess = exec((Activity) context, view);
        }
        return bSuccess;
    }

    private AdListener getAdListener()
    {
        AdListener listener = new AdListener()
        {
            @Override
            public void onAdLoaded()
            {
                // Shown only over an AppViewControllerActivity that is neither finishing nor
                // paused, so it does not appear over a closing or backgrounded screen.
                if ((mContext instanceof AppViewControllerActivity) &&
                        !((AppViewControllerActivity) mContext).isFinishing() &&
                        !((AppViewControllerActivity) mContext).isPaused())
                {
                    mInterstitialAd.show();
                    LogMgr.info(TAG, "Ad Fetched");
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode)
            {
                // No fill is reported apart from other load errors; for example, a network error
                // goes to FAILED and so to logAdRequestError.
                if (errorCode == AdRequest.ERROR_CODE_NO_FILL)
                {
                    logAd(LOG_TYPE.NO_FILL);
                }
                else
                {
                    logAd(LOG_TYPE.FAILED);
                }
                LogMgr.info(TAG, String.format("Ad Fetch Failed To Receive Ad [%s]", errorCode));
            }

            @Override
            public void onAdOpened()
            {
                // Opening the ad counts as served.
                logAd(LOG_TYPE.SERVED);
                LogMgr.info(TAG, "Ad Clicked");
            }
        };
        return listener;
    }

    private String getAdUnitId()
    {
        return Util.blankIfNull(expandKey(AD_UNIT_ID));
    }

    /**
     * Maps the log type to a TrackingMgr call: SERVED to served, NO_FILL to no ad, and any other
     * value, RECEIVED included, to error. Each is reported under network "google" and type
     * "banner".
     */
    private void logAd( LOG_TYPE logtype )
    {
        String adNetwork = "google";
        String type = "banner";

        TrackingMgr mgr = TrackingMgr.getInstance();
        JSONObject targetting = getAdReportingTargetting();
        if (LOG_TYPE.SERVED == logtype)
        {
            mgr.logAdRequestServed(adNetwork, type, targetting);
        }
        else if (LOG_TYPE.NO_FILL == logtype)
        {
            mgr.logAdRequestNoAd(adNetwork, type, targetting);
        }
        else
        {
            mgr.logAdRequestError(adNetwork, type, targetting);
        }
    }

    /**
     * Builds {"ad_unit_id": configured id}. It reads the attribute again, so when a test unit was
     * used, the configured id is still the one reported. If put throws, the exception is logged
     * and the object is returned as built so far.
     */
    private JSONObject getAdReportingTargetting()
    {
        JSONObject targeting = new JSONObject();
        try
        {
            targeting.put(AD_UNIT_ID, Util.blankIfNull(getAdUnitId()));
        }
        catch( Exception e )
        {
            LogMgr.error(TAG, e);
        }
        return targeting;
    }

    private enum LOG_TYPE
    {
        SERVED,
        RECEIVED,
        NO_FILL,
        FAILED
    }
}

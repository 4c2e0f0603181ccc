package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Google Analytics (Play services): one instance per process that hands out Trackers.
 * Nothing is sent anywhere; each Tracker keeps and logs the hits it is sent (see Tracker.getHits()).
 * getTrackers() lists every tracker made, so a run or test can read their hits back.
 */
public final class GoogleAnalytics
{
    static final String TAG = "GoogleAnalytics";

    private static GoogleAnalytics sInstance;

    private final Context mContext;
    private final List<Tracker> mTrackers = new ArrayList<Tracker>();
    private int mLocalDispatchPeriod = 30 * 60;

    private GoogleAnalytics(Context context)
    {
        mContext = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context)
    {
        if (sInstance == null)
        {
            sInstance = new GoogleAnalytics(context == null ? null : context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * A new tracker configured by the given XML resource id (0 when the app has none); the id is kept
     * on the tracker.
     */
    public Tracker newTracker(int configResId)
    {
        Tracker tracker = new Tracker(configResId);
        synchronized (mTrackers)
        {
            mTrackers.add(tracker);
        }
        Log.i(TAG, String.format("newTracker [config resource: %d]", configResId));
        return tracker;
    }

    /** Every tracker made so far, oldest first. */
    public List<Tracker> getTrackers()
    {
        synchronized (mTrackers)
        {
            return Collections.unmodifiableList(new ArrayList<Tracker>(mTrackers));
        }
    }

    public void setLocalDispatchPeriod(int seconds)
    {
        mLocalDispatchPeriod = seconds;
        Log.i(TAG, String.format("setLocalDispatchPeriod [%d s]", seconds));
    }

    public int getLocalDispatchPeriod()
    {
        return mLocalDispatchPeriod;
    }

    /** Hits are kept, not queued for sending, so there is nothing to dispatch. */
    public void dispatchLocalHits()
    {
    }

    Context getContext()
    {
        return mContext;
    }
}

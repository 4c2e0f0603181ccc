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

    private final List<Tracker> mTrackers = new ArrayList<Tracker>();

    private GoogleAnalytics()
    {
    }

    public static synchronized GoogleAnalytics getInstance(Context context)
    {
        if (sInstance == null)
        {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /**
     * A new tracker configured by the given XML resource id (0 when the app has none).
     */
    public Tracker newTracker(int configResId)
    {
        Tracker tracker = new Tracker();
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
        Log.i(TAG, String.format("setLocalDispatchPeriod [%d s]", seconds));
    }
}

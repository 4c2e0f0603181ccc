package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

/**
 * Stand-in for Google Play services' ConnectionResult: the outcome of GoogleApiClient.connect(), an
 * error code and, when the user can fix it, a PendingIntent that starts the fix.
 */
public final class ConnectionResult
{
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private final int mErrorCode;
    private final PendingIntent mResolution;

    public ConnectionResult(int errorCode)
    {
        this(errorCode, null);
    }

    public ConnectionResult(int errorCode, PendingIntent resolution)
    {
        mErrorCode = errorCode;
        mResolution = resolution;
    }

    public boolean hasResolution()
    {
        return mErrorCode != SUCCESS && mResolution != null;
    }

    /** Starts the resolution's intent for a result; does nothing when there is none. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException
    {
        if (hasResolution())
        {
            activity.startIntentSenderForResult(mResolution.getIntentSender(), requestCode, null, 0, 0, 0);
        }
    }

    @Override
    public String toString()
    {
        return "ConnectionResult{errorCode=" + mErrorCode + ", resolution=" + mResolution + "}";
    }
}

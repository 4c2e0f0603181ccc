/*
 * Connects by checking only for a platform LocationManager, with no Play services involved, and
 * never calls onConnectionSuspended, which the real client does when its service connection drops.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' GoogleApiClient. connect() returns at once and, from the main
 * looper, tells the connection callbacks onConnected(null) when the device has a platform
 * LocationManager (which the location stand-ins hand on to), or the failure listeners
 * onConnectionFailed(SERVICE_MISSING) when it has none.
 */
public class GoogleApiClient
{
    private final Context mContext;
    private final List<ConnectionCallbacks> mCallbacks;
    private final List<OnConnectionFailedListener> mFailedListeners;
    private volatile boolean mConnected;
    private volatile boolean mConnecting;

    GoogleApiClient(Builder builder)
    {
        mContext = builder.mContext;
        mCallbacks = new ArrayList<ConnectionCallbacks>(builder.mCallbacks);
        mFailedListeners = new ArrayList<OnConnectionFailedListener>(builder.mFailedListeners);
    }

    public Context getContext()
    {
        return mContext;
    }

    public void connect()
    {
        if (mConnected || mConnecting)
        {
            return;
        }
        mConnecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                mConnecting = false;
                int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext);
                if (status == ConnectionResult.SUCCESS)
                {
                    mConnected = true;
                    for (ConnectionCallbacks callbacks : new ArrayList<ConnectionCallbacks>(mCallbacks))
                    {
                        callbacks.onConnected(null);
                    }
                }
                else
                {
                    ConnectionResult result = new ConnectionResult(status);
                    for (OnConnectionFailedListener listener : new ArrayList<OnConnectionFailedListener>(mFailedListeners))
                    {
                        listener.onConnectionFailed(result);
                    }
                }
            }
        });
    }

    public interface ConnectionCallbacks
    {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener
    {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder
    {
        private final Context mContext;
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context)
        {
            mContext = context;
        }

        /**
         * Ignores the API it is given, so build() accepts a builder with none, whereas the real
         * builder refuses to build without at least one API.
         */
        public Builder addApi(Api api)
        {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks)
        {
            mCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
        {
            mFailedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build()
        {
            return new GoogleApiClient(this);
        }
    }
}

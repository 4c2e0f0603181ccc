package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' advertising ID client. With no Play services on the device, the
 * ID is a random UUID made on first use and kept in this app's shared preferences
 * ("advertising_id_stand_in"), so it stays the same for the install.
 */
public final class AdvertisingIdClient
{
    private static final String PREFS = "advertising_id_stand_in";
    private static final String KEY_ID = "advertising_id";

    private AdvertisingIdClient()
    {
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException
    {
        if (context == null)
        {
            throw new IOException("No context to read the advertising ID from");
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        synchronized (AdvertisingIdClient.class)
        {
            String id = prefs.getString(KEY_ID, null);
            if (id == null)
            {
                id = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_ID, id).commit();
            }
            return new Info(id);
        }
    }

    public static final class Info
    {
        private final String mId;

        public Info(String id)
        {
            mId = id;
        }

        public String getId()
        {
            return mId;
        }
    }
}

package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;

/**
 * Stand-in for Google Play services' availability check. The location stand-ins hand on to the
 * platform LocationManager, so "services" are available (SUCCESS) when the device has one, else
 * SERVICE_MISSING; the error dialog is a plain alert naming the code.
 */
public class GoogleApiAvailability
{
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    GoogleApiAvailability()
    {
    }

    public static GoogleApiAvailability getInstance()
    {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context)
    {
        if (context == null)
        {
            return ConnectionResult.SERVICE_MISSING;
        }
        Object manager = context.getSystemService(Context.LOCATION_SERVICE);
        return (manager instanceof LocationManager) ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode)
    {
        return new AlertDialog.Builder(activity)
                .setTitle("Location services")
                .setMessage("Location services are unavailable (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}

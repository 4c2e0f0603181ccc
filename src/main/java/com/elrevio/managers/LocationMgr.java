/*
 * Tracks the device position through the Google Play services fused location provider and
 * publishes it into the shared dictionary. The constructor checks Play services and connects a
 * client; onConnected asks for coarse location permission and, once it is granted, registers this
 * object for updates. Each fix then flows through onLocationChanged into setLocationInfo and on to
 * any listener set with setLocationListener. setLocationInfo stores latitude, longitude and
 * accuracy and, when a geocoder exists, resolves an address on a background thread that ends by
 * firing a success view event; connection failures or a missing location fire a failure view event
 * instead.
 */
package com.elrevio.managers;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.elrevio.AppResource;
import com.elrevio.permissions.ESPermissionRequest;
import com.elrevio.permissions.ESPermissionsHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.util.List;

public class LocationMgr implements GoogleApiClient.ConnectionCallbacks,  GoogleApiClient.OnConnectionFailedListener, LocationListener  {

    private static final String TAG = LocationMgr.class.getSimpleName();

    /**
     * Request code given to the Play services error dialog; public so callers can match the
     * dialog's result against it.
     */
    public static final int  RQS_GooglePlayServices = 1;

    private static final String UNKNOWN_LOCATION_NAME = "Unknown location";

    private GoogleApiClient mGoogleApiClient = null;

    private LocationRequest mLocationRequest;

    private Activity contextActivity;

    private LocationListener mLocationListener;
    
    private Geocoder mReverseGeocoder;

    /**
     * Last resolved address text, written by the geocoding thread and read when the update event
     * fires.
     */
    private String mAddress;

    /**
     * Fix last accepted by setLocationInfo; it is never null while mIsAddressUpdated is true,
     * because it is assigned before the thread that sets that flag is started.
     */
    private Location mStoredLocation;
    
    private boolean mIsAddressUpdated;
    
    /**
     * Marks a lookup in flight so that fixes arriving meanwhile start no second thread; volatile
     * because the background thread clears it.
     */
    private volatile boolean mIsReverseGeocoding;

    private static final int PERMISSION_REQUEST_CODE = 3344;

    /**
     * Passing saveAddress as false leaves the geocoder null, so positions are still stored but no
     * address lookup or success event follows.
     */
    public LocationMgr(Activity context, boolean saveAddress) {
        contextActivity = context;

        if (saveAddress) {
            mReverseGeocoder = new Geocoder(context);
        }

        // When services are unavailable their error dialog is shown, if the error has one, but
        // construction continues and the client is still built and connected.
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(AppResource.getInstance());
        if (status != ConnectionResult.SUCCESS) {
            LogMgr.warn(TAG,  "GooglePlayServices unavailable");
            Dialog errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(context, status, RQS_GooglePlayServices);

            if (errorDialog != null) {
                errorDialog.show();
            }
        }


        try {
            if (mGoogleApiClient == null) {
                mGoogleApiClient = new GoogleApiClient.Builder(context).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
            }

            // connect returns at once and onConnected or onConnectionFailed runs later; exceptions
            // from building or connecting are only logged, so construction never fails because of
            // them.
            mGoogleApiClient.connect();

        } catch (IllegalStateException e) {
            LogMgr.error("LocationServices: ISE Exception caught starting AppIndexing: ", e);
        } catch (IllegalArgumentException  e) {

            LogMgr.error("LocationServices: IAE Exception caught starting AppIndexing: ", e);
        } catch (Exception e) {
            LogMgr.error("LocationServices: Unknown Exception caught starting AppIndexing: ", e);
        }
    }

    public void setLocationListener(LocationListener theLocationListener) {
        mLocationListener = theLocationListener;
    }

    public void startUpdates() {
        setUpLocationItemsIfNeeded();
    }

    public void cancelUpdates() {
    }

    private void setUpLocationItemsIfNeeded() {

        if (mLocationRequest == null) {
            // Create the LocationRequest object
            mLocationRequest = LocationRequest.create();

            // Use high accuracy
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            // Set the update interval to 30 seconds
            mLocationRequest.setInterval(30000);


            // Only deliver a new fix after the device has moved at least 5 metres.
            mLocationRequest.setSmallestDisplacement(5.0f);
        }
    }

    @Override
    public void  onLocationChanged(Location newLocation) {

        // Runs first so the latitude and longitude dictionary values are current when the external
        // listener sees the fix; the address may still be resolving.
        setLocationInfo(newLocation);

        if (mLocationListener != null) {
            mLocationListener.onLocationChanged(newLocation);
        }
    }


    @Override
    public void onConnected(Bundle bundle) {
        ESPermissionsHelper.ESPermissionHelperCallback permissionCallback = new ESPermissionsHelper.ESPermissionHelperCallback() {
            @Override
            public void onRequestPermissionsResult(int requestCode, String permission, int grantResults) {
                // Both the request code and a granted result must match; a denial or another
                // request's result only logs, and no updates are registered.
                if (requestCode == PERMISSION_REQUEST_CODE && grantResults == PackageManager.PERMISSION_GRANTED) {

                    LogMgr.info(TAG, "Permission for location was granted");

                    // Its own request, not the field. 60000 ms gives one update per minute.
                    LocationRequest request = new LocationRequest().setInterval(60000);

                    LocationServices.FusedLocationApi.requestLocationUpdates(
                            mGoogleApiClient, request, LocationMgr.this);

                } else {
                    LogMgr.error(TAG, "permission for location was NOT granted");
                }
            }
        };



        // Only coarse location is requested; nothing is asked of the location API until the
        // callback above sees the grant.
        ESPermissionRequest permissionRequest = new ESPermissionRequest.ESPermissionRequestBuilder()
                .activity(contextActivity)
                .permission(Manifest.permission.ACCESS_COARSE_LOCATION)
                .requestCode(PERMISSION_REQUEST_CODE)
                .callback(permissionCallback)
                .build();

        ESPermissionsHelper.dispatchPermissionRequest(permissionRequest);

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A resolvable failure is handed to the activity currently shown, not the constructor's
        // activity; with no current activity nothing happens. Unresolvable failures fire the same
        // failure event used when no location exists.
        if (connectionResult.hasResolution()) {
            try {
                Activity activity = AppResource.getInstance().getCurrentActivity();
                if (activity != null) {
                    // Start an Activity that tries to resolve the error
                    connectionResult.startResolutionForResult(activity, 12389030);
                }
            } catch (IntentSender.SendIntentException e) {
                // Log the error
                LogMgr.error(TAG, "Google Play services canceled the original PendingIntent.", e);
            }
        } else {
            AppResource.getInstance().handleViewEventUsingHandler("locationUpdateFailure");
        }
    }

    /**
     * A null argument falls back to the provider's last known fix.
     */
    protected void setLocationInfo(Location newLocation) {
        Location lastLocation = newLocation;

        if (null == lastLocation) {
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

            if (lastLocation == null) {
                LogMgr.warn(TAG, "Location is null");
                // Report the failure so the app is not left waiting for a location update.
                AppResource.getInstance().handleViewEventUsingHandler("locationUpdateFailure");
                return;
            }

            if (LogMgr.isLoggable(Log.VERBOSE)) {
                LogMgr.verbose(TAG, "Location = " + lastLocation.toString());
            }
        }

        // Every fix is taken until a lookup has produced an address; after that only one more than
        // 1 metre from the stored fix. With an address set, a fix 0.8 m away is ignored and one
        // 1.5 m away replaces the stored values. The short-circuit keeps distanceTo from seeing a
        // null stored location.
        if (!mIsAddressUpdated || lastLocation.distanceTo(mStoredLocation) > 1.0f) {
            mStoredLocation = lastLocation;
            final double lat = lastLocation.getLatitude();
            final double lng = lastLocation.getLongitude();
            DictMgr.getInstance().setDictValue("_deviceLatitude", String.valueOf(lat));
            DictMgr.getInstance().setDictValue("_deviceLongitude", String.valueOf(lng));
            DictMgr.getInstance().setDictValue("_deviceLocationAccuracy", String.valueOf(lastLocation.getAccuracy()));

            // Reverse geocode off the calling thread; the address is published once it completes.
            if (mReverseGeocoder != null && !mIsReverseGeocoding) {
                // Set before the thread starts so a fix arriving right afterwards already sees the
                // lookup as running.
                mIsReverseGeocoding = true;
                new Thread() {
                    public void run() {
                        try {
                            List<Address> addressList = mReverseGeocoder.getFromLocation(lat, lng, 1);
                            if (addressList != null && addressList.size() > 0) {
                                mAddress = getAddressString(addressList.get(0));
                                mIsAddressUpdated = true;
                            } else {
                            	// No match clears the flag, so the next fix is processed even if
                            	// it has barely moved.
                            	mIsAddressUpdated = false;
                            }
                        } catch (IOException e){
                            // Electing to swallow this exception
                            LogMgr.warn(TAG, e);
                        } finally {
                        	// Runs after success, an empty result or an IOException alike, so the
                        	// success event fires each time with whatever mAddress already holds.
                        	mIsReverseGeocoding = false;                        
                            fireUpdateLocationEvent(lat, lng);
                        }
                    }
                }.start();
            }
        }
    }
    
    /**
     * House number and street are joined by a space, then locality and admin area by commas, with
     * a separator only when text precedes it. "12", "Main St", "Springfield", "IL" gives "12 Main
     * St, Springfield, IL"; only the last two give "Springfield, IL"; all empty gives the
     * unknown-location text.
     */
    private String getAddressString(Address addr) {
    	StringBuilder address = new StringBuilder();
        String tempString = addr.getSubThoroughfare();
        if (tempString != null && tempString.length() > 0) {
        	address.append(tempString);
        }

        tempString = addr.getThoroughfare();
        if (tempString != null && tempString.length() > 0) {
        	if (address.length() > 0) {
        		address.append(" ");
        	}
        	address.append(tempString);
        }

        tempString = addr.getLocality();
        if (tempString != null && tempString.length() > 0) {
        	if (address.length() > 0) {
        		address.append(", ");
        	}
        	address.append(tempString);
        }

        tempString = addr.getAdminArea();
        if (tempString != null && tempString.length() > 0) {
        	if (address.length() > 0) {
        		address.append(", ");
        	}
        	address.append(tempString);
        }

        return (address.length() == 0) ? UNKNOWN_LOCATION_NAME :
        	address.toString();        		
    }
    
    /**
     * Runs on the geocoding thread; the address is written to the dictionary before the event so
     * it is in place when the event is handled.
     */
    private void fireUpdateLocationEvent(double latitude, double longitude) {
        DictMgr.getInstance().setDictValue("_deviceAddress", mAddress);
        LogMgr.verbose(TAG, "address:" + mAddress);

        if (LogMgr.isLoggable(Log.DEBUG)) {
            LogMgr.debug(TAG, String.format("GPS Location: [Lat: %f] [Lng: %f] [Address: %s]",
                    latitude, longitude, mAddress));
        }

        AppResource.getInstance().handleViewEventUsingHandler("locationUpdateSuccess");
    }
}

/*
 * Builds the settings screen from the app's settings XML resource and wires two entries. A push
 * toggle registers or unregisters with the C2DMessaging class by reflection, and an about entry
 * opens a view in AppViewControllerActivity. createPreferences is the hook that
 * BasePreferenceActivity.onCreate calls once an App is loaded.
 */
package com.elrevio;

import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.elrevio.managers.LogMgr;
import com.elrevio.models.other.App;
import com.elrevio.other.c2dm.PushNotificationManager;
import com.elrevio.views.TextViewPreference;

import java.lang.reflect.Method;

public class Settings extends BasePreferenceActivity {
	
	/**
	 * Log cat string tag
	 */
	private static final String TAG = Settings.class.getSimpleName();
	
	@Override
	protected void createPreferences() {
    	int prefxml = AppResource.getInstance().getResourceId("xml", "settings");
        // A resource id of 0 means no settings XML was found, so nothing is added and the lookups
        // below return null.
        if (prefxml != 0) {
        	addPreferencesFromResource(prefxml);    
        }
        
        final CheckBoxPreference pushToggle = (CheckBoxPreference)findPreference(PUSH_PREF);
        // The toggle is wired only when the app has a push type. Its summary starts from the
        // stored flag, which defaults to off.
        if(pushToggle != null && AppResource.getInstance().getApp().getPushType() != App.PUSH_TYPE.NONE) {
	        boolean checked = pushToggle.getSharedPreferences().getBoolean(PUSH_PREF, false);
	        
	        if (checked == true)
	        	pushToggle.setSummary(R.string.settings_active);
	        else
	        	pushToggle.setSummary(R.string.settings_inactive);
	        
	        pushToggle.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
	        {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean enabled = ((Boolean)newValue).booleanValue();
					if(enabled){
						 pushToggle.setSummary(R.string.settings_active);
						 Settings.C2DMessagingRegister(Settings.this, PushNotificationManager.PUSH_PROJECT_ID);
					}else{
						 pushToggle.setSummary(R.string.settings_inactive);
						 Settings.C2DMessagingUnregister(Settings.this);
					}
					// Returning true lets the checkbox store the new value once registration or
					// unregistration has been requested.
					return true;
				}
		
	    	 });
        }
        
        final TextViewPreference aboutClientPref = (TextViewPreference)findPreference("aboutclient");
        if (aboutClientPref != null) {
	        aboutClientPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					
					Intent intent = new Intent(Settings.this, AppViewControllerActivity.class);
					
					// The preference's dialog title is passed as the name of the view to open. The
					// history counter is incremented so the back handling can return here.
					intent.putExtra("view", aboutClientPref.getDialogTitle());
					AppResource.getInstance().incrementHistoryStackCounter(Settings.this);
					startActivity(intent);
					
					return true;
				}
		
			});
        }
	}
	
	private static void C2DMessagingRegister(final Context context, final String projectID) {
    	try {
	    	// Looking the class up by name keeps it optional: a missing class, a missing method or
	    	// a failing call is only logged as a warning.
	    	Class<?> c2DMessaging = Class.forName("com.google.android.c2dm.C2DMessaging");
	    	Method method = c2DMessaging.getDeclaredMethod("register", Context.class, String.class);
			if (method != null) {
				method.invoke(c2DMessaging.newInstance(), context, projectID);
			}
		} catch (Exception e) {
			LogMgr.warn(TAG, "Attempt to communicate with com.google.android.c2dm.C2DMessaging when class not present.");
		}
    }
	
	private static void C2DMessagingUnregister(final Context context) {
    	try {
	    	Class<?> c2DMessaging = Class.forName("com.google.android.c2dm.C2DMessaging");
	    	Method method = c2DMessaging.getDeclaredMethod("unregister", Context.class);
			if (method != null) {
				method.invoke(c2DMessaging.newInstance(), context);
			}
		} catch (Exception e) {
			LogMgr.warn(TAG, "Attempt to communicate with com.google.android.c2dm.C2DMessaging when class not present.");
		}
    }

}

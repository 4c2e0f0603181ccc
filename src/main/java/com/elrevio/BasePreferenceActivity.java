/*
 * Base for preference screens that reuse the shared app behaviour by forwarding lifecycle, dialog,
 * popup, menu and event calls to a private AppViewWrapper. If no App has been loaded, onCreate
 * sends the user back to the splash screen. Otherwise it builds the preferences through the
 * subclass hook and creates the wrapper, which the other callbacks then rely on. A main-thread
 * Handler lets other code post a low-memory alert or an app event to run on the UI thread. The
 * back key either leaves through the history or, with no history, switches to the first nav view
 * or offers an exit dialog.
 */
package com.elrevio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.elrevio.managers.LogMgr;
import com.elrevio.managers.TrackingMgr;
import com.elrevio.models.other.settings.Setting;
import com.elrevio.util.Util;

import java.util.ArrayList;

public abstract class BasePreferenceActivity extends PreferenceActivity {
	
	/**
	 * Log cat string tag
	 */
	private static final String TAG = BasePreferenceActivity.class.getSimpleName();
	
    /**
     * Preference keys for push options. Settings finds its checkbox and reads the stored flag
     * under PUSH_PREF.
     */
    public static final String PUSH_PREF = "push_notification";
    public static final String PUSH_PREF_SOUND = "push_notification_sound";
    public static final String PUSH_PREF_LED = "push_notification_led";
    
	/**
	 * Handler which gets called when program wants to send a message to this class (which handles UI).
	 */
    private final Handler handler = new Handler() {
        
        /**
         * Gets executed when a handler message is received.
         */
        @Override
        public void handleMessage(Message msg) {
        	
    		switch (msg.what)
    		{
    			// low memory warning
    			case 1242342:
    			{
    				AlertDialog.Builder builder = new AlertDialog.Builder(BasePreferenceActivity.this)
    					.setIcon(android.R.drawable.ic_dialog_alert)
    					.setMessage("low memory warning")
    					.setNegativeButton("Okay", new DialogInterface.OnClickListener() {
	                    	@Override
							public void onClick(DialogInterface dialog, int whichButton) {
	                            dialog.cancel();
	                        }
	                    });
    				// The message code doubles as the dialog id, so a repeated warning replaces
    				// the earlier dialog through AppViewWrapper.showDialog.
    				appViewWrapper.showDialog(BasePreferenceActivity.this, 1242342, builder.create());
    				break;
    			}
    			// handle an app event named in the message data
    			case 9098801:
    			{
    				Bundle data = msg.getData(); // Get the data from the message
    				// The event name is stored in the bundle under the message code written as a
    				// decimal string, so senders must use the same key.
    				String eventType = data.getString(String.valueOf(9098801));
    				handleAppEvent(eventType);
    				break;
    			}
    		}
        }
    };
    
    /**
     * Call this function if you want something handled in the UI
     * @param msg
     */
    public void sendHandleMsg(Message msg) {
    	handler.sendMessage(msg);
    }
	
	private AppViewWrapper appViewWrapper;
	
	private boolean mGoToHomePage;
	
	public boolean isGoToHomePage() {
		return mGoToHomePage;
	}
	
	public void setSwitchViewOccurredViewId(String viewId) {
		appViewWrapper.setSwitchViewOccurredViewId(viewId);
	}
	
	public String getSwitchViewOccurredViewId() {
		return appViewWrapper.getSwitchViewOccurredViewId();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		appViewWrapper.onStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		appViewWrapper.onStop(this);
	}
	
	@Override
	protected void onPause() {
    	// The wrapper pauses before the platform callback runs, unregistering the shake listener
    	// and marking the screen paused.
    	appViewWrapper.onPause(this);
		super.onPause();
    }
	
    @Override
    protected void onResume() {
    	
    	AppResource.getInstance().onResume();
    	AppResource.getInstance().setCurrentActivity(this);
    	
        // Coming back here via the back key means one history level was left. The visit is logged
        // again, the history counter is decremented once, and the flag is cleared so that later
        // resumes do not decrement again.
        if (AppResource.getInstance().isFromBackButton()) {
        	TrackingMgr.getInstance().logActivity("0", "Settings");
        	AppResource.getInstance().decrementHistoryStackCounter();
        	AppResource.getInstance().setIsFromBackButton(false);
        }
    	
    	super.onResume();
        
        // Listeners are registered again on every resume because onPause unregisters them.
        appViewWrapper.registerListeners(this);
        
        // A pending push event is handled once. The flag is cleared even when handling throws, so
        // the event is not replayed on the next resume.
        if (AppResource.getInstance().hasPushEvent()) {
        	try {
        		handleAppEvent("pushNotification");
        	} catch (Exception e) {
        		LogMgr.error(TAG, e);
        	}
        	AppResource.getInstance().setHasPushEvent(false);
        }
    	
    }
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		return appViewWrapper.onCreateDialog(id);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        // Without a loaded App the settings cannot be built, so history is cleared, the splash
        // screen started and this activity finished. The wrapper stays null in that case.
        if (AppResource.getInstance().getApp() == null) {
        	AppResource.getInstance().clearHistory();
			Intent intent = new Intent(this, SplashScreen.class);
			startActivity(intent);
			AppResource.getInstance().setCurrentActivity(null);
			this.finish();
        } else {	
	        //add the preferences
	    	createPreferences();
			TrackingMgr.getInstance().logActivity("0", "Settings");
			if (appViewWrapper == null) {
				appViewWrapper = new AppViewWrapper();
			}
		}
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Adds the menu entries with id 9999 for the settings item, which AppViewWrapper treats as
	    // the native settings entry.
	    boolean success = Util.setMenuItems(menu, getResources(), 9999, null, true);
	    super.onCreateOptionsMenu(menu);
	    return success;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return appViewWrapper.onOptionsItemSelected(this, item);
	}
		
	public void showPopup(View anchor, View contentView, boolean usesBackground) {
		appViewWrapper.showPopup(anchor, contentView, usesBackground);
    }
	
	public void updatePopupPosition() {
		appViewWrapper.updatePopupPosition();
	}
	
	public void dismissPopup() {
		appViewWrapper.dismissPopup();
	}

    /**
     * Adds the preferences to this activity; called from onCreate once the app is loaded.
     */
    protected abstract void createPreferences();

    protected boolean handleAppEvent(String event) {
		return appViewWrapper.handleAppEvent(this, event);
	}
    
    /**
     * Back leaves the settings or switches to the first nav view; search is passed to the app.
     */
    @Override
    public boolean onKeyDown(int theKey, KeyEvent theEvent) {
    	boolean nav = false;
        switch (theKey) {
            case KeyEvent.KEYCODE_BACK:
            	// Auto-repeat presses are consumed without action, so holding back only acts on
            	// the first press.
            	if (0 < theEvent.getRepeatCount())
            	{
            		nav = true;
            	} else {
	            	AppResource appRes = AppResource.getInstance();
	            	appRes.setIsFromBackButton(true);
                	if (!appRes.hasHistory()) {
                		mGoToHomePage = true;
        	            // With no history, the first nav setting is tried as the home view. If it
        	            // switches, this screen finishes; otherwise an exit dialog is shown.
        	            // Either way the key is reported as handled.
        	            ArrayList<Setting> settings = AppResource.getInstance()
        	            		                                 .getApp()
        	            		                                 .getNav()
        	            		                                 .getSettings();
        	            boolean navTo = (settings.size() > 0 && settings.get(0).handleEvent(this, "switch", null));
        	            if (navTo) {
        	            	if (!isFinishing()) {
        	                	finish();
        	                }
        	            } else {
        	            	appViewWrapper.showExitDialog(this);
        	            }
        	            nav = true;
                	} else {
                		nav = super.onKeyDown(theKey, theEvent);
                	}
            	}
                break;
            case KeyEvent.KEYCODE_SEARCH:
                // Only the first press is offered to the app as a search event. Repeats, or an
                // event the app does not handle, fall back to the platform.
                if (theEvent.getRepeatCount() == 0 && handleAppEvent("search")) {
                	nav = true;
                } else {
                	nav = super.onKeyDown(theKey, theEvent);
                }
                break;
            default:
            	nav = super.onKeyDown(theKey, theEvent);
                break;
        }
        
        return nav;
	}
	
    // Functions to handle dialogBoxes
	public void showDialog(int id, Dialog dialog) {
		appViewWrapper.showDialog(this, id, dialog);
	}
    
}

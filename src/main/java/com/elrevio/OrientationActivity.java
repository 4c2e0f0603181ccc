/*
 * Launcher step that records a default screen orientation and the display dimensions, then
 * forwards its intent extras to SplashScreenActivity and finishes. initOrientation writes the
 * static AppResource.DEFAULT_ORIENTATION before the next activity starts. It consults
 * getDeviceDefaultOrientation only when the hardware keyboard is hidden.
 */
package com.elrevio;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Surface;
import android.view.WindowManager;

import com.elrevio.util.Util;

public class OrientationActivity extends AppCompatActivity {

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initOrientation();
        // An animation resource of 0 gives the window no transition while it starts the next
        // activity and finishes.
        getWindow().setWindowAnimations(0);
        Intent intent = new Intent(this, SplashScreenActivity.class);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	intent.putExtras(extras);
        }
        Util.setScreenDimensionsIntoDictMgr(getWindowManager().getDefaultDisplay());
        startActivity(intent);
        finish();
	}
	
	private void initOrientation() {
		// When the hardware keyboard is exposed or its state is undefined, portrait is used.
		// Otherwise the device's natural orientation decides.
		if (getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
    		int deviceDefaultOrientation = getDeviceDefaultOrientation();
    		if (deviceDefaultOrientation == Configuration.ORIENTATION_PORTRAIT) { 
    			AppResource.DEFAULT_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; 
    		} else { 
    			AppResource.DEFAULT_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE; 
    		}
    	} else {
    		AppResource.DEFAULT_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    	}
    }
	
	/**
	 * Helper function to determine device default orientation
	 * 
	 * @return Configuration.ORIENTATION_LANDSCAPE or Configuration.ORIENTATION_PORTRAIT
	 */
	public int getDeviceDefaultOrientation() {

	    WindowManager windowManager =  (WindowManager) getSystemService(Context.WINDOW_SERVICE);

	    Configuration config = getResources().getConfiguration();

	    int rotation = windowManager.getDefaultDisplay().getRotation();

	    int orientation;
	    // A rotation of 0 or 180 keeps the natural orientation, while 90 or 270 swaps it. For
	    // example, a rotation of 90 with a portrait configuration means the natural orientation is
	    // landscape.
	    if ( ((rotation == Surface.ROTATION_0
	    ||     rotation == Surface.ROTATION_180) &&
	           config.orientation == Configuration.ORIENTATION_LANDSCAPE)
	    ||   ((rotation == Surface.ROTATION_90
	    ||     rotation == Surface.ROTATION_270) &&
	           config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
	        // if the device's natural orientation is landscape or if the device
	        // is square:
	        orientation = Configuration.ORIENTATION_LANDSCAPE;
	    }
	    else {
	        // if the device's natural orientation is portrait:
	        orientation = Configuration.ORIENTATION_PORTRAIT;
	    }
	    return orientation;
	}
}

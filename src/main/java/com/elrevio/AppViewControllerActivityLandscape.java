package com.elrevio;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

/**
 * Shows a view marked landscape; the same as AppViewControllerActivity held in landscape.
 */
public class AppViewControllerActivityLandscape extends AppViewControllerActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		super.onCreate(savedInstanceState);
	}
}

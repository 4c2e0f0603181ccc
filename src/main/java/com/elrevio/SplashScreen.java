/*
 * Splash entry point whose behaviour all comes from OrientationActivity.
 */
package com.elrevio;

public class SplashScreen extends OrientationActivity {
	
}

package com.elrevio.models.other.scripts;

import java.util.HashMap;

/**
 * The app's private keys, secrets and service ids, as the framework reads them. Every field has
 * the name and type of a field in the app package's own ESPrivateData and is overwritten from it
 * at start (see InitializeESPrivateData), so this class declares nothing else.
 */
public class ESPrivateData {

	public static String appUpdateToken = "";

	public static char[] ESGoogleSimpleApiKey = {};
	public static char[] ESGoogleSimpleApiKeyForAdHocBuilds = {};

	public static HashMap<String, char[]> ESAppSecrets = new HashMap<String, char[]>();
}

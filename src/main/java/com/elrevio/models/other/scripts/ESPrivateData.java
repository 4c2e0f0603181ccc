package com.elrevio.models.other.scripts;

import java.util.HashMap;

/**
 * The app's private keys, secrets and service ids, as the framework reads them. Every field has
 * the name and type of a field in the app package's own ESPrivateData and is overwritten from it
 * at start (see InitializeESPrivateData), so this class declares nothing else.
 */
public class ESPrivateData {

	public static String appUpdateToken = "";
	public static boolean disableUpdatePrompt = false;

	public static String urbanAirshipAdhocBuildAppKey = "";
	public static String urbanAirshipAdhocGcmProjectId = "";
	public static String urbanAirshipCommercialBuildAppKey = "";
	public static String urbanAirshipCommercialGcmProjectId = "";

	public static char[] ESTwitterConsumerKey = {};
	public static char[] ESTwitterConsumerSecret = {};
	public static char[] ESBitlyLogin = {};
	public static char[] ESBitlyApiKey = {};
	public static char[] ESTwitpicApiKey = {};
	public static char[] ESAndroidMarketPublicKey = {};
	public static char[] ESShazamAppId = {};
	public static char[] ESShazamEncryptionKey = {};
	public static char[] ESShazamEncryptionToken = {};
	public static char[] ESFacebookAppId = {};
	public static char[] ESComscoreAppId = {};
	public static char[] ESComscoreAppSecret = {};
	public static char[] ESMDialogApplicationKey = {};
	public static char[] ESMDialogSubDomainName = {};
	public static char[] ESFoursquareClientId = {};
	public static char[] ESAndroidLicenseSalt = new char[]{};
	public static char[] ESPostcardOnTheRunApiKey = {};
	public static char[] ESLinkedinConsumerKey = {};
	public static char[] ESLinkedinConsumerSecret = {};
	public static char[] ESGigyaApiKey = {};
	public static char[] ESGoogleSimpleApiKey = {};
	public static char[] ESGoogleSimpleApiKeyForAdHocBuilds = {};
	public static char[] ESUrbanAirshipAdhocBuildAppSecret = {};
	public static char[] ESUrbanAirshipCommercialBuildAppSecret = {};

	public static char[] ESGoogleAnalyticsConfigurationAndroid = new char[]{};
	public static char[] ESGoogleAnalyticsConfigurationIos = new char[]{};

	public static char[] ESMDialogApiKey = {};
	public static char[] ESAwsSecretAccessKey = {};

	public static char[] ESMetaioAdhocSignatureForAndroid = {};
	public static char[] ESMetaioCommercialSignatureForAndroid = {};
	public static char[] ESMetaioAdhocSignatureForIos = {};
	public static char[] ESMetaioCommercialSignatureForIos = {};

	public static HashMap<String, char[]> ESDataSourceValues = new HashMap<String, char[]>();

	public static HashMap<String, char[]> ESAppSecrets = new HashMap<String, char[]>();
}

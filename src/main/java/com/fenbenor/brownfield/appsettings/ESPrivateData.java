/*
 * Gathers settings and credentials for outside services as public static constants in one final
 * class, read directly by field name elsewhere with no methods, state changes or call order. Plain
 * settings are Strings and a boolean, most credentials are char arrays, and two maps hold further
 * char-array values by string key, which this class never fills.
 */
package com.fenbenor.brownfield.appsettings;

import java.util.HashMap;

/**
 * Holds the app's private keys, secrets and service ids.
 */
public final class ESPrivateData
{
    /**
     * A static final String or boolean set from a literal is a compile-time constant, so javac
     * copies its value into each class that reads it; changing one means recompiling those callers
     * too.
     */
    public static final String appUpdateToken = "";
    public static final boolean disableUpdatePrompt = false;

    public static final String urbanAirshipAdhocBuildAppKey = "";
    public static final String urbanAirshipAdhocGcmProjectId = "";
    public static final String urbanAirshipCommercialBuildAppKey = "";
    public static final String urbanAirshipCommercialGcmProjectId = "";

    /**
     * Char-array fields are not compile-time constants, so callers read them at run time. The
     * final modifier fixes only the reference; a non-empty array's elements could still be
     * overwritten in place.
     */
    public static final char[] ESTwitterConsumerKey = {};
    public static final char[] ESTwitterConsumerSecret = {};
    public static final char[] ESBitlyLogin = {};
    public static final char[] ESBitlyApiKey = {};
    public static final char[] ESTwitpicApiKey = {};
    public static final char[] ESAndroidMarketPublicKey = {};
    public static final char[] ESShazamAppId = {};
    public static final char[] ESShazamEncryptionKey = {};
    public static final char[] ESShazamEncryptionToken = {};
    public static final char[] ESFacebookAppId = {};
    public static final char[] ESComscoreAppId = {};
    public static final char[] ESComscoreAppSecret = {};
    public static final char[] ESMDialogApplicationKey = {};
    public static final char[] ESMDialogSubDomainName = {};
    public static final char[] ESFoursquareClientId = {};
    /**
     * The new char[]{} form is the same as the brace initializer used above; each field gets its
     * own array object.
     */
    public static final char[] ESAndroidLicenseSalt = new char[]{};
    public static final char[] ESPostcardOnTheRunApiKey = {};
    public static final char[] ESLinkedinConsumerKey = {};
    public static final char[] ESLinkedinConsumerSecret = {};
    public static final char[] ESGigyaApiKey = {};
    public static final char[] ESGoogleSimpleApiKey = {};
    public static final char[] ESGoogleSimpleApiKeyForAdHocBuilds = {};
    public static final char[] ESUrbanAirshipAdhocBuildAppSecret = {};
    public static final char[] ESUrbanAirshipCommercialBuildAppSecret = {};

    public static final char[] ESGoogleAnalyticsConfigurationAndroid = new char[]{};
    public static final char[] ESGoogleAnalyticsConfigurationIos = new char[]{};

    public static final char[] ESMDialogApiKey = {};
    public static final char[] ESAwsSecretAccessKey = {};

    public static final char[] ESMetaioAdhocSignatureForAndroid = {};
    public static final char[] ESMetaioCommercialSignatureForAndroid = {};
    public static final char[] ESMetaioAdhocSignatureForIos = {};
    public static final char[] ESMetaioCommercialSignatureForIos = {};

    /**
     * Custom data source values, by key.
     */
    public static final HashMap<String, char[]> ESDataSourceValues = new HashMap<String, char[]>();

    /**
     * App secrets, by key.
     */
    public static final HashMap<String, char[]> ESAppSecrets = new HashMap<String, char[]>();
}

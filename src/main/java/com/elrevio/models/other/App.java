/*
 * Holds the app-wide configuration parsed from an attribute map, plus registries of data sources,
 * blocks and views that other code fills in through the put methods. The attribute constructor
 * runs setAttributes, which turns raw strings into typed fields such as menu mode, colors, push
 * settings, expansion file data and timing values. When an update URL is present, it also saves or
 * restores expansion file values through DictMgr preferences. The registries are HashMaps keyed by
 * ID, with data sources and views also indexed by name. getDescription walks every registry to
 * build a debug string and needs nav to be set first.
 */
package com.elrevio.models.other;

import android.os.Build;
import android.text.TextUtils;

import com.elrevio.AppResource;
import com.elrevio.datasource.DataSource;
import com.elrevio.managers.DictMgr;
import com.elrevio.models.blocks.Block;
import com.elrevio.models.other.scripts.ESPrivateData;
import com.elrevio.thirdparty.ai.AIManager;
import com.elrevio.util.Util;
import com.es.core.expansionpacks.ExpansionPackWrapper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class App extends EventHandler {

	/**
	 * setAttributes picks one of these from the menuNavigation attribute, and HIDE_MENU is the
	 * fallback for any value it does not recognise.
	 */
	public static enum MENU_NAV {SHOW_MENU_ALWAYS, HIDE_MENU, HONOR_VIEW_MENU_SETTING, TAB_TOP, TAB_BOTTOM};
	/**
	 * setAttributes assigns only GTV or UNIVERSAL from this enum.
	 */
	public static enum DEVICE_CLASS {HANDHELD, TABLET, GTV, UNIVERSAL };
	/**
	 * Chosen from pushNotificationProvider; NONE makes usesPushNotifications return false.
	 */
	public static enum PUSH_TYPE {NONE, ELREVIO, URBANAIRSHIP}; 
	
	private final static String TAG = App.class.getSimpleName();
	public final static String UPDATE_NOTIFICATION_POSITION = "updateNoticePosition";

	/**
	 * View IDs of the widget views seen by putView; each stays null until a widget view is
	 * registered.
	 */
	private String mWidget1ViewId;
	private String mWidget2ViewId;
	private DEVICE_CLASS mDeviceClass;
	private String version;
	private String build;
	private String xmlVersion;
	private String name;
	private boolean hideStatusBar;
	private boolean hideSettingsMenu;
	private boolean mHideVersionNumber;
	private MENU_NAV menuNavigation;
	private Nav nav;
	private String appID;
	private String bundleIdentifier;
	/**
	 * Data sources are stored twice, by ID and by name, and putDataSource writes both maps so the
	 * two lookups return the same object.
	 */
	private HashMap<String, DataSource> dataSourcesByID;
	private HashMap<String, DataSource> dataSourcesByName;
	private HashMap<String, Block> blocksByID;
	private HashMap<String, ESView> viewsByID;
	/**
	 * Maps a view name to its view ID, which is then resolved through viewsByID.
	 */
	private HashMap<String, String> viewIdByName;
	/**
	 * Created lazily by putAdvanced, so it stays null until the first advanced pair is added and
	 * the advanced getters must check for that.
	 */
	private Map<String, String> advanced;
	private int mUpdateNoticePos;
	private boolean mRequestTestAds;
	private String mAkamaiSalt;
	/**
	 * Defaults to 600 when the attribute is absent or not made only of digits.
	 */
	private long mAkamaiAuthWindow;
	private int mSelectedColor;
	private int mSelectedCenterColor;
	private int mFocusColor;
	private int mFocusCenterColor;
	private boolean mUsesPurchase;
	private boolean mUsesSession;
	private DataSourcePath productIDDatasourcePath;
	private DataSourcePath productStateDataSourcePath;
	private DataSourcePath productPriceDataSourcePath;
	private PUSH_TYPE mPushType;
	private String mPushProtocol;
	private String mPushRegistrationUrl;
	private String mPushProjectID;
	private boolean mHasStackableNotifcations;
	private String mExpansionBaseUrl;
	private String mExpansionPatchUrl;
	private float mExpansionBaseSize;
	private String mExpansionBaseHash;
	private String mExpansionPackBaseUrl;
	private boolean mUsesExpansionFile;
	private boolean mUsesExpansionPacks;
	private boolean mUsesOfflineContentManagement;
	private boolean mIsLiteApp;
	private boolean mUseCache;
	/**
	 * Stored as given in minutes; getIdleRefreshInterval converts it to milliseconds.
	 */
	private float mIdleRefreshInterval;
	private boolean mAutoscale7InchTabletLowRes;
	private boolean mAudioPlaysInBackground;
	private boolean mShowExitDialog;
	private String mGigyaProviders;
	private boolean mIgnoreMenuPress;
    /**
     * Becomes true only when focusColor or selectionColor is given explicitly; the lite-app
     * default colors leave it false.
     */
    private boolean mHasRowColor = false;
    
	/**
	 * Creates the empty registries; the attribute constructor chains here first so the maps exist
	 * before setAttributes runs.
	 */
	public App() {
        dataSourcesByID = new HashMap<String, DataSource>();
        dataSourcesByName = new HashMap<String, DataSource>();
		blocksByID = new HashMap<String, Block>();
		viewsByID = new HashMap<String, ESView>();
		viewIdByName = new HashMap<String, String>();
	}

	/**
	 * A null map skips parsing, leaving every attribute field at its Java default (null, false or
	 * 0), including a null menuNavigation.
	 */
	public App(HashMap<String,String> attributesMap) {
        this();
		if(attributesMap != null)
        	setAttributes(attributesMap);
	}

    /**
     * Ad hoc builds use the ad hoc key, with a placeholder string replacing an empty one. Other
     * builds return the regular key as it comes, with no placeholder.
     */
    public static String getDeveloperKey() {
        String apiKey;
        if (AppResource.getInstance().isAdHocBuild()) {
            apiKey = Util.getESPString(ESPrivateData.ESGoogleSimpleApiKeyForAdHocBuilds);
            if(TextUtils.isEmpty(apiKey)){
                apiKey = "YOUR_GOOGLE_API_KEY";
            }
        } else {
            apiKey = Util.getESPString(ESPrivateData.ESGoogleSimpleApiKey);
        }

        return apiKey;
    }
    
	/**
	 * Parses all attributes in one pass, and most strings go through Util.blankIfNull before
	 * string methods are called on them. Order matters: the lite flag is read before the color
	 * defaults that depend on it. The expansion URL and hash are also read before the update-URL
	 * block that may persist or replace them.
	 */
	private void setAttributes(HashMap<String,String> attributesMap) {
		
		this.version = Util.blankIfNull(attributesMap.get("version"));
		this.build = Util.blankIfNull(attributesMap.get("build"));
		this.xmlVersion = Util.blankIfNull(attributesMap.get("xv"));
		this.name = Util.blankIfNull(attributesMap.get("name"));
		this.appID = Util.blankIfNull(attributesMap.get("id"));
		// True only when defaultStatusBar equals none in any case; an absent value gives false.
		this.hideStatusBar = Util.blankIfNull(attributesMap.get("defaultStatusBar")).equalsIgnoreCase("none");
		this.hideSettingsMenu = Util.getBool(attributesMap.get("hideSettingsMenu"));
		this.mHideVersionNumber = Util.getBool(attributesMap.get("hideVersionNumber"));
		this.mIsLiteApp = Util.getBool(attributesMap.get("lite"));

        // Caching is on whenever webCacheFileSystemLimit is present and non-empty; the limit
        // itself is not parsed here.
        this.mUseCache = !"".equals(Util.blankIfNull(attributesMap.get("webCacheFileSystemLimit")));
        
        String menuNav = Util.blankIfNull(attributesMap.get("menuNavigation"));

		// Matching is exact and case-sensitive, so Menu, an empty value or a missing attribute all
		// fall through to HIDE_MENU.
		if(menuNav.equals("menu"))
			this.menuNavigation = MENU_NAV.SHOW_MENU_ALWAYS;
		else if(menuNav.equals("menuview"))
			this.menuNavigation = MENU_NAV.HONOR_VIEW_MENU_SETTING;
        else if(menuNav.equals("btab"))
            this.menuNavigation = MENU_NAV.TAB_BOTTOM;
        else if(menuNav.equals("ttab"))
            this.menuNavigation = MENU_NAV.TAB_TOP;
        else
			this.menuNavigation = MENU_NAV.HIDE_MENU;

		this.mUpdateNoticePos = Util.zeroIfNotValid(attributesMap.get("updateNoticePosition"));
		this.mGigyaProviders = Util.blankIfNull(attributesMap.get("gigyaLoginProviders"));
		this.mRequestTestAds = Util.getBool(attributesMap.get("requestTestAds"));
		// Unlike most fields this is stored raw, so it is null when the attribute is missing.
		this.mAkamaiSalt = attributesMap.get("akamaiUrlSalt");
		this.mUsesPurchase = Util.getBool(attributesMap.get("usesPurchase"));
		this.mUsesSession = Util.getBool(attributesMap.get("usesSession"));

        // An explicit color sets the base color and a lighter center color from getGradientColor.
        // A lite app without one gets a fixed pair, and anything else stores 0 for both.
        String focusColor = attributesMap.get("focusColor");
        if (!TextUtils.isEmpty(focusColor)) {
            this.mFocusColor = Util.parseColor(focusColor);
            this.mFocusCenterColor = getGradientColor(focusColor);
            this.mHasRowColor = true;
        }
        else if (TextUtils.isEmpty(focusColor) && this.mIsLiteApp){
            this.mFocusColor = Util.parseColor("#2731D1");
            this.mFocusCenterColor = Util.parseColor("#376FE8");
        }
        else {
            this.mFocusColor = 0;
            this.mFocusCenterColor = 0;
        }

        String selectionColor = attributesMap.get("selectionColor");
        if (!TextUtils.isEmpty(selectionColor)) {
            this.mSelectedColor = Util.parseColor(selectionColor);
            this.mSelectedCenterColor = getGradientColor(selectionColor);
            this.mHasRowColor = true;
        }
        else if (TextUtils.isEmpty(selectionColor) && this.mIsLiteApp){
            this.mSelectedColor = Util.parseColor("#3D47FF");
            this.mSelectedCenterColor = Util.parseColor("#376FE8");
        }
        else {
            this.mSelectedColor = 0;
            this.mSelectedCenterColor = 0;
        }

        String akamaiUrlWindow = attributesMap.get("akamaiUrlWindow");
		// A value such as 300s is not digits only and falls back to 600. A digits-only string
		// still goes to Long.parseLong, which throws NumberFormatException if it exceeds the long
		// range.
		if (!TextUtils.isEmpty(akamaiUrlWindow) && TextUtils.isDigitsOnly(akamaiUrlWindow)) {
			this.mAkamaiAuthWindow = Long.parseLong(akamaiUrlWindow);
		} else {
			this.mAkamaiAuthWindow = 600;
		}
		
		// Paths are built even when the attribute is missing, so after parsing these getters
		// return a DataSourcePath rather than null.
		productIDDatasourcePath = new DataSourcePath(attributesMap.get("androidProductId"));
		productStateDataSourcePath = new DataSourcePath(attributesMap.get("productState"));
		productPriceDataSourcePath = new DataSourcePath(attributesMap.get("productPrice"));
		
		mPushRegistrationUrl = Util.blankIfNull(attributesMap.get("pushRegistrationUrl"));
		mHasStackableNotifcations = Util.getBool(attributesMap.get("showMultipleNotifications"));
		
		// Example: an empty gcmProjectId with ctdmSenderEmail set gives protocol AC2DM, with the
		// email as project ID. If both are empty, mPushProtocol stays null and the project ID is
		// empty.
		String gcmProjectId = Util.blankIfNull(attributesMap.get("gcmProjectId"));
		if (gcmProjectId.equals("")) {
			// Fall back to the C2DM sender
			gcmProjectId = Util.blankIfNull(attributesMap.get("ctdmSenderEmail"));
			if (!gcmProjectId.equals("")) {
				mPushProtocol = "AC2DM";				
			}
		} else {
			mPushProtocol = "GCM";
		}
		mPushProjectID = gcmProjectId;
		// Push provider: none, Urban Airship or ElreVio
		String notificationProtocolStr = attributesMap.get("pushNotificationProvider");
		// Any non-empty provider other than "urbanairship" (any case) counts as ELREVIO.
		if (TextUtils.isEmpty(notificationProtocolStr)) {
			mPushType = PUSH_TYPE.NONE;
		} else if (notificationProtocolStr.equalsIgnoreCase("urbanairship")) {
			mPushType = PUSH_TYPE.URBANAIRSHIP;
		} else {
			mPushType = PUSH_TYPE.ELREVIO;
		}
		
		String deviceClassName = Util.blankIfNull(attributesMap.get("deviceClass"));
		// Any value containing lowercase tv, for example googletv, maps to GTV; the check is
		// case-sensitive.
		if (deviceClassName.contains("tv")) {
			mDeviceClass = DEVICE_CLASS.GTV;
		} else {
			mDeviceClass = DEVICE_CLASS.UNIVERSAL;
		}
		mExpansionPatchUrl = Util.blankIfNull(attributesMap.get("expansionPatchUrl"));
		mExpansionBaseHash = Util.blankIfNull(attributesMap.get("expansionBaseHash"));
		
		mExpansionBaseUrl = Util.blankIfNull(attributesMap.get("expansionBaseUrl"));
		mExpansionBaseSize = Util.zeroFloatIfNotValid(attributesMap.get("expansionBaseSize"));
		// Set from the URL alone for now; the update-URL branch below may recompute it from
		// restored preferences.
		mUsesExpansionFile = !TextUtils.isEmpty(mExpansionBaseUrl);
		mUsesOfflineContentManagement = Util.getBool(Util.blankIfNull(attributesMap.get("manageContentOverUsb")));
		
		String updateUrl = Util.blankIfNull(attributesMap.get("updateUrl"));
		// With an update URL: save the expansion values if a hash is given,
		// otherwise restore the previously saved ones
		if (!updateUrl.equals("")) {
			String newExpansionFileHash = mExpansionBaseHash;
			if (!newExpansionFileHash.equals("")) {
				DictMgr.getInstance().updatePreferenceForKey("_expansionBaseHash", mExpansionBaseHash);
				DictMgr.getInstance().updatePreferenceForKey("_expansionBaseUrl", mExpansionBaseUrl);
				DictMgr.getInstance().updatePreferenceForKey("_expansionBaseSize", attributesMap.get("expansionBaseSize"));
			} else if (mExpansionBaseHash.equals("")) {
				DictMgr.getInstance().loadPreferences();
				mExpansionBaseHash = DictMgr.getInstance().getDictValueForKey("_expansionBaseHash");
				mExpansionBaseUrl = DictMgr.getInstance().getDictValueForKey("_expansionBaseUrl");
				// The restored values replace the parsed ones, and a restored size of 0 turns the
				// expansion file off even when a URL was restored.
				mExpansionBaseSize = Util.zeroFloatIfNotValid(DictMgr.getInstance().getDictValueForKey("_expansionBaseSize"));
				if ((mExpansionBaseHash == null) || (mExpansionBaseHash == null) || (mExpansionBaseSize == 0.0f)) {
					mUsesExpansionFile = false;
				} else {
					mUsesExpansionFile = !TextUtils.isEmpty(mExpansionBaseUrl);
				}
			} else {
				if (!Util.getBool(attributesMap.get("useExpansionFile"))) {
					DictMgr.getInstance().removePreferenceForKey("_expansionBaseHash");
					DictMgr.getInstance().removePreferenceForKey("_expansionBaseUrl");
					DictMgr.getInstance().removePreferenceForKey("_expansionBaseSize");
				}
			}
		}
		mExpansionPackBaseUrl = Util.blankIfNull(attributesMap.get("expansionPackBaseUrl"));
		// Needs both a non-empty base URL and an installed expansion plug-in.
		mUsesExpansionPacks = (mExpansionPackBaseUrl.length() > 0) && ExpansionPackWrapper.getInstance().isExpansionPlugInInstalled();
		mIsLiteApp = Util.getBool(attributesMap.get("lite"));
		mIdleRefreshInterval = Util.zeroFloatIfNotValid(attributesMap.get("idleRefreshInterval"));
		this.mAutoscale7InchTabletLowRes = Util.getBool(attributesMap.get("autoscale7InchTablet"));
		this.mAudioPlaysInBackground = Util.getBool(attributesMap.get("audioPlaysInBackground"));
		this.mShowExitDialog = Util.getBool(attributesMap.get("showExitDialog"));
		// An absent or empty attribute means false; otherwise Util.getBool reads the value.
		this.mIgnoreMenuPress = !Util.blankIfNull(attributesMap.get("ignoreMenuPress")).equals("")
				? Util.getBool(attributesMap.get("ignoreMenuPress")) : false;
		
		// AIManager receives the same raw map after every App field above has been set.
		AIManager.initData(attributesMap);
	}
	
	public boolean hasRowColor() {
        return mHasRowColor;
    }

	/**
	 * Example: 1.5 minutes gives 1.5 * 1000 * 60 = 90000 ms; the int cast drops any fraction of a
	 * millisecond.
	 */
	public int getIdleRefreshInterval() {
		// convert minutes to millis
		return (int)(mIdleRefreshInterval * 1000 * 60);
	}
	
	/**
	 * Derives a lighter shade by multiplying each hex channel by 1.25 and truncating. Channels are
	 * padded to two hex digits, and a result above 255 has three digits and is rewritten as F plus
	 * its last digit. Example: #80C0FF gives a0, f0, and 318 (13e, becoming Fe), so #a0f0Fe. Input
	 * shorter than 7 characters makes substring throw, and lengths above 9 return 0.
	 */
	private int getGradientColor(String colorString) {
        int color = 0;

        if (colorString.length() < 9) {
            int r = (int) (Integer.parseInt(colorString.substring(1, 3), 16) * 1.25);
            int g = (int) (Integer.parseInt(colorString.substring(3, 5), 16) * 1.25);
            int b = (int) (Integer.parseInt(colorString.substring(5, 7), 16) * 1.25);

            String sr = Integer.toHexString(r);
            String sg = Integer.toHexString(g);
            String sb = Integer.toHexString(b);
            if (sr.length() == 1)
                sr = "0" + sr;
            if (sg.length() == 1)
                sg = "0" + sg;
            if (sb.length() == 1)
                sb = "0" + sb;
            if (sr.length() == 3)
                sr = "F" + sr.substring(2);
            if (sg.length() == 3)
                sg = "F" + sg.substring(2);
            if (sb.length() == 3)
                sb = "F" + sb.substring(2);

            String gradientColor = "#" + sr + sg + sb;
            color = Util.parseColor(gradientColor);
        }
        else if (colorString.length() == 9) {
            int r = (int) (Integer.parseInt(colorString.substring(1, 3), 16) * 1.25);
            int g = (int) (Integer.parseInt(colorString.substring(3, 5), 16) * 1.25);
            int b = (int) (Integer.parseInt(colorString.substring(5, 7), 16) * 1.25);
            int a = (int) (Integer.parseInt(colorString.substring(7), 16) * 1.25);

            String sr = Integer.toHexString(r);
            String sg = Integer.toHexString(g);
            String sb = Integer.toHexString(b);
            String sa = Integer.toHexString(a);
            if (sr.length() == 1)
                sr = "0" + sr;
            if (sg.length() == 1)
                sg = "0" + sg;
            if (sb.length() == 1)
                sb = "0" + sb;
            if (sa.length() == 1)
                sa = "0" + sa;
            if (sr.length() == 3)
                sr = "F" + sr.substring(2);
            if (sg.length() == 3)
                sg = "F" + sg.substring(2);
            if (sb.length() == 3)
                sb = "F" + sb.substring(2);
            if (sa.length() == 3)
                sa = "F" + sa.substring(2);

            String gradientColor = "#" + sa + sr + sg + sb;
            color = Util.parseColor(gradientColor);
        }
        return color;
    }

    public Nav getNav() {
		return nav;
	}

	/**
	 * A null argument is ignored, so any Nav set earlier is kept.
	 */
	public void setNavIfNotEmpty(Nav nav) {
		if (nav != null)
			this.nav = nav;
	}

	public String getVersion() {
		return version;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getAppID() {
		return appID;
	}

	public void setAppID(String appID) {
		this.appID = appID;
	}
	
	public String getBundleIdentifier() {
		return bundleIdentifier;
	}

	public void setBundleIdentifier(String bundleIdentifier) {
		this.bundleIdentifier = bundleIdentifier;
	}
	
	public String getBuild() {
		return build;
	}

	public void setBuild(String build) {
		this.build = build;
	}	
	
	public String getXv() {
		return xmlVersion;
	}

	public void setXv(String xv) {
		this.xmlVersion = xv;
	}	
	
	public boolean isHideStatusBar() {
		return hideStatusBar;
	}
	
	public boolean isHideSettingsMenu() {
		return hideSettingsMenu;
	}
	
	public MENU_NAV getMenuNavigation() {
		return menuNavigation;
	}
	
	public int getUpdateNoticePos() {
		return mUpdateNoticePos;
	}

	/**
	 * A later block with the same ID replaces the earlier one.
	 */
	public void putBlock(Block block) {
		blocksByID.put(block.getBlockID(),  block);
	}
	
	public String getAdvancedXmlConfigurationValue(String inKey) {
		return (this.advanced == null ) ? null : this.advanced.get(inKey);
	}
	
	/**
	 * Stores the pair's key entry against its value entry; other entries in the map are ignored.
	 */
	public void putAdvanced(Map<String, String> pair) {
		if (this.advanced == null)
			this.advanced = new HashMap<String, String>();

		this.advanced.put(pair.get("key"), pair.get("value"));
	}
	
	/**
	 * Returns null when the key is absent or no advanced pairs were ever added.
	 */
	public String getAdvancedTargetSDK() {
		return (this.advanced == null ) ? null : this.advanced.get("android:targetSdkVersion");
	}

	public boolean isAdvancedDisableSettingsMenu() {
		return (this.advanced == null ) ? false : Util.getBool(this.advanced.get("android:disableSettingsMenu"));
	}

	public Block getBlockByBlockID(String blockID) {
		return blocksByID.get(blockID);
	}

	public Collection<Block> getBlocksByIdList() {
		return blocksByID.values();
	}
	
	/**
	 * Registers the view by ID and by name. The first widget fills slot 1 and every later widget
	 * overwrites slot 2, so with three widgets slot 2 holds the third.
	 */
	public void putView(ESView view) {
		viewsByID.put(view.getViewID(), view);
		viewIdByName.put(view.getName(), view.getViewID());
		if (view.isWidget()) {
			if (mWidget1ViewId == null)
				mWidget1ViewId = view.getViewID();
			else
				mWidget2ViewId = view.getViewID();
		}
	}

	public ESView getWidgetView1() {
		return (mWidget1ViewId != null) ? getViewByViewID(mWidget1ViewId) : null;
	}
	
	public ESView getWidgetView2() {
		return (mWidget2ViewId != null) ? getViewByViewID(mWidget2ViewId) : null;
	}
	
	public ESView getViewByViewID(String viewID) {
		return viewsByID.get(viewID);
	}
	
	public String getViewIdByViewName(String name) {
		return viewIdByName.get(name);
	}
	
	public void putDataSource(DataSource dataSource) {
		dataSourcesByID.put(dataSource.getDataSourceID(),  dataSource);
        dataSourcesByName.put(dataSource.getName(),  dataSource);
 	}
	
	/**
	 * Returns the ID-keyed map itself, so changes made through it show in ID lookups but not in
	 * the name map.
	 */
	public HashMap<String, DataSource> getDataSources() {
		return dataSourcesByID;
	}
	
	public DataSource getDataSourceByDataSourceID(String dataSourceID) {
		return dataSourcesByID.get(dataSourceID);
	}
	
	public DataSource getDataSourceByDataSourceName(String dataSourceName) {
		return dataSourcesByName.get(dataSourceName);
	}

	public int getSelectedColor() {
	    return mSelectedColor;
	}

    public int getSelectedCenterColor() {
        return mSelectedCenterColor;
    }


	public int getFocusColor() {
		return mFocusColor;
	}

    public int getFocusCenterColor() {
        return mFocusCenterColor;
    }

    public String getAkamaiSalt() {
		return mAkamaiSalt;
	}
	
	public long getAkamaiAuthWindow() {
		return mAkamaiAuthWindow;
	}
	
	/**
	 * Concatenates the header fields, the parent description, the nav and each registry entry. nav
	 * must be non-null here, or the nav.getDescription call throws.
	 */
	@Override
	public String getDescription() {
		String desc = TAG + " id=\"" + appID + "\" version=\"" + version + "\" name=\"" + name + "\" hidestatusbar=\"" + hideStatusBar;
		desc += super.getDescription();
		desc += nav.getDescription();

		for(DataSource dataSource : dataSourcesByID.values())
			desc += "\n" + dataSource.getName();

		for(String key: blocksByID.keySet()) { 
			Block block = blocksByID.get(key);
			desc += "\n" + block.getDescription();
		}

		for(String key: viewsByID.keySet()) {
			ESView view = viewsByID.get(key);
			desc += "\n" + view.getDescription();
		}

		return desc;
	}

	@Override
	public String getTrackingID() {
		return "a";
	}

	@Override
	public String getTrackingType() {
		return this.appID;
	}
	
	public void setRequestTestAds(boolean requestTestAds) {
		this.mRequestTestAds = requestTestAds;
	}

	public boolean isRequestTestAds() {
		return this.mRequestTestAds;
	}
	
	public DataSourcePath getProductIDDatasourcePath() {
		return productIDDatasourcePath;
	}

	public DataSourcePath getProductStateDataSourcePath() {
		return productStateDataSourcePath;
	}

	public DataSourcePath getProductPriceDataSourcePath() {
		return productPriceDataSourcePath;
	}
	
	public boolean isInAppPurchaseEnabled() {
		return mUsesPurchase;
	}

	public boolean usesSession() {
		return mUsesSession;
	}
	
	public PUSH_TYPE getPushType() {
		return mPushType;
	}
	
	public boolean usesPushNotifications() {
		// SDK_INT above ECLAIR_MR1 means API level 8 or later.
		return (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) && (mPushType != PUSH_TYPE.NONE);
	}
	
	public String getPushProtocol() {
		return mPushProtocol;
	}
	
	public String getPushRegistrationUrl() {
		return mPushRegistrationUrl;
	}
	
	public String getPushProjectID() {
		return this.mPushProjectID;
	}
	
	public DEVICE_CLASS getDeviceClass() {
		return mDeviceClass;
	}

	public boolean hasStackedPushNotes() {
		return mHasStackableNotifcations;
	}

	/**
	 * True when an expansion base URL was parsed, or when a hash, URL and nonzero size were
	 * restored from preferences.
	 */
	public boolean usesExpansionFile() {
		return mUsesExpansionFile;
	}

	public boolean usesExpansionPacks() {
		return mUsesExpansionPacks;
	}

	public boolean usesOfflineContentManagement() {
		return mUsesOfflineContentManagement;
	}

	public boolean isLiteApp() {
		return mIsLiteApp;
	}

    public boolean usesCache() {
        return mUseCache;
    }
    
	public String getExpansionBaseUrl() {
		return mExpansionBaseUrl;
	}

	public String getExpansionPatchUrl() {
		return mExpansionPatchUrl;
	}

	public float getExpansionBaseSize() {
		return mExpansionBaseSize;
	}

	public String getExpansionBaseHash() {
		return mExpansionBaseHash;
	}

	public String getExpansionPackBaseUrl() {
		return mExpansionPackBaseUrl;
	}

    public boolean isAutoscale7InchTabletLowRes() {
		return mAutoscale7InchTabletLowRes;
	}

	public boolean isAudioPlaysInBackground() {
		return mAudioPlaysInBackground;
	}

	public boolean doesHideVersion() {
		return mHideVersionNumber;
	}

	public boolean showExit() {
		return mShowExitDialog;
	}

	public String gigyaProviders() {
		return mGigyaProviders;
	}

	public boolean ignoreMenuPress() { return mIgnoreMenuPress; }
}

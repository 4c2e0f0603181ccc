/*
 * Builds a public static lookup table, filled once when the class loads, that maps an asset name
 * used by the app to the file name it must load for rendering. The static block runs before any
 * read of the map, so callers always see it complete. Looking up a name that is not listed returns
 * null from HashMap.get, so callers must handle a missing mapping.
 */
package com.fenbenor.brownfield.appsettings;

import java.util.HashMap;

/**
 * Accessible Hashmap that maps an Image Name to its File Name
 */
public final class ESImageMap {
	
	/**
	 * Mapping between the name of the image and the name of the image required for render 
	 */
	public static final HashMap<String, String> ImageNameToFileNameMap = new HashMap<String, String>();
	
	static {
		// The two script entries come first, followed by the weather images; the order of puts
		// does not affect lookups in a HashMap.
		ImageNameToFileNameMap.put("jquery_1.9.1.min.js", "mf_36977_1407563.js");
		ImageNameToFileNameMap.put("weatherutil.js", "mf_36977_1407562.js");
		ImageNameToFileNameMap.put("wx_100.png", "mf_36977_1384125.png");
		ImageNameToFileNameMap.put("wx_101.png", "mf_36977_1384126.png");
		ImageNameToFileNameMap.put("wx_102.png", "mf_36977_1384127.png");
		ImageNameToFileNameMap.put("wx_103.png", "mf_36977_1384128.png");
		ImageNameToFileNameMap.put("wx_104.png", "mf_36977_1384129.png");
		ImageNameToFileNameMap.put("wx_105.png", "mf_36977_1384130.png");
		ImageNameToFileNameMap.put("wx_106.png", "mf_36977_1384131.png");
		ImageNameToFileNameMap.put("wx_107.png", "mf_36977_1384132.png");
		ImageNameToFileNameMap.put("wx_108.png", "mf_36977_1384133.png");
		ImageNameToFileNameMap.put("wx_109.png", "mf_36977_1384134.png");
		ImageNameToFileNameMap.put("wx_110.png", "mf_36977_1384135.png");
		ImageNameToFileNameMap.put("wx_111.png", "mf_36977_1384136.png");
		ImageNameToFileNameMap.put("wx_112.png", "mf_36977_1384137.png");
		ImageNameToFileNameMap.put("wx_113.png", "mf_36977_1384138.png");
		ImageNameToFileNameMap.put("wx_114.png", "mf_36977_1384139.png");
		ImageNameToFileNameMap.put("wx_115.png", "mf_36977_1384140.png");
		ImageNameToFileNameMap.put("wx_116.png", "mf_36977_1384141.png");
		// Key numbers here continue from 65 onward, after the 100 to 116 run above. Each key has
		// its own file name.
		ImageNameToFileNameMap.put("wx_65.png", "mf_36977_1384142.png");
		ImageNameToFileNameMap.put("wx_66.png", "mf_36977_1384143.png");
		ImageNameToFileNameMap.put("wx_67.png", "mf_36977_1384144.png");
		ImageNameToFileNameMap.put("wx_69.png", "mf_36977_1384145.png");
		ImageNameToFileNameMap.put("wx_70.png", "mf_36977_1384146.png");
		ImageNameToFileNameMap.put("wx_71.png", "mf_36977_1384147.png");
		ImageNameToFileNameMap.put("wx_72.png", "mf_36977_1384148.png");
		ImageNameToFileNameMap.put("wx_73.png", "mf_36977_1384149.png");
		ImageNameToFileNameMap.put("wx_74.png", "mf_36977_1384150.png");
		ImageNameToFileNameMap.put("wx_75.png", "mf_36977_1384151.png");
		ImageNameToFileNameMap.put("wx_76.png", "mf_36977_1384152.png");
		ImageNameToFileNameMap.put("wx_77.png", "mf_36977_1384153.png");
		ImageNameToFileNameMap.put("wx_78.png", "mf_36977_1384154.png");
		ImageNameToFileNameMap.put("wx_79.png", "mf_36977_1384155.png");
		ImageNameToFileNameMap.put("wx_80.png", "mf_36977_1384156.png");
		ImageNameToFileNameMap.put("wx_81.png", "mf_36977_1384157.png");
		ImageNameToFileNameMap.put("wx_82.png", "mf_36977_1384158.png");
		// For wx_83 through wx_86 the file numbers do not follow key order, so a file name cannot
		// be computed from its key. Each entry has to be listed explicitly.
		ImageNameToFileNameMap.put("wx_83.png", "mf_36977_1407507.png");
		ImageNameToFileNameMap.put("wx_84.png", "mf_36977_1407506.png");
		ImageNameToFileNameMap.put("wx_85.png", "mf_36977_1407505.png");
		ImageNameToFileNameMap.put("wx_86.png", "mf_36977_1407508.png");
		ImageNameToFileNameMap.put("wx_87.png", "mf_36977_1384159.png");
		ImageNameToFileNameMap.put("wx_88.png", "mf_36977_1384160.png");
		ImageNameToFileNameMap.put("wx_89.png", "mf_36977_1384161.png");
		ImageNameToFileNameMap.put("wx_90.png", "mf_36977_1384162.png");
		ImageNameToFileNameMap.put("wx_91.png", "mf_36977_1384163.png");
		ImageNameToFileNameMap.put("wx_92.png", "mf_36977_1384164.png");
		ImageNameToFileNameMap.put("wx_93.png", "mf_36977_1384165.png");
		ImageNameToFileNameMap.put("wx_94.png", "mf_36977_1384166.png");
		ImageNameToFileNameMap.put("wx_95.png", "mf_36977_1384167.png");
		ImageNameToFileNameMap.put("wx_96.png", "mf_36977_1384168.png");
		ImageNameToFileNameMap.put("wx_97.png", "mf_36977_1384169.png");
		ImageNameToFileNameMap.put("wx_98.png", "mf_36977_1384170.png");
		// Each key appears once. Putting the same key again would silently replace the earlier
		// file name, because put overwrites the existing value.
		ImageNameToFileNameMap.put("wx_99.png", "mf_36977_1384171.png");
	}
}

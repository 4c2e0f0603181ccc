package com.elrevio.models.other.scripts;

import java.util.HashMap;

/**
 * Shared image name to file name map. Filled at start from the app package's own ESImageMap
 * (see InitializeESImageMap).
 */
public class ESImageMap {

	public static HashMap<String, String> ImageNameToFileNameMap = new HashMap<String, String>();
}

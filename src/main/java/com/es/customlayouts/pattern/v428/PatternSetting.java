package com.es.customlayouts.pattern.v428;

import com.elrevio.AppResource;
import com.elrevio.managers.LogMgr;
import com.elrevio.models.other.settings.Setting;
import com.elrevio.util.Util;

import java.util.HashMap;

public class PatternSetting extends Setting {

	private static String TAG = PatternSetting.class.getSimpleName();

	/**
	 * Called when PatternSetting instance is created.
	 * 
	 * @param inAttributesMap
	 *            Hash map of attributes
	 */
	public PatternSetting(HashMap<String, String> inAttributesMap) {
		super(inAttributesMap);
	}

	/**
	 * Valid attribute value is any existing block id.
	 * 
	 * @return the block id, or an empty string
	 */
	public String getBlock() {
		// A missing block id gives an empty string rather than null.
		return Util.blankIfNull(expandKey("block"));
	}

	/**
	 * The instance to show the block in for heterogeneous list layouts.
	 * 
	 * @return integer
	 */
	@Override
	public int getInstance() {
		// A missing or invalid instance gives 0.
		return Util.zeroIfNotValid(expandKey("instance"));
	}

	/**
	 * Whether or not the block ignores the data source.
	 * 
	 * @return boolean
	 */
	public boolean doesIgnoresDataSource() {
		return Util.getBool(expandKey("ignoresDataSource"));
	}

	/**
	 * Top offset of the cell.
	 * 
	 * @return int
	 */
	public int getTopOffset() {
		return Util.getHeight(expandKey("topOffset"));
	}

	/**
	 * Left offset of the cell.
	 * 
	 * @return int
	 */
	public int getLeftOffset() {
		return Util.getWidth(expandKey("leftOffset"));
	}

	/**
	 * Cell width; a scaled 50 when empty.
	 * 
	 * @return int
	 */
	public int getWidth() {
		int width = Util.getWidth(expandKey("cellWidth"));
		// A width of 0 is treated as unset. The fallback of 50 is scaled like other dimensions,
		// and the warning is logged on every call that falls back.
		if (width == 0) {
			width = AppResource.getInstance().getScaledDimension(50);
			LogMgr.warn(TAG, "Cell Width is empty for Pattern Layout Block. Defaulting to 50");
		}
		return width;
	}

	/**
	 * Cell height; a scaled 50 when empty.
	 * 
	 * @return int
	 */
	public int getHeight() {
		int height = Util.getHeight(expandKey("cellHeight"));
		// The same rule applies to height: 0 means unset, and the fallback is a scaled 50 with a
		// warning.
		if (height == 0) {
			height = AppResource.getInstance().getScaledDimension(50);
			LogMgr.warn(TAG, "Cell Height is empty for Pattern Layout Block. Defaulting to 50");
		}
		return height;
	}
}

package com.es.customlayouts.pattern.v428;

import com.elrevio.AppResource;
import com.elrevio.models.blocks.Block;
import com.elrevio.models.other.DataSourcePath;
import com.elrevio.models.other.FontSpec;
import com.elrevio.util.Util;

/**
 * PatternBlock.Used by PatternController to represent block configuration details.
 */
public class PatternBlock extends Block {

	/**
	 * Attribute names are kept public so other classes can look up the same keys.
	 */
	public static final String CFG_KEY_MORE_ITEM_IMAGE = "moreItemImage";
	public static final String CFG_KEY_MORE_ITEM_IMAGE_CROP = "moreItemImageCrop";
	public static final String CFG_KEY_MORE_ITEM_IMAGE_GRAVITY = "moreItemImageGravity";
	public static final String CFG_KEY_DATA_SOURCE = "dataSource";
	public static final String CFG_KEY_EMPTY_RESULT_TEXT = "emptyResultText";
	public static final String CFG_KEY_EMPTY_RESULT_FONT = "emptyResultFont";

	public static final String CFG_KEY_DATA_SOURCE_RECORD = "dataSourceStartRecord";

	@Override
	public String getType() {
		return "patternLayoutV4.28";
	}

	@Override
	public Class getSettingClass() {
		return PatternSetting.class;
	}

	public DataSourcePath getDataSource() {
		String dataSource = expandKey(CFG_KEY_DATA_SOURCE);
		// A DataSourcePath is always returned, even when no dataSource is configured.
		return new DataSourcePath(dataSource);
	}

	public String getDataSourceString() {
		// Unlike getDataSource, this reads the stored attribute without expandKey, so the value
		// comes back as written.
		return mAttributesMap.get(CFG_KEY_DATA_SOURCE);
	}

	public boolean isVerticalLayout() {
		// The orientation of the layout to use. Defaults to vertical.
		String cfgLayoutDirectionKey = "layoutDirection";
		// A missing, blank or "vertical" (any case) value means vertical, and anything else means
		// horizontal. For a missing value blankIfNull gives "", so the second expandKey call is
		// never reached.
		return Util.blankIfNull(expandKey(cfgLayoutDirectionKey)).equals("") || expandKey(cfgLayoutDirectionKey).equalsIgnoreCase("vertical");
	}

	public float getLeftRightThreshold() {
		// The minimum distance the user must move to initiate scrolling left or right.
		return Util.zeroFloatIfNotValid(expandKey("leftRightThreshold"));
	}

	public float getUpDownThreshold() {
		// The minimum distance the user must move to initiate scrolling up or down.
		return Util.zeroFloatIfNotValid(expandKey("upDownThreshold"));
	}

	public boolean isHorizontal() {
		// The orientation of the layout to use. Defaults to vertical.
		return !isVerticalLayout();
	}

	public int getLayoutOverLap() {
		// The amount to overlap each cell (positive) or to have space between each cell (negative). Valid value is an
		// integer.
		return AppResource.getInstance().getScaledDimension(Util.zeroIfNotValid(expandKey("layoutOverlap")));
	}

	public boolean doesShowDataLoadingIndicator() {
		return Util.getBool(expandKey("showDataLoadingIndicator"));
	}

	public boolean isPagingEnabled() {
		return Util.getBool(expandKey("pagingEnabled"));
	}

	public boolean doesTrackDataSourcePosition() {
		return Util.getBool(expandKey("trackDataSourcePosition"));
	}

	/**
	 * Defaulted to zero.
	 */
	public int getInnerMarginRight() {
		return AppResource.getInstance().getScaledDimension(Util.zeroIfNotValid(expandKey("innerMarginRight")));
	}

	/**
	 * Defaulted to zero.
	 */
	public int getInnerMarginLeft() {
		return AppResource.getInstance().getScaledDimension(Util.zeroIfNotValid(expandKey("innerMarginLeft")));
	}

	/**
	 * Defaulted to zero.
	 */
	public int getInnerMarginTop() {
		return AppResource.getInstance().getScaledDimension(Util.zeroIfNotValid(expandKey("innerMarginTop")));
	}

	/**
	 * Defaulted to zero.
	 */
	public int getInnerMarginBottom() {
		return AppResource.getInstance().getScaledDimension(Util.zeroIfNotValid(expandKey("innerMarginBottom")));
	}

	/**
	 * If there is no recs in datasource, this will be the text. Defaulted to empty string.
	 */
	public String getEmptyResultText() {
		return Util.blankIfNull(expandKey(CFG_KEY_EMPTY_RESULT_TEXT));
	}

	/**
	 * <emptyResultFont>THIS:DUMMY#0,CALL:24#000000,LINK:24#000000,ALT:24#000000</emptyResultFont>
	 */
	public FontSpec getEmptyResultFontSpec() {
        String fontSpecString = expandKey(CFG_KEY_EMPTY_RESULT_FONT);
        // Null when emptyResultFont is not configured.
        return fontSpecString != null ? new FontSpec(fontSpecString) : null;
    }

	/**
	 * Optional image file name.
	 */
	public String getMoreItemImage() {
		return expandKey(CFG_KEY_MORE_ITEM_IMAGE);
	}

	/**
	 * Optional image crop.
	 */
	public String getMoreItemImageCrop() {
		return expandKey(CFG_KEY_MORE_ITEM_IMAGE_CROP);
	}

	/**
	 * Optional image gravity.
	 */
	public String getMoreItemImageGravity() {
		return expandKey(CFG_KEY_MORE_ITEM_IMAGE_GRAVITY);
	}

	public String getFirstBlockID() {
		return expandKey("firstBlock");
	}

	/**
	 * Is container centered?
	 */
	public boolean isCentered() {
		return Util.getBool(expandKey("center"));
	}

	/**
	 * The number of blocks in the pattern.
	 */
	public int getBlocksInPattern() {
		// Missing or invalid values give 0 blocks.
		return Util.zeroIfNotValid(expandKey("blocks"));
	}

	/**
	 * Index is 1 based AND can be a dictionary reference. Returned as a 0 based index.
	 */
	public int getDataSourceStartRecord() {
		int val = Util.zeroIfNotValid(expandKey(CFG_KEY_DATA_SOURCE_RECORD));
		// Converts the 1-based setting to a 0-based index. For example, 5 gives 4, and both 1 and
		// a missing value give 0.
		return (val == 0) ? 0 : (val - 1);
	}

	/**
	 * Scaled extent of the first block.
	 * 
	 * @return Defaulted to 0.
	 */
	public int getFirstBlockExtent() {
		// A missing value scales to 0.
		return AppResource.getInstance().getScaledDimension(Util.zeroIfNotValid(expandKey("firstBlockExtent")));
	}

	public boolean disableRefreshOptimization() {
		return Util.getBool(expandKey("disableRefreshOptimization"));
	}

}

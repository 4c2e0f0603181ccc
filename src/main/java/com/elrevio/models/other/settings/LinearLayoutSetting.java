package com.elrevio.models.other.settings;

import android.text.TextUtils;
import android.view.ViewGroup;

import com.elrevio.AppResource;
import com.elrevio.util.Util;

import java.util.HashMap;
import java.util.Locale;

/**
 * One child of a linear layout (stack) block: the child's block id and its length along the stack.
 * The length comes from "dimension" (or "size"/"height"/"width"), read with "dimensionType" when
 * that is given (fixed, content, percent, weight), otherwise from the value's form:
 * "40" is 40 scaled dp, "25%" a percent of the stack, "2*" (or "2w") a weight, and "content"
 * (or "auto", "wrap", an empty value) the child's own size.
 */
public class LinearLayoutSetting extends Setting {

	public static enum DIMENSION_TYPE {FIXED, CONTENT, PERCENT, WEIGHT};

	public LinearLayoutSetting(HashMap<String, String> attributesMap) {
		super(attributesMap);
	}

	public String getBlock() {
		return Util.blankIfNull(expandKey("block"));
	}

	private String getDimensionString() {
		String[] keys = {"dimension", "size", "height", "width"};
		for (String key : keys) {
			String value = expandKey(key);
			if (!TextUtils.isEmpty(value)) {
				return value.trim();
			}
		}
		return "";
	}

	public DIMENSION_TYPE getDimensionType() {
		String type = Util.blankIfNull(expandKey("dimensionType")).trim().toLowerCase(Locale.US);
		if (type.length() > 0) {
			if (type.startsWith("fix") || type.equals("pixels") || type.equals("points")) {
				return DIMENSION_TYPE.FIXED;
			} else if (type.startsWith("percent") || type.equals("%")) {
				return DIMENSION_TYPE.PERCENT;
			} else if (type.startsWith("weight") || type.equals("fill")) {
				return DIMENSION_TYPE.WEIGHT;
			} else if (type.startsWith("content") || type.startsWith("wrap") || type.equals("auto")) {
				return DIMENSION_TYPE.CONTENT;
			}
		}
		String value = getDimensionString().toLowerCase(Locale.US);
		if (value.length() == 0 || value.startsWith("content") || value.startsWith("wrap") || value.equals("auto")) {
			return DIMENSION_TYPE.CONTENT;
		} else if (value.endsWith("%")) {
			return DIMENSION_TYPE.PERCENT;
		} else if (value.endsWith("*") || value.endsWith("w")) {
			return DIMENSION_TYPE.WEIGHT;
		}
		return DIMENSION_TYPE.FIXED;
	}

	/**
	 * Scaled pixels for a fixed child, the percent for a percent child, the weight for a weighted
	 * child, and WRAP_CONTENT for a content child.
	 */
	public int getDimension() {
		DIMENSION_TYPE type = getDimensionType();
		if (type == DIMENSION_TYPE.CONTENT) {
			return ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		String value = getDimensionString().replaceAll("[^0-9.\\-]", "");
		int number = (int) Util.zeroFloatIfNotValid(value);
		switch (type) {
			case FIXED:
				return AppResource.getInstance().getScaledDimension(number);
			case WEIGHT:
				// A weight of 0 still takes a share.
				return number > 0 ? number : 1;
			default:
				return number;
		}
	}
}

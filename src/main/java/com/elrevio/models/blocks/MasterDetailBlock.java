package com.elrevio.models.blocks;

import com.elrevio.util.Util;

/**
 * Two blocks side by side: a master block (a list or menu, which can be shown and hidden) and a
 * detail block taking the rest of the width.
 */
public class MasterDetailBlock extends Block {

	@Override
	public String getType() {
		return "masterDetail";
	}

	@Override
	public Class getSettingClass() {
		return null;
	}

	public String getMasterBlock() {
		return Util.blankIfNull(expandKey("masterBlock"));
	}

	public String getDetailBlock() {
		return Util.blankIfNull(expandKey("detailBlock"));
	}

	/**
	 * Width of the master pane: "masterWidth" in scaled pixels or a percent of the app width;
	 * a third of the app width when not given.
	 */
	public int getMasterWidth() {
		int width = Util.getWidth(expandKey("masterWidth"));
		if (width <= 0) {
			width = com.elrevio.AppResource.getWidth() / 3;
		}
		return width;
	}

	/**
	 * Whether the master pane shows at first; true unless "masterHidden" is true or
	 * "masterVisible" is false.
	 */
	public boolean isMasterInitiallyVisible() {
		if (Util.getBool(expandKey("masterHidden"))) {
			return false;
		}
		String visible = expandKey("masterVisible");
		return visible == null || visible.trim().length() == 0 || Util.getBool(visible);
	}

	/**
	 * The master pane is on the right when "masterPosition" is "right".
	 */
	public boolean isMasterOnRight() {
		return "right".equalsIgnoreCase(Util.blankIfNull(expandKey("masterPosition")).trim());
	}

	/**
	 * Whether showing and hiding the master pane slides; true unless "animated" is false.
	 */
	public boolean isAnimated() {
		String animated = expandKey("animated");
		return animated == null || animated.trim().length() == 0 || Util.getBool(animated);
	}
}

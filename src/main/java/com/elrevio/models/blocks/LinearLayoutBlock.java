package com.elrevio.models.blocks;

import com.elrevio.models.other.settings.LinearLayoutSetting;

/**
 * A block laying out other blocks in a row or column; each child is a LinearLayoutSetting naming
 * the child block and its length along the layout.
 */
public class LinearLayoutBlock extends Block {

	@Override
	public Class getSettingClass() {
		return LinearLayoutSetting.class;
	}
}

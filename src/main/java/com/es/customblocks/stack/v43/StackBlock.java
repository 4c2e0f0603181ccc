/*
 * Reads a stack block's attributes: whether it scrolls, and its orientation, where any direction
 * other than "horizontal" (case ignored), including a missing one, gives vertical.
 */
package com.es.customblocks.stack.v43;

import android.widget.LinearLayout;

import com.elrevio.models.blocks.LinearLayoutBlock;
import com.elrevio.util.Util;

public class StackBlock extends LinearLayoutBlock {


    @Override
	public String getType() {
        return "stackV4.3";
    }


	/**
	 * Indicate whether this stack is scrollable
	 * @return true if scrollable
	 */
	public boolean isScrollable() {
		return Util.getBool(mAttributesMap.get("scrollable"));
	}

	public int getDirection() {
		String direction = Util.blankIfNull(mAttributesMap.get("direction"));
		if (direction.equalsIgnoreCase("horizontal")) {
			return LinearLayout.HORIZONTAL;
		} else {
			return LinearLayout.VERTICAL;
		}
	}
}

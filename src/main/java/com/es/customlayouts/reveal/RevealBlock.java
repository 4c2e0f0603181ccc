/*
 * Describes a reveal layout whose settings are read by key from the block data through expandKey
 * and normalized by Util helpers. Block IDs come back blank rather than null. Numeric values
 * become ints, and the start position is scaled for the screen.
 */
package com.es.customlayouts.reveal;

import com.elrevio.AppResource;
import com.elrevio.models.blocks.Block;
import com.elrevio.util.Util;

public class RevealBlock extends Block {

	@Override
	public String getType() {
		return "revealLayout";
	}

	@Override
	public Class getSettingClass() {
		// No settings class is supplied for this block type.
		return null;
	}
	
	public enum AnimationType {PUSH, REVEAL};

	public String getTopBlock() { 
		return Util.blankIfNull(this.expandKey("topBlock")); 
	}
	public int getTopBlockToggleOffset() { 
		return Util.getWidth(this.expandKey("topBlockToggleOffset")); 
	}
	
	/**
	 * An invalid starting position becomes 0 before scaling, so the top block then starts at the
	 * left edge.
	 */
	public int getTopBlockStartXPosition() { 
		return AppResource.getInstance().getScaledDimension(Util.zeroIfNotValid(this.expandKey("topBlockStartingXPosition"))); 
	}
	
	public int getTopBlockWidth() { 
		return Util.getWidth(this.expandKey("topBlockWidth")); 
	}
	
	public String getBottomBlock() { 
		return Util.blankIfNull(this.expandKey("bottomBlock")); 
	}		
}

package com.elrevio.models.other;

import com.elrevio.models.blocks.Block;

import java.util.ArrayList;

/**
 * One anchored part of a view ("top", "middle", "bottom"), holding its blocks in app.xml order.
 */
public class Segment {

	public static final String ANCHOR_TOP = "top";
	public static final String ANCHOR_BOTTOM = "bottom";

	private String anchor;
	private ArrayList<Block> blocks = new ArrayList<Block>();

	public String getAnchor() {
		return anchor;
	}

	public void setAnchor(String anchor) {
		this.anchor = anchor;
	}

	/**
	 * A null block (an id the app does not define) is ignored.
	 */
	public void addBlock(Block block) {
		if (block != null) {
			blocks.add(block);
		}
	}

	public ArrayList<Block> getBlocks() {
		return blocks;
	}

	public String getDescription() {
		String desc = "\n  SEGMENT anchor=\"" + anchor + "\"";
		for (Block block : blocks) {
			desc += "\n    block id=\"" + block.getBlockID() + "\"";
		}
		return desc;
	}
}

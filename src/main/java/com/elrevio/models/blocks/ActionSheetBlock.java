package com.elrevio.models.blocks;

import com.elrevio.util.Util;

/**
 * A list of choices shown on demand (action_sheet action). Each setting is one choice: its title
 * ("name"/"title") and the "tap" event run when it is chosen.
 */
public class ActionSheetBlock extends Block {

	@Override
	public String getType() {
		return "actionSheet";
	}

	public String getTitle() {
		return Util.blankIfNull(expandKey("title"));
	}

	/**
	 * Title of the cancel choice; "Cancel" when not given, none when "showCancel" is false.
	 */
	public String getCancelTitle() {
		String show = expandKey("showCancel");
		if (show != null && show.trim().length() > 0 && !Util.getBool(show)) {
			return null;
		}
		String title = Util.blankIfNull(expandKey("cancelTitle"));
		return title.length() > 0 ? title : "Cancel";
	}
}

package com.elrevio.models.blocks;

import com.elrevio.util.Util;

/**
 * An alert dialog shown on demand (action_sheet action): title, message and up to three buttons,
 * one per setting (its title from "name"/"title", its "tap" event run when pressed). The
 * dialog's own "dismiss" event runs when it is closed without a button.
 */
public class DialogBlock extends Block {

	@Override
	public String getType() {
		return "dialog";
	}

	public String getTitle() {
		return Util.blankIfNull(expandKey("title"));
	}

	public String getMessage() {
		String message = expandKey("message");
		if (message == null) {
			message = expandKey("text");
		}
		return Util.blankIfNull(message);
	}

	public boolean isCancelable() {
		String cancelable = expandKey("cancelable");
		return cancelable == null || cancelable.trim().length() == 0 || Util.getBool(cancelable);
	}
}

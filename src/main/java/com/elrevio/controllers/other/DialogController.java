/*
 * Builds an alert from a dialog block's title, message and first three settings, one button each,
 * and shows it on the activity. A pressed button closes the dialog and runs its setting's "tap"
 * event. Cancelling the dialog, possible only when the block is cancelable, raises the block's
 * "dismiss" event instead.
 */
package com.elrevio.controllers.other;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.elrevio.models.blocks.DialogBlock;
import com.elrevio.models.other.settings.Setting;

import java.util.ArrayList;

/**
 * Shows a DialogBlock as an alert: its settings are the buttons (first positive, second negative,
 * third neutral), each running its "tap" event when pressed. Closing the dialog without a button
 * raises the block's "dismiss" event.
 */
public class DialogController {

	private static final String TAP = "tap";

	private final DialogBlock mBlock;

	public DialogController(DialogBlock block) {
		mBlock = block;
	}

	public void showDialog(final Activity context) {
		if (context == null || context.isFinishing()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		String title = mBlock.getTitle();
		if (title.length() > 0) {
			builder.setTitle(title);
		}
		String message = mBlock.getMessage();
		if (message.length() > 0) {
			builder.setMessage(message);
		}
		ArrayList<Setting> buttons = mBlock.getSettings();
		// AlertDialog has three button slots, so settings past the third are ignored.
		for (int i = 0; i < buttons.size() && i < 3; i++) {
			final Setting setting = buttons.get(i);
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					setting.handleEvent(context, TAP, null);
				}
			};
			String buttonTitle = setting.getTitle();
			if (i == 0) {
				builder.setPositiveButton(buttonTitle, listener);
			} else if (i == 1) {
				builder.setNegativeButton(buttonTitle, listener);
			} else {
				builder.setNeutralButton(buttonTitle, listener);
			}
		}
		// With no settings an OK button that only closes is added, so the dialog can still be
		// closed.
		if (buttons.isEmpty()) {
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}
		builder.setCancelable(mBlock.isCancelable());
		// onCancel runs for back or an outside touch, not for dismiss() in the button listeners,
		// so pressing a button never raises "dismiss".
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				mBlock.handleEvent(context, "dismiss", null);
			}
		});
		builder.create().show();
	}
}

/*
 * Lists an action sheet block's settings by title, in settings order, so a list position is also
 * the settings index that choose uses. choose checks the index and runs that setting's "tap"
 * event. showActionSheet shows the list in a dialog, and showActionSheetAnchor shows it in a popup
 * menu on a view, falling back to the dialog when there is no anchor or no usable activity.
 */
package com.elrevio.controllers.other;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.elrevio.managers.LogMgr;
import com.elrevio.models.blocks.ActionSheetBlock;
import com.elrevio.models.other.settings.Setting;

import java.util.ArrayList;

/**
 * Shows an ActionSheetBlock's choices, as a dialog list or as a menu anchored to the tapped view,
 * and runs the chosen setting's "tap" event.
 */
public class ActionSheetController {

	private static final String TAG = ActionSheetController.class.getSimpleName();
	private static final String TAP = "tap";

	private final ActionSheetBlock mBlock;

	public ActionSheetController(ActionSheetBlock block) {
		mBlock = block;
	}

	private ArrayList<Setting> getChoices() {
		return mBlock.getSettings();
	}

	private CharSequence[] getChoiceTitles() {
		ArrayList<Setting> choices = getChoices();
		CharSequence[] titles = new CharSequence[choices.size()];
		for (int i = 0; i < choices.size(); i++) {
			titles[i] = choices.get(i).getTitle();
		}
		return titles;
	}

	/**
	 * Runs the choice's "tap" event.
	 */
	protected boolean choose(Activity context, int index, View view) {
		ArrayList<Setting> choices = getChoices();
		// An out-of-range index runs nothing and returns false.
		if (index < 0 || index >= choices.size()) {
			return false;
		}
		LogMgr.debug(TAG, String.format("Action sheet %s: choice %d", mBlock.getBlockID(), index));
		return choices.get(index).handleEvent(context, TAP, view);
	}

	/**
	 * A dialog listing the choices (with a cancel button unless the block turns it off).
	 */
	public void showActionSheet(final Activity context) {
		// Nothing is shown for a missing or finishing activity.
		if (context == null || context.isFinishing()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		String title = mBlock.getTitle();
		// An empty title leaves the dialog without a title line.
		if (title.length() > 0) {
			builder.setTitle(title);
		}
		builder.setItems(getChoiceTitles(), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Dialog choices have no view, so null is passed on.
				choose(context, which, null);
			}
		});
		String cancel = mBlock.getCancelTitle();
		// With a null cancel title there is no cancel button, but setCancelable(true) still lets
		// back or an outside touch close the list.
		if (cancel != null) {
			builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}
		builder.setCancelable(true);
		builder.create().show();
	}

	/**
	 * A menu of the choices dropping down from the anchor view.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void showActionSheetAnchor(final Activity context, final View anchor) {
		// When the context is missing or finishing, showActionSheet hits its own check and shows
		// nothing.
		if (anchor == null || context == null || context.isFinishing()) {
			showActionSheet(context);
			return;
		}
		PopupMenu popup = new PopupMenu(context, anchor);
		Menu menu = popup.getMenu();
		CharSequence[] titles = getChoiceTitles();
		for (int i = 0; i < titles.length; i++) {
			// Item id and order are both the choice index, so getItemId below maps straight back
			// to the index choose expects.
			menu.add(Menu.NONE, i, i, titles[i]);
		}
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				choose(context, item.getItemId(), anchor);
				// The click counts as handled whatever choose returns.
				return true;
			}
		});
		popup.show();
	}
}

/*
 * Turns the 1-based tab attribute into a 0-based index stored under _tabsSelectedIndex; for
 * example tab 3 stores 2, while 0 or below stores nothing, and exec always returns true.
 */
package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.managers.DictMgr;
import com.elrevio.util.Util;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class SelectTabAction extends ESAction {

	private static final String TAB_SELECT = "tab_select";

	public String getType() {
		return TAB_SELECT;
	}

	public boolean exec(Activity context, View view) {
		int selectedTab;
		try {
			selectedTab = Integer.parseInt(getTab()) - 1;
		} catch (NumberFormatException e) {
			// Missing or non-numeric tab leaves the selection unchanged
			selectedTab = -1;
		}
		if (selectedTab >= 0) {
			DictMgr.getInstance().setDictValue("_tabsSelectedIndex", String.valueOf(selectedTab));
		}
		return true;
	}

	private String getTab() {
		// Trimming lets padded values such as " 2 " parse.
		return Util.blankIfNull(expandKey("tab")).trim();
	}
}

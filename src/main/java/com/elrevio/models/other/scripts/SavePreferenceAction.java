/*
 * Saves the preference named by the expanded key attribute through DictMgr, passing a missing key
 * on as an empty string; exec always returns true.
 */
package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.managers.DictMgr;
import com.elrevio.util.Util;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class SavePreferenceAction extends ESAction {

	private static final String PREF_SAVE = "pref_save";

	public String getType() {
		return PREF_SAVE;
	}

	public boolean exec(Activity context, View view) {
		DictMgr.getInstance().savePreferenceForKey(getKey());
		return true;
	}
	
	private String getKey() {
		return Util.blankIfNull(expandKey("key"));
	}
}

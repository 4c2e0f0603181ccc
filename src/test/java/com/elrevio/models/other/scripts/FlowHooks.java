package com.elrevio.models.other.scripts;

import android.app.Activity;

import com.elrevio.AppViewControllerActivity;
import com.elrevio.managers.DictMgr;

/** An app's own hooks, called by the pre_hook and post_hook actions of the flow test app. */
public class FlowHooks {

	public void remember(Activity activity, String value) {
		DictMgr.getInstance().setDictValue("hook", value);
	}

	public void viewShown(Activity activity) {
		DictMgr.getInstance().setDictValue("post", ((AppViewControllerActivity) activity).getViewId());
	}
}

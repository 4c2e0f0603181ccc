/*
 * Script action of type "push_unsubscribe" that asks PushNotificationManager to unsubscribe
 * according to the app's push type.
 */
package com.elrevio.other.c2dm;

import android.app.Activity;
import android.view.View;

import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.models.other.scripts.ESAction;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class PushUnsubscribeScript extends ESAction {

	private static final String PUSH_UNSUBSCRIBE = "push_unsubscribe";

	@Override
	public String getType() {
		return PUSH_UNSUBSCRIBE;
	}

	@Override
	public boolean exec(Activity context, View view) {
		PushNotificationManager.unsubscribeToPush(context);
		// Returns true even when the push type leads to no unsubscription.
		return true;
	}
}

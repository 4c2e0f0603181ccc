/*
 * Script action of type "push_subscribe" that asks PushNotificationManager to subscribe according
 * to the app's push type.
 */
package com.elrevio.other.c2dm;

import android.app.Activity;
import android.view.View;

import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.models.other.scripts.ESAction;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class PushSubscribeScript extends ESAction {

	private static final String PUSH_SUBSCRIBE = "push_subscribe";

	@Override
	public String getType() {
		return PUSH_SUBSCRIBE;
	}

	@Override
	public boolean exec(Activity context, View view) {
		PushNotificationManager.subscribeToPush(context);
		// Returns true even when the push type leads to no subscription.
		return true;
	}
}

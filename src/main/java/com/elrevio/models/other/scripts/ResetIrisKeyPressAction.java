/*
 * Clears the dictionary value irisKeyCaptureVar held by DictMgr, but only when AIManager reports
 * an AI device; on other devices the action does nothing. It reports success either way.
 */
package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.managers.DictMgr;
import com.elrevio.thirdparty.ai.AIManager;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class ResetIrisKeyPressAction extends ESAction {

    private static final String KEYPAD_RESET = "key_reset";

    @Override
    public String getType() {
        return KEYPAD_RESET;
    }

    @Override
    public boolean exec(Activity context, View v) {
        if (AIManager.isAiDevice()) {
            DictMgr.getInstance().removeDictValueForKey("irisKeyCaptureVar");
        }
        return true;
    }
}

/*
 * Deletes the stored preference named by the key attribute through the shared DictMgr instance and
 * always reports success.
 */
package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.managers.DictMgr;
import com.elrevio.util.Util;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class RemovePreferenceAction extends ESAction {

    private static final String PREF_CLEAR = "pref_clear";

    @Override
    public String getType() {
        return PREF_CLEAR;
    }

    @Override
    public boolean exec(Activity context, View v) {
        DictMgr.getInstance().removePreferenceForKey(getKey());
        return true;
    }

    private String getKey() {
        // A missing key attribute becomes an empty string, so removePreferenceForKey gets ""
        // rather than null.
        return Util.blankIfNull(expandKey("key"));
    }
}

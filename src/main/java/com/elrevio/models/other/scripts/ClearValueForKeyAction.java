/*
 * Registers the "dict_clear" action, which removes one entry from the shared DictMgr dictionary,
 * using the expanded "key" attribute as the entry name.
 */
package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.managers.DictMgr;
import com.elrevio.util.Util;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class ClearValueForKeyAction extends ESAction {

    private static final String DICT_CLEAR = "dict_clear";

    /**
     * Get name of implementation
     *
     * @return Name of implementation
     */
    @Override
    public String getType() {
        return DICT_CLEAR;
    }

    /**
     * An absent attribute gives an empty string, so removeDictValueForKey never receives null.
     */
    private String getKey() {
        return Util.blankIfNull(expandKey("key"));
    }

    @Override
    public boolean exec(Activity context, View view) {
        // Remove entry from dictionary
        DictMgr.getInstance().removeDictValueForKey(getKey());
        // The outcome of the removal is not checked, so the action reports success either way.
        return true;
    }
}

/*
 * Registers the same reflective hook as HookScript under action type pre_hook.
 */
package com.elrevio.models.other.scripts;

import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class PreHookScript extends HookScript {

    @Override
    public String getType() {
        return "pre_hook";
    }

}

/*
 * Registers the reflective hook from HookScript under action type post_hook; all lookup and
 * invocation is inherited.
 */
package com.elrevio.models.other.scripts;

import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class PostHookScript extends HookScript {

    private static final String HOOK_POST = "post_hook";

    @Override
    public String getType() {
        return HOOK_POST;
    }

}

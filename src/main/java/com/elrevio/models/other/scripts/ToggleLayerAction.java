/*
 * Asks the current AppViewControllerActivity to toggle the layer named by the "view" attribute and
 * returns true.
 */
package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.elrevio.AppViewControllerActivity;
import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;

@ESRegisterComponent( componentType = ESModuleElementType.ACTION )
public class ToggleLayerAction extends ESAction
{
    private static final String LAYER_TOGGLE = "layer_toggle";

    @Override
    public String getType()
    {
        return ToggleLayerAction.LAYER_TOGGLE;
    }

    @Override
    public boolean exec(Activity context, View view)
    {
        ((AppViewControllerActivity)context).toggleLayer( getViewId() );
        return true;
    }

    private String getViewId()
    {
        // The view id is passed on as expandKey returns it, without blank substitution.
        return expandKey( "view" );
    }
}

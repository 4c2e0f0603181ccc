/*
 * Publishes a property change to the activity as a key of the form object_type/prop_name, carrying
 * the expanded value. Outside an AppViewControllerActivity nothing happens, but exec still returns
 * true.
 */
package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.elrevio.AppViewControllerActivity;
import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.util.Util;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class SetPropertyAction extends ESAction {
    private static final String SET_PROPERTY = "prop_set";

    @Override
    public String getType() {
        return SET_PROPERTY;
    }

    @Override
    public boolean exec(final Activity context, View view) {
        // For example, object_type 'button' and prop_name 'color' give the key 'button/color';
        // when both attributes are missing they become blank and the key is just '/'.
        if (context instanceof AppViewControllerActivity) {
            ((AppViewControllerActivity)context).notifyKeyChanged(String.format("%s/%s", getObjectType(), getPropName()), getPropValue());
        }
        return true;
    }

    private String getObjectType() {
        return Util.blankIfNull(expandKey("object_type"));
    }

    private String getPropName() {
        return Util.blankIfNull(expandKey("prop_name"));
    }

    private String getPropValue() {
        return Util.blankIfNull(expandKey("value"));
    }

}

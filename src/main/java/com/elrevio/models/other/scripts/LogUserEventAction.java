/*
 * Records a user object type and value with TrackingMgr and always returns true. Both are read
 * from configuration and are blank when unset.
 */
package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.managers.TrackingMgr;
import com.elrevio.util.Util;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class LogUserEventAction extends ESAction {

    private static final String EVENT_LOG = "event_log";

    @Override
    public String getType() {
        return EVENT_LOG;
    }

    @Override
    public boolean exec(Activity context, View v) {
        TrackingMgr.getInstance().logUserObjectType(getObjectType(), getObjectValue());
        return true;
    }

    private String getObjectType() {
        // The type and value keys map, in that order, to the two logUserObjectType arguments.
        return Util.blankIfNull(expandKey("type"));
    }

    private String getObjectValue() {
        return Util.blankIfNull(expandKey("value"));
    }
}

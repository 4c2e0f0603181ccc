/*
 * Action of type loc_add that saves a new ESLocation built from the name, latitude and longitude
 * keys. Each value is trimmed and passed on as text, and the coordinates are neither parsed nor
 * checked here before saving.
 */
package com.elrevio.models.other.scripts;

import android.content.Context;
import android.view.View;

import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.models.other.ESLocation;
import com.elrevio.util.Util;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class AddLocationAction extends ESAction {
	private static final String LOC_ADD = "loc_add";
	
	@Override
	public String getType() {
		return LOC_ADD;
	}
	
	@Override
	public boolean exec(Context context, View v) {
		ESLocation esLocation = new ESLocation(getName(), getLatitude(), getLongitude());	
		esLocation.save();
		return true;
	}

    private String getName() {
        return Util.blankIfNull(expandKey("name")).trim();
    }

    private String getLatitude() {
        return Util.blankIfNull(expandKey("latitude")).trim();
    }

    private String getLongitude() {
        return Util.blankIfNull(expandKey("longitude")).trim();
    }
	
}

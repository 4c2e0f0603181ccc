/*
 * Registers the "call" action, which opens the phone dialer filled in with the expanded "number"
 * attribute; because it uses ACTION_DIAL, the user still has to place the call.
 */
package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.util.Util;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class CallNumberAction extends ESAction {

    private static final String CALL = "call";

    @Override
    public String getType() {
        return CALL;
    }

    @Override
    public boolean exec(Activity context, View view) {
        // Build intent
        Intent sendIntent = new Intent(
                Intent.ACTION_DIAL,
                Uri.parse("tel:" + getNumber()));

        // Send intent
        context.startActivity(sendIntent);

        return true;
    }

    /**
     * A missing attribute becomes an empty string, so the URI is "tel:" with no number rather than
     * "tel:null".
     */
    private String getNumber() {
        return Util.blankIfNull(expandKey("number"));
    }
}

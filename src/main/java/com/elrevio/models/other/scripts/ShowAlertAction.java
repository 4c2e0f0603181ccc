/*
 * Shows a light-themed message box with the "prompt" attribute as its text and a single OK button,
 * then returns true.
 */
package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.util.Util;

import java.util.Random;

@ESRegisterComponent( componentType = ESModuleElementType.ACTION )
public class ShowAlertAction extends ESAction
{
    private static final String ALERT = "alert";

    @Override
    public String getType()
    {
        return ShowAlertAction.ALERT;
    }

    @Override
    public boolean exec(Activity context, View view)
    {
        boolean successful = true;

        @SuppressWarnings("deprecation")
        int alertTheme = AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
        AlertDialog.Builder builder = new AlertDialog.Builder(context, alertTheme)
                .setMessage(getPrompt())
                .setPositiveButton("OK", null);
        AlertDialog box = builder.create();
        // The dialog goes through ESAction.showDialog with a fresh random int as its id, so two
        // alerts shown in a row are unlikely to share one.
        showDialog(context, new Random().nextInt(), box);
        return successful;
    }

    private String getPrompt()
    {
        return Util.blankIfNull(expandKey("prompt"));
    }
}

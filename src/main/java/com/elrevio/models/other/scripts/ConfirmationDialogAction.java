package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.elrevio.AppResource;
import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.managers.LogMgr;
import com.elrevio.models.other.EventHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class ConfirmationDialogAction extends ESAction {

    /*
     * Action name that is associated with the YAML definition
     */
    private static final String CONFIRMATION_DIALOG_ACTION = "confirmation_dialog";

    /*
     * Keys associated with the YAML configuration values
     */
    private static final String TITLE_KEY = "title";
    private static final String BODY_KEY = "body";
    private static final String POSITIVE_BUTTON_TITLE_KEY = "successTitle";
    private static final String POSITIVE_SCRIPT_NAME_KEY = "successScript";
    private static final String NEGATIVE_BUTTON_TITLE_KEY = "cancelTitle";
    private static final String NEGATIVE_SCRIPT_NAME_KEY = "cancelScript";

    /*
     * Logging values
     */
    private static final String TAG = ConfirmationDialogAction.class.getSimpleName();

    /**
     * Golden list of valid attribute keys
     */
    private static final Set<String> EXPECTED_ATTRIBUTE_KEYS;

    static {
        // The action's own name is listed so an attribute with that name is forwarded too. The
        // "action" key is skipped separately in getDialogConfigurationBundle.
        String[] keys = {CONFIRMATION_DIALOG_ACTION, TITLE_KEY, BODY_KEY,
                POSITIVE_BUTTON_TITLE_KEY, POSITIVE_SCRIPT_NAME_KEY,
                NEGATIVE_BUTTON_TITLE_KEY, NEGATIVE_SCRIPT_NAME_KEY
        };

        EXPECTED_ATTRIBUTE_KEYS = new TreeSet<>();
        Collections.addAll(EXPECTED_ATTRIBUTE_KEYS, keys);
    }

    @Override
    public String getType() {
        return CONFIRMATION_DIALOG_ACTION;
    }

    @Override
    public boolean exec(final Activity activity, View inView) {
        // Returns false only when there is no fragment manager to show the dialog.
        boolean result = true;

        printLogInfo();

        final ModalDialogFragment dialogFragment = new ModalDialogFragment();
        // Null unless the activity is an AppCompatActivity. That case takes the failure branch
        // below.
        FragmentManager fragmentMgr = getFragmentMgr(activity);
        // Settings travel in the arguments bundle, so the fragment can rebuild the dialog if the
        // framework recreates it.
        Bundle dialogConfigurationBundle = getDialogConfigurationBundle();

        // Include the various text strings from action's configuration
        dialogFragment.setArguments(dialogConfigurationBundle);

        if(fragmentMgr == null) {
            String errMsg = "Failed to render Confirmation Dialog.  Make sure the first view has loaded before using a confirmation dialog.";
            // Ad hoc builds also show a toast and log a warning. Other builds log an error only.
            if (AppResource.getInstance().isAdHocBuild())
            {
                Toast.makeText(activity, "Confirmation dialog failure.  Make sure your app's first view has loaded before adding a dialog.", Toast.LENGTH_LONG).show();
                LogMgr.warn(TAG + ".exec(...)", errMsg);
            }
            else {
                LogMgr.error(TAG + ".exec(...)", errMsg);
            }
            result = false;
        } else {
            // The expanded title doubles as the fragment tag.
            dialogFragment.show(fragmentMgr, dialogConfigurationBundle.getString(TITLE_KEY));
        }
        return result;
    }



    /**
     * Uses the input script name to find the corresponding ESScript object.
     *
     * Prepends 'custom' and first letter of script name capitalized
     *
     * @param scriptName The script named used in the YAML configuration file.
     * @return Script the script associated with the input name.
     */
    private static List<Script> getScripts(String scriptName) {
        // Empty or null names yield an empty list, and the click handlers then run nothing.
        if(!TextUtils.isEmpty(scriptName)) {
            // Create the intended ESScript name ("customScriptName")
            String customScript = scriptName;
            // Builds "custom" plus the name with its first letter upper-cased and the rest
            // lower-cased. For example, "saveItem" becomes "customSaveitem", so camel case inside
            // the name is lost.
            scriptName = "custom" + customScript.substring(0, 1).toUpperCase() + customScript.substring(1, customScript.length()).toLowerCase();
            // Lookup failures are logged and fall through to an empty list rather than propagating
            // into the click handler.
            try {
                return ESEventScripts.getEventScript(scriptName);
            } catch (Exception ex) {
                 LogMgr.error(TAG, "CUSTOM SCRIPT ERROR: " + ex.getLocalizedMessage());
            }
        }
        return new ArrayList<Script>();
    }



    /**
     * Creates and returns a Bundle object that holds all of the dialog's configuration values.
     *
     * @return  Bundle - initialized with the dialog's configuration values.
     */
    private Bundle getDialogConfigurationBundle() {
        Bundle configurationBundle = new Bundle();

        // Only expected keys are copied, with their values template-expanded. Unknown keys are
        // logged and dropped.
        for(String key : attributesMap.keySet()) {

            if(key.equals("action")) continue;

            if(EXPECTED_ATTRIBUTE_KEYS.contains(key))
                configurationBundle.putString(key, expandKey(key));
            else
                LogMgr.info(TAG + ".exec(...)", "Found an unexpected key in action's configuration values: [" + key + " = " + attributesMap.get(key) + "]");
        }
        return configurationBundle;
    }



    /**
     * Extract the fragment manager from the supplied activity
     *
     * @param activity Activity to take the fragment manager from
     * @return FragmentManager associated with the supplied activity or null if activity is low level
     */
    private FragmentManager getFragmentMgr(Activity activity) {
        FragmentManager retValFM = null;

        // Any exception here is logged at verbose level and treated like a non-AppCompat activity,
        // returning null.
        try {
            if (activity instanceof AppCompatActivity)
                retValFM = ((AppCompatActivity) activity).getSupportFragmentManager();
        } catch (Exception fe) {
            LogMgr.verbose(TAG + ".getFragmentMgr", "Failed to retrieve FragmentManager from Activity");
        }

        return retValFM;
    }



    /**
     * Constructs and issues Log statement that displays significant dialog attributes.
     */
    private void printLogInfo() {
        // Logs raw attribute values, before template expansion.
        LogMgr.info(TAG + ".exec(...)", "Rendering modal dialog with these parameters: [Title: " + attributesMap.get(TITLE_KEY) +
                ", Body text: " + attributesMap.get(BODY_KEY) +
                ", Positive button label: " + attributesMap.get(POSITIVE_BUTTON_TITLE_KEY) +
                ", Positive button script: " + attributesMap.get(POSITIVE_SCRIPT_NAME_KEY) +
                ", Negative button label: " + attributesMap.get(NEGATIVE_BUTTON_TITLE_KEY) +
                ", Negative button script: " + attributesMap.get(NEGATIVE_SCRIPT_NAME_KEY) + "]");
    }



    /**
     * Public and static so the framework can re-create the fragment without the enclosing action.
     * State comes only from getArguments.
     */
    public static class ModalDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            final Bundle arguments = getArguments();

            // Keys absent from the bundle give null text and labels.
            builder.setMessage(arguments.getString(BODY_KEY));
            builder.setTitle(arguments.getString(TITLE_KEY));

            builder.setPositiveButton(arguments.getString(POSITIVE_BUTTON_TITLE_KEY), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    LogMgr.verbose("ModalDialogFragment.set+.onClick", "USER HAS CHOSEN POSITIVE!!");

                    // Grab the scripts associated with the successScript configuration value
                    List<Script> scriptList = getScripts(arguments.getString(POSITIVE_SCRIPT_NAME_KEY));

                    // If we got a valid set of scripts to execute, do it.
                    if(scriptList.size() > 0) EventHandler.runScripts(ModalDialogFragment.this.getActivity(), scriptList, null);
                }
            });

            builder.setNegativeButton(arguments.getString(NEGATIVE_BUTTON_TITLE_KEY), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    LogMgr.verbose("ModalDialogFragment.set-.onClick", "USER HAS CHOSEN NEGATIVE!!");
                    List<Script> scriptList = getScripts(arguments.getString(NEGATIVE_SCRIPT_NAME_KEY));

                    if(scriptList.size() > 0) EventHandler.runScripts(ModalDialogFragment.this.getActivity(), scriptList, null);
                }
            });

            Dialog dialog = builder.create();
            // Outside touches and cancel are turned off so the dialog is meant to close through
            // one of its two buttons.
            dialog.setCanceledOnTouchOutside(false);
            // Set on the fragment, which applies it to the dialog and would reset the dialog's own.
            setCancelable(false);

            // Create the AlertDialog object and return it
            return dialog;
        }
    }
}

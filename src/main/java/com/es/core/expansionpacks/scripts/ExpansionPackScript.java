/*
 * Registers an action of type "download_expansion_pack". When the action runs, it first checks
 * whether the expansion-pack plugin is installed. If the plugin is installed, it asks for
 * external-storage write permission and then hands a download request to ExpansionPackWrapper. If
 * the plugin is missing, the action only logs an error, plus an alert dialog on ad-hoc builds. The
 * ExpansionPackRequest is built inside the permission callback, so the URL, filter value and three
 * data keys are read from this action's attributes when permission is granted, not when exec runs.
 * Its TimerTask slot is never filled by this class and stays null until setTimerTask is called.
 */
package com.es.core.expansionpacks.scripts;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Toast;

import com.elrevio.AppResource;
import com.elrevio.AppViewControllerActivity;
import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.managers.LogMgr;
import com.elrevio.models.other.scripts.ESAction;
import com.elrevio.permissions.ESPermissionRequest;
import com.elrevio.permissions.ESPermissionsHelper;
import com.elrevio.util.Template;
import com.elrevio.util.Util;
import com.es.core.expansionpacks.ExpansionPackWrapper;

import java.net.URLEncoder;
import java.util.TimerTask;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class ExpansionPackScript extends ESAction
{
    private static final String TAG = ExpansionPackScript.class.getSimpleName();

    private static final String DOWNLOAD_EXPANSION_PACK = "download_expansion_pack";

    public String getType()
    {
        return DOWNLOAD_EXPANSION_PACK;
    }

    /**
     * Returns true on every path: plugin missing, dialog shown, or permission request dispatched.
     * The download itself only starts from the permission callback, and only if permission is
     * granted.
     */
    public boolean exec(final Activity inContext, View inView)
    {
        if (!ExpansionPackWrapper.getInstance().isExpansionPlugInInstalled()) {
            LogMgr.error(TAG, "PLUGIN MISSING: [Expansion Packs]");
            final boolean isAdHoc = AppResource.getInstance().isAdHocBuild();
            if (isAdHoc) {
                // --- show dialog about missing plugin
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(inContext)
                        .setTitle("PLUGIN MISSING FROM APP!!")
                        .setMessage("'Expansion Packs' PlugIn missing from app");
                // The cast on the next line requires the activity passed to exec to be an
                // AppViewControllerActivity; any other Activity throws ClassCastException here,
                // though only on ad-hoc builds, where this branch runs.
                AlertDialog alert = alertBuilder.create();
                ((AppViewControllerActivity)inContext).showDialog(234789, alert);
            }
        }
        else {
            downloadExpansionPackIfEnabled(inContext);
        }

        return true;
    }

    /**
     * Requests WRITE_EXTERNAL_STORAGE with request code 123; the callback starts the download only
     * when it sees that same code together with PERMISSION_GRANTED. Any other outcome, including a
     * different request code, counts as a denial: it is logged, and on ad-hoc builds a long toast
     * is shown on the activity given here.
     */
    private void downloadExpansionPackIfEnabled(final Activity inContextForToast)
    {
        ESPermissionRequest request = new ESPermissionRequest.ESPermissionRequestBuilder()
                                            .activity(inContextForToast)
                                            .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                            .requestCode(123)
                                            .rationaleMessage("This app requires access to external storage to download additional content.")
                                            .callback(new ESPermissionsHelper.ESPermissionHelperCallback()
                                            {
                                                public void onRequestPermissionsResult(int requestCode, final String permission, final int grantResult)
                                                {
                                                    // --- check if extra storage permission granted
                                                    if (requestCode == 123 && grantResult == PackageManager.PERMISSION_GRANTED) {
                                                        // ExpansionPackScript.this is needed because this
                                                        // runs inside the anonymous callback; the request
                                                        // copies its values at this moment.
                                                        ExpansionPackWrapper.getInstance().downloadExpansionPack(new ExpansionPackRequest(ExpansionPackScript.this));

                                                        LogMgr.info(TAG, "Permission for external storage was granted");
                                                    }
                                                    else {
                                                        if (AppResource.getInstance().isAdHocBuild()){
                                                            Toast.makeText(inContextForToast,
                                                                           "Expansion packs require external storage access.",
                                                                           Toast.LENGTH_LONG).show();
                                                        }
                                                        LogMgr.error(TAG, "permission for external storage was NOT granted");
                                                    }
                                                }
                                            })
                                            .build();
        ESPermissionsHelper.dispatchPermissionRequest(request);
    }

    private String getExpansionPackDownloadUrl()
    {
        // The app-wide base URL goes through Template.expand before the placeholder is replaced,
        // so template markup in it is resolved first and the filter value is inserted afterwards.
        String unfilteredUrl = Util.blankIfNull(Template.expand(AppResource.getInstance().getApp().getExpansionPackBaseUrl()));
        // Every "[filter_value]" placeholder in the expanded base URL is replaced by the
        // URL-encoded filter value. For example, "packs?f=[filter_value]" with filter "a b&c"
        // gives "packs?f=a+b%26c", and a missing filter an empty one. A null expanded base URL
        // yields an empty string.
        return unfilteredUrl.replace("[filter_value]", URLEncoder.encode(getFilterValue()));
    }

    /**
     * Unlike the three key getters below, which read attributes verbatim through getAttribute, the
     * filter value is passed through expandKey.
     */
    private String getFilterValue()
    {
        return Util.blankIfNull(expandKey("filterValue"));
    }

    private String getExpansionPackStatusKey()
    {
        return Util.blankIfNull(getAttribute("expansionPackStatusKey"));
    }

    private String getTotalSizeKey()
    {
        return Util.blankIfNull(getAttribute("expansionPackTotalSizeKey"));
    }

    private String getProgressKey()
    {
        return Util.blankIfNull(getAttribute("expansionPackProgressKey"));
    }

    /**
     * Value holder handed to ExpansionPackWrapper.downloadExpansionPack; its five strings are
     * fixed at construction and only the timer task can change afterwards.
     */
    public class ExpansionPackRequest
    {
        private String downloadUrl;
        private String filterValue;
        private String statusKey;
        private String progressKey;
        private String totalSizeKey;
        private TimerTask timerTask;

        /**
         * Copies each value once from the given script. Every script getter turns null into an
         * empty string, so none of the five strings here is null. Attribute changes made on the
         * script afterwards are not seen by an existing request.
         */
        public ExpansionPackRequest(ExpansionPackScript expansionPackScript)
        {
            this.downloadUrl = expansionPackScript.getExpansionPackDownloadUrl();
            this.filterValue = expansionPackScript.getFilterValue();
            this.statusKey   = expansionPackScript.getExpansionPackStatusKey();
            this.totalSizeKey = expansionPackScript.getTotalSizeKey();
            this.progressKey = expansionPackScript.getProgressKey();
        }

        public String getFilterValue()
        {
            return filterValue;
        }

        public String getDownloadUrl()
        {
            return downloadUrl;
        }

        public String getStatusKey()
        {
            return statusKey;
        }

        public String getTotalSizeKey()
        {
            return totalSizeKey;
        }

        public String getProgressKey()
        {
            return progressKey;
        }

        /**
         * Null until setTimerTask is called; nothing in this class sets it.
         */
        public TimerTask getTimerTask()
        {
            return timerTask;
        }

        public void setTimerTask(TimerTask inTimerTask)
        {
            timerTask = inTimerTask;
        }
    }
}

package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.managers.TrackingMgr;
import com.elrevio.reporting.ReportingMgr;
import com.elrevio.util.Util;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class SendSmsAction extends ESAction {
    protected static final String SMS = "sms";

    @Override
    public String getType() {
        return SMS;
    }

    @Override
    public boolean exec(Activity context, View view) {
        Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms://"));
        // 'sms_body' and 'address' are plain string extra keys read by messaging apps, not Intent
        // constants.
        sendIntent.putExtra("sms_body", getMessage());
        sendIntent.putExtra("address", getNumber());
        sendIntent.setType("vnd.android-dir/mms-sms");
        // The result comes back to the activity with SEND_SMS_REQUEST_CODE.
        context.startActivityForResult(sendIntent, SEND_SMS_REQUEST_CODE);
        // Tracking records only the request, because the send result is not known when this line
        // runs.
        TrackingMgr.getInstance().logShare(SMS, getReportingValue(), ReportingMgr.ReportingLogResult.Requested);
        return true;
    }

    private String getNumber() {
        return Util.blankIfNull(expandKey("number"));
    }

    private String getMessage() {
        return Util.blankIfNull(expandKey("message"));
    }
}

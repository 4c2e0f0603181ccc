/*
 * Opens VideoPlayerActivity for the configured source, passing the source and the reporting value
 * as intent extras.
 */
package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.elrevio.VideoPlayerActivity;
import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class PlayMediaAction extends ESAction {

    private static final String MEDIA_PLAY = "media_play";

    @Override
    public String getType() {
        return MEDIA_PLAY;
    }

    private String getSource() {
        return expandKey("source");
    }

    @Override
    public boolean exec(Activity context, View v) {
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        // The extras are stored under the names source and Reporting Value. The source is not
        // defaulted to blank, so an unset key sends a null extra.
        intent.putExtra("source", getSource());
        intent.putExtra("Reporting Value", getReportingValue());
        context.startActivity(intent);
        return true;
    }
}

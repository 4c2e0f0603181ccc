/*
 * Opens the configured url with an ACTION_VIEW intent, adding a scheme when none is present.
 */
package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class OpenUrlAction extends ESAction {

    private static final String URL_OPEN = "url_open";

    @Override
    public String getType() {
        return URL_OPEN;
    }

    @Override
    public boolean exec(Activity context, View view) {
        String url = getUrl();
        if (url != null) {
            if (!url.contains(":")) {
                url = "http://" + url;
            }
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // ignore
            }
        }
        return true;
    }

    private String getUrl() {
        return expandKey("url");
    }
}

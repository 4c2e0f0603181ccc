/*
 * Registers the "url_get" action, which starts a URLRequest for the expanded "url" attribute with
 * a null argument to start and returns true right afterwards.
 */
package com.elrevio.models.other.scripts;

import android.content.Context;
import android.view.View;

import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.util.URLRequest;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class GetUrlAction extends ESAction {

    private static final String URL_GET = "url_get";

    @Override
    public String getType() {
        return URL_GET;
    }

    @Override
    public boolean exec(Context context, View inView) {
        String url = getUrl();

        // Only null is checked, so an empty URL still reaches URLRequest.
        if (url != null)
            new URLRequest(url).start(null);

        return true;
    }

    private String getUrl() {
        return expandKey("url");
    }

}

/*
 * Starts another activity. The Activity overload sends a new-task launcher intent to the component
 * named by the identifier key. The Context overload ignores configuration and simply opens
 * SplashScreen.
 */
package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.elrevio.SplashScreen;
import com.elrevio.SplashScreenActivity;
import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.util.Util;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class LaunchAppAction extends ESAction {

    private static final String LAUNCH_APP = "app_launch";

    @Override
    public String getType() {
        return LAUNCH_APP;
    }

    @Override
    public boolean exec(Activity context, View v) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // unflattenFromString expects package/class form, for example
        // com.example/com.example.Main.
        intent.setComponent(ComponentName.unflattenFromString(getAppIdentifier(context)));
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // NEW_TASK lets the target start in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }

    @Override
    public boolean exec(Context context, View view) {
        Intent intent = new Intent(context, SplashScreen.class);
        context.startActivity(intent);
        return true;
    }

    private String getAppIdentifier(Context context) {
        String id = Util.blankIfNull(expandKey("identifier"));
        if (TextUtils.isEmpty(id)) {
            // With no identifier the app relaunches itself at its splash screen, giving
            // packageName/com.elrevio.SplashScreenActivity.
            id = context.getPackageName() + "/" + SplashScreenActivity.class.getName();
        }
        return id;
    }

}

/*
 * Reads the static ImageNameToFileNameMap field of the ESImageMap class in the app's settings
 * package by reflection and copies each name-to-file entry into the shared
 * ESImageMap.ImageNameToFileNameMap, logging each pair.
 */
package com.elrevio.initializer;

import com.elrevio.AppResource;
import com.elrevio.binder.annotations.OnEsAppStart;
import com.elrevio.managers.LogMgr;
import com.elrevio.models.other.scripts.ESImageMap;
import com.elrevio.util.ReflectionUtil;

import java.util.HashMap;

@OnEsAppStart(priority=0)
public class InitializeESImageMap {

    private static final String CLASS_TAG = InitializeESImageMap.class.getSimpleName();

    public static void onAppStart() {

        try {
            final String appImageClass = AppResource.getAppSettingPackageName() + ".ESImageMap";
            LogMgr.info(CLASS_TAG, "loading " + appImageClass);

            // The value is cast to HashMap, so a field of another map type throws here; that, a
            // missing app class or a null field all end in the catch below, which logs and keeps
            // entries already copied.
            @SuppressWarnings("unchecked")
            HashMap<String, String> appImageMap = (HashMap<String, String>) ReflectionUtil
                    .getFieldPrimitiveValue(Class.forName(appImageClass), "ImageNameToFileNameMap");
            for (String key : appImageMap.keySet()) {
                String fileName = appImageMap.get(key);
                LogMgr.info(CLASS_TAG, "adding to image map ( " + key  + " = " + fileName + ")" );
                ESImageMap.ImageNameToFileNameMap.put(key, fileName);
            }

        } catch (Exception e) {
            LogMgr.error(CLASS_TAG, e);
        }
    }
}

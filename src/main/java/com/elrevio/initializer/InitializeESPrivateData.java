/*
 * Copies, by reflection, the values of same-named public static fields from the ESPrivateData
 * class in the app's settings package into the shared ESPrivateData class, skipping its final
 * fields.
 */
package com.elrevio.initializer;

import com.elrevio.AppResource;
import com.elrevio.binder.annotations.OnEsAppStart;
import com.elrevio.managers.LogMgr;
import com.elrevio.models.other.scripts.ESPrivateData;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

@OnEsAppStart(priority = 0 )
public class InitializeESPrivateData {

	private static final String TAG = InitializeESPrivateData.class.getSimpleName();

	public static void onAppStart() {

		// Copy every non-final field of the app's ESPrivateData class into the shared ESPrivateData
		try {

			final String className = AppResource.getAppSettingPackageName() + ".ESPrivateData";
			LogMgr.info(TAG, "loading " + className);
			Class<?> appESPrivateData  = Class.forName(className);

			Field[] fields = ESPrivateData.class.getDeclaredFields();

			//set private values
			for (Field esPrivateField : fields) {
				String fieldName = esPrivateField.getName();
				// Class.getField finds only public fields and throws NoSuchFieldException when the
				// app class lacks one, which jumps to the catch and stops copying the remaining
				// fields.
				Field appSettingField = appESPrivateData.getField(fieldName);

				if (appSettingField != null && !Modifier.isFinal(esPrivateField.getModifiers())) {
					// Passing null as the target to get and set works only for static fields.
					esPrivateField.set(null, appSettingField.get(null));
					LogMgr.verbose(TAG, " setting private field\n" + appSettingField.getName() + " = " + appSettingField.get(null));
				}
			}

		} catch (Exception e) { LogMgr.error(TAG, e); }

	}

}

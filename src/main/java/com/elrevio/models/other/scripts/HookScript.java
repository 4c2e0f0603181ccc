/*
 * Runs a method chosen by configuration through reflection. exec reads the class, method and
 * optional parameter keys, then builds a matching signature and argument list. callMethod loads
 * the class from this package, creates an instance with its no-argument constructor and invokes
 * the method on that instance. The target must declare a method taking (Activity) or (Activity,
 * String), and the choice depends only on whether the parameter key resolves to non-null. Failures
 * are logged rather than thrown, so exec reports true either way.
 */
package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.elrevio.managers.LogMgr;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class HookScript extends ESAction {
    public static final String CLASS = "class";
    public static final String METHOD = "method";
    public static final String PARAM_VALUE = "paramValue";
    private static final String CLASS_TAG = HookScript.class.getSimpleName();

    @Override
    public boolean exec(Activity context, View view) {
        // invoke specified class/method with or without a value (paramValue)
        String paramValue = getParamValue();
        Class[] parameterTypes;
        Object[] parameters;

        // A non-null value, even an empty string, selects the two-argument (Activity, String)
        // signature; null selects (Activity) alone.
        boolean hookAcceptsParameter = paramValue != null ? true : false;
        if (hookAcceptsParameter) {
            parameterTypes = new Class[2];
            parameterTypes[0] = Activity.class;
            parameterTypes[1] = String.class;

            parameters = new Object[2];
            parameters[0] = context;
            parameters[1] = paramValue;
        } else {
            parameterTypes = new Class[1];
            parameterTypes[0] = Activity.class;

            parameters = new Object[1];
            parameters[0] = context;
        }

        callMethod(parameterTypes, parameters);
        return true;
    }

    private void callMethod(Class[] parameterTypes, Object[] parameters) {
        try {
            // Only a simple name comes from configuration; for example a class value of Foo
            // resolves to com.elrevio.models.other.scripts.Foo.
            String className = "com.elrevio.models.other.scripts." + getClassName();
            Class<?> clazz = Class.forName(className);
            // getDeclaredMethod matches the exact parameter types, so a target declared with a
            // Context parameter instead of Activity is not found and ends in the generic catch.
            Method method = clazz.getDeclaredMethod(getMethodName(), parameterTypes);
            if (method != null) {
                // A fresh instance is created on each call, so the target class needs an
                // accessible no-argument constructor, and instance fields do not carry over
                // between calls.
                method.invoke(clazz.newInstance(), parameters);
            }
        } catch (InvocationTargetException e) {
            // Exceptions thrown inside the hooked method arrive wrapped; the cause is appended so
            // the underlying error appears in the log.
            LogMgr.error(CLASS_TAG, getClassName() + ":" + getMethodName() + " - " + e.toString() + " - " + e.getCause());
        } catch (IllegalAccessException e) {
            LogMgr.error(CLASS_TAG, getClassName() + ":" + getMethodName() + " - " + e.toString());
        } catch (Exception e) {
            LogMgr.error(CLASS_TAG, e);
        }
    }

    private String getClassName() {
        return expandKey(CLASS);
    }

    private String getMethodName() {
        return expandKey(METHOD);
    }

    private String getParamValue() {
        return expandKey(PARAM_VALUE);
    }

}

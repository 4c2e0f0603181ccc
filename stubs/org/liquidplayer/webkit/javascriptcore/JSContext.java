package org.liquidplayer.webkit.javascriptcore;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrapFactory;

/**
 * Stand-in for LiquidPlayer's JavaScriptCore binding (JSContext), handing on to Mozilla Rhino in
 * interpreted mode. One JSContext is one global scope: globals a script defines stay for later
 * scripts. property(name, object) exposes a Java object to scripts under that global name (its
 * public methods are callable from JavaScript); evaluateScript(code) runs code and returns its
 * completion value as a JSValue, or throws JSException for a script error. Strings, numbers and
 * booleans returned by Java methods reach scripts as JavaScript primitives. Scripts get the standard
 * JavaScript objects but no access to Java packages.
 */
public class JSContext
{
    private final ScriptableObject mScope;

    public JSContext()
    {
        Context cx = enter();
        try
        {
            mScope = cx.initSafeStandardObjects();
        }
        finally
        {
            Context.exit();
        }
    }

    /**
     * Enters a Rhino context on this thread, set up for interpretation; every enter() must be
     * paired with Context.exit().
     */
    static Context enter()
    {
        Context cx = Context.enter();
        cx.setOptimizationLevel(-1);
        WrapFactory wrapFactory = new WrapFactory();
        wrapFactory.setJavaPrimitiveWrap(false);
        cx.setWrapFactory(wrapFactory);
        return cx;
    }

    /** Sets the global name to the given Java object (null clears it to JavaScript null). */
    public synchronized void property(String name, Object value)
    {
        enter();
        try
        {
            ScriptableObject.putProperty(mScope, name, Context.javaToJS(value, mScope));
        }
        finally
        {
            Context.exit();
        }
    }

    public JSValue evaluateScript(String script)
    {
        return evaluateScript(script, "script", 1);
    }

    public synchronized JSValue evaluateScript(String script, String sourceURL, int startingLineNumber)
    {
        Context cx = enter();
        try
        {
            Object result = cx.evaluateString(mScope, script == null ? "" : script, sourceURL, startingLineNumber, null);
            return new JSValue(result);
        }
        catch (RhinoException e)
        {
            throw new JSException(e);
        }
        finally
        {
            Context.exit();
        }
    }
}

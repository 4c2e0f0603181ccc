package org.liquidplayer.webkit.javascriptcore;

import org.mozilla.javascript.Context;

/**
 * Stand-in for LiquidPlayer's JSValue: one JavaScript value from a JSContext (held as the Rhino
 * value); toString() gives its text by JavaScript's own conversion rules.
 */
public class JSValue
{
    private final Object mValue;

    JSValue(Object value)
    {
        mValue = value;
    }

    @Override
    public String toString()
    {
        Context.enter();
        try
        {
            return Context.toString(mValue);
        }
        finally
        {
            Context.exit();
        }
    }
}

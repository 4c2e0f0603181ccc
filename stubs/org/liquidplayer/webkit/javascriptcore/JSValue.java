package org.liquidplayer.webkit.javascriptcore;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

/**
 * Stand-in for LiquidPlayer's JSValue: one JavaScript value from a JSContext (held as the Rhino
 * value), converted to Java on request with JavaScript's own conversion rules.
 */
public class JSValue
{
    private final JSContext mContext;
    private final Object mValue;

    JSValue(JSContext context, Object value)
    {
        mContext = context;
        mValue = value;
    }

    public JSContext getContext()
    {
        return mContext;
    }

    public boolean isUndefined()
    {
        return Undefined.isUndefined(mValue);
    }

    public boolean isNull()
    {
        return mValue == null;
    }

    public boolean isBoolean()
    {
        return mValue instanceof Boolean;
    }

    public boolean isNumber()
    {
        return mValue instanceof Number;
    }

    public boolean isString()
    {
        return mValue instanceof CharSequence;
    }

    public boolean isObject()
    {
        return mValue instanceof Scriptable;
    }

    public Boolean toBoolean()
    {
        Context.enter();
        try
        {
            return Context.toBoolean(mValue);
        }
        finally
        {
            Context.exit();
        }
    }

    public Double toNumber()
    {
        Context.enter();
        try
        {
            return Context.toNumber(mValue);
        }
        finally
        {
            Context.exit();
        }
    }

    /** The Java object behind a value a script got from Java, else the value itself. */
    public Object toJavaObject()
    {
        if (mValue instanceof NativeJavaObject)
        {
            return ((NativeJavaObject) mValue).unwrap();
        }
        return isUndefined() ? null : mValue;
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

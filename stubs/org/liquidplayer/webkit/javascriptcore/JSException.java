package org.liquidplayer.webkit.javascriptcore;

import org.mozilla.javascript.RhinoException;

/**
 * Stand-in for LiquidPlayer's JSException: a script run by JSContext.evaluateScript failed (syntax
 * error or uncaught exception). The message is the script's error with its source and line.
 */
public class JSException extends RuntimeException
{
    public JSException(RhinoException cause)
    {
        super(cause.details() + " (" + cause.sourceName() + "#" + cause.lineNumber() + ")", cause);
    }
}

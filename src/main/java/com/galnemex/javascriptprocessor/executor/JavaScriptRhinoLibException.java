/*
 * Checked exception thrown by script-facing library methods, such as Lib.sleep, for invalid
 * arguments; the constructors pass message and cause on to Exception.
 */
package com.galnemex.javascriptprocessor.executor;

public class JavaScriptRhinoLibException extends Exception
{
    public JavaScriptRhinoLibException()
    {
    }

    public JavaScriptRhinoLibException(final String message)
    {
        super(message);
    }

    public JavaScriptRhinoLibException(final String message, final Throwable cause)
    {
        super(message, cause);
    }

    public JavaScriptRhinoLibException(final Throwable cause)
    {
        super(cause);
    }
}

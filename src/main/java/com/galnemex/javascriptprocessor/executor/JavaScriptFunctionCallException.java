/*
 * Unchecked exception for a failed JavaScript function call, for example a result of an
 * unsupported Java class; all four constructors pass message and cause straight to
 * RuntimeException.
 */
package com.galnemex.javascriptprocessor.executor;

public class JavaScriptFunctionCallException extends RuntimeException
{
    public JavaScriptFunctionCallException()
    {
    }

    public JavaScriptFunctionCallException(final String message)
    {
        super(message);
    }

    public JavaScriptFunctionCallException(final String message, final Throwable cause)
    {
        super(message, cause);
    }

    public JavaScriptFunctionCallException(final Throwable cause)
    {
        super(cause);
    }
}

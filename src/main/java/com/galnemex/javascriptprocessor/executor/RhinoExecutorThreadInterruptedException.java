/*
 * Unchecked exception that ends a script run quietly: the executor thread catches it without
 * writing any log entry, unlike every other failure.
 */
package com.galnemex.javascriptprocessor.executor;

public class RhinoExecutorThreadInterruptedException extends RuntimeException
    {
    public RhinoExecutorThreadInterruptedException()
        {
        super();
        }

    public RhinoExecutorThreadInterruptedException(String s)
        {
        super(s);
        }

    public RhinoExecutorThreadInterruptedException(String s, Throwable throwable)
        {
        super(s, throwable);
        }

    public RhinoExecutorThreadInterruptedException(Throwable throwable)
        {
        super(throwable);
        }

    }

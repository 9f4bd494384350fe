/*
 * Installs the sandbox context factory as Rhino's global factory. initGlobal accepts only one
 * initialization per JVM, so initialize must be called once, before any executor thread enters a
 * context.
 */
package com.galnemex.javascriptprocessor.executor;

import org.mozilla.javascript.ContextFactory;

public class StaticRhinoLib
    {
    //
    // constructor
    //
    private StaticRhinoLib()
        {
        }

    public static void initialize()
        {
        ContextFactory.initGlobal(new SandboxContextFactory());
        }

    }

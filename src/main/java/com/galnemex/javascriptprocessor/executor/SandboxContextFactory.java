package com.galnemex.javascriptprocessor.executor;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

/**
 * Global context factory: scripts run interpreted, so that every few thousand instructions the
 * observer can stop a script whose thread was interrupted (RhinoExecutorThreadWrapper's timeout).
 */
public class SandboxContextFactory extends ContextFactory
    {
    private static final int INSTRUCTION_OBSERVER_THRESHOLD = 10000;

    @Override
    protected Context makeContext()
        {
        Context cx = super.makeContext();
        cx.setOptimizationLevel(-1);
        cx.setInstructionObserverThreshold(INSTRUCTION_OBSERVER_THRESHOLD);
        return cx;
        }

    @Override
    protected void observeInstructionCount(Context cx, int instructionCount)
        {
        if (Thread.currentThread().isInterrupted())
            {
            throw new RhinoExecutorThreadInterruptedException("Script execution interrupted");
            }
        }

    }

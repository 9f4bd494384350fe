/*
 * Holds one JavaScript function call: the function name, the parameters in the order they were
 * added and, once the call has run, its wrapped result. Callers build it with the constructor and
 * addFunctionCallParameter. Package code then calls setFunctionCallResult, which wraps the raw
 * value and sets the executed flag, so isFunctionExecuted tells whether getFunctionCallResult
 * holds a value.
 */
package com.galnemex.javascriptprocessor.executor;

import java.util.ArrayList;

public class JavaScriptFunctionCallContext
{
    private final String functionName;
    /**
     * Parameters in call order; the getter returns this live list, so changes made through it
     * change this context.
     */
    private final ArrayList<JavaScriptFunctionCallParameter> functionCallParameterList; 
    private boolean functionExecuted;
    private JavaScriptFunctionCallResult functionCallResult;
    
    public JavaScriptFunctionCallContext(final String functionName)
    {
        // initialize
        this.functionCallParameterList = new ArrayList<JavaScriptFunctionCallParameter>();
        this.functionExecuted = false;
        this.functionCallResult = null;
        
        this.functionName = functionName;
    }
    
    public void addFunctionCallParameter(final JavaScriptFunctionCallParameter functionCallParameter)
    {
        this.functionCallParameterList.add(functionCallParameter);
    }

    public String getFunctionName()
    {
        return this.functionName;
    }

    public ArrayList<JavaScriptFunctionCallParameter> getFunctionCallParameterList()
    {
        return this.functionCallParameterList;
    }
    
    /**
     * Package-private, so only executor code records a result. The flag is set after the result
     * object is built, so if that constructor throws JavaScriptFunctionCallException for an
     * unsupported type, functionExecuted stays false and the result stays null.
     */
    void setFunctionCallResult(final Object rhinoFunctionCallResult)
    {
        this.functionCallResult = new JavaScriptFunctionCallResult(this.functionName, rhinoFunctionCallResult);
        this.functionExecuted = true;
    }
    
    public boolean isFunctionExecuted()
    {
        return this.functionExecuted;
    }
    
    public JavaScriptFunctionCallResult getFunctionCallResult()
    {
        return this.functionCallResult;
    }
}

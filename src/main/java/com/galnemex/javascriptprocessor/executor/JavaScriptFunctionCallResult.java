/*
 * Turns the value returned by a Rhino function call into a typed result and writes it out as JSON.
 * The constructor dispatches on the exact runtime class name, so any class not listed, subclasses
 * included, falls to the default and throws JavaScriptFunctionCallException. Strings, numbers and
 * booleans are copied into plain fields, Rhino arrays and objects are converted through
 * ParseNativeToJson, and values that are already JSON library objects are stored as they are.
 * toJsonObject then writes dataType and, for the types that carry one, a "value" member read from
 * the single field that type fills.
 */
package com.galnemex.javascriptprocessor.executor;

import com.galnemex.tools.json.eclipsesource.JsonArray;
import com.galnemex.tools.json.eclipsesource.JsonObject;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class JavaScriptFunctionCallResult
{
    /**
     * noFunctionResult marks a JavaScript undefined return, kept apart from an explicit null.
     */
    public static final String DATA_TYPE_NO_FUNCTION_RESULT = "noFunctionResult";
    public static final String DATA_TYPE_NULL               = "null";
    public static final String DATA_TYPE_STRING             = "string";
    public static final String DATA_TYPE_NUMBER             = "number";
    public static final String DATA_TYPE_BOOLEAN            = "boolean";
    public static final String DATA_TYPE_ARRAY              = "array";
    public static final String DATA_TYPE_OBJECT             = "object";
    
    private final String dataType;
    /**
     * Only the field that matches dataType is meaningful; the others keep the defaults set in the
     * constructor.
     */
    private String resultString;
    private double resultNumber;
    private boolean resultBoolean;
    private JsonArray parsedNativeArray;
    private JsonObject parsedNativeObject;
    
    public JavaScriptFunctionCallResult(final String functionName, final Object rhinoFunctionResult) throws JavaScriptFunctionCallException
    {
        // initialize
        this.resultString = null;
        // Placeholder; it is read only when dataType is number, and then it has been overwritten.
        this.resultNumber = -1;
        this.resultBoolean = false;
        this.parsedNativeArray = null;
        this.parsedNativeObject = null;

        if (rhinoFunctionResult == null)
        {
            this.dataType = DATA_TYPE_NULL;
        }
        else
        {
            // Matching on the class name string means only exact classes match, unlike an
            // instanceof chain.
            switch (rhinoFunctionResult.getClass().getName())
            {
                case "org.mozilla.javascript.Undefined":
                    this.dataType = DATA_TYPE_NO_FUNCTION_RESULT;
                    break;
                case "java.lang.String":
                    this.dataType = DATA_TYPE_STRING;
                    this.resultString = (String)rhinoFunctionResult;
                    break;
                // Integer and Long widen to double, so a Long 5 is stored as 5.0, and longs beyond
                // 2^53 can lose precision.
                case "java.lang.Integer":
                    this.dataType = DATA_TYPE_NUMBER;
                    this.resultNumber = (Integer)rhinoFunctionResult;
                    break;
                case "java.lang.Long":
                    this.dataType = DATA_TYPE_NUMBER;
                    this.resultNumber = (Long)rhinoFunctionResult;
                    break;
                case "java.lang.Double":
                    this.dataType = DATA_TYPE_NUMBER;
                    this.resultNumber = (Double)rhinoFunctionResult;
                    break;
                case "java.lang.Boolean":
                    this.dataType = DATA_TYPE_BOOLEAN;
                    this.resultBoolean = (Boolean)rhinoFunctionResult;
                    break;
                // ConsString is Rhino's lazily concatenated string; toString flattens it into an
                // ordinary Java String.
                case "org.mozilla.javascript.ConsString":
                    this.dataType = DATA_TYPE_STRING;
                    this.resultString = rhinoFunctionResult.toString();
                    break;
                case "org.mozilla.javascript.NativeArray":
                    this.dataType = DATA_TYPE_ARRAY;
                    this.parsedNativeArray = new JsonArray();
                    // The converter gets the function name and the new empty JsonArray as its
                    // target.
                    ParseNativeToJson parseNativeToJson = new ParseNativeToJson(functionName);
                    parseNativeToJson.parseArray((NativeArray)rhinoFunctionResult, parsedNativeArray);
                    break;
                case "org.mozilla.javascript.NativeObject":
                    this.dataType = DATA_TYPE_OBJECT;
                    this.parsedNativeObject = new JsonObject();
                    parseNativeToJson = new ParseNativeToJson(functionName);
                    parseNativeToJson.parseObject((NativeObject)rhinoFunctionResult, parsedNativeObject);
                    break;
                // The JSON array is stored by reference, not converted, so this result shares that
                // instance with whoever returned it.
                case "com.galnemex.tools.json.eclipsesource.JsonArray":
                    this.dataType = DATA_TYPE_ARRAY;
                    this.parsedNativeArray = (JsonArray)rhinoFunctionResult;
                    break;
                case "com.galnemex.tools.json.eclipsesource.JsonObject":
                    this.dataType = DATA_TYPE_OBJECT;
                    this.parsedNativeObject = (JsonObject)rhinoFunctionResult;
                    break;
                default:
                    throw new JavaScriptFunctionCallException("Unsupported Java class '"+rhinoFunctionResult.getClass().getName()+"' in result of JavaScript function '"+functionName+"'");
            }
        }
    }
    
    /**
     * Example: a string result "hi" gives {"dataType":"string","value":"hi"}, a number 5 gives
     * value 5.0, and undefined gives only {"dataType":"noFunctionResult"} with no value member.
     */
    public JsonObject toJsonObject()
    {
        final JsonObject o = new JsonObject();
        
        o.add("dataType", this.dataType);
        
        // There is no default branch, since every dataType the constructor can set is listed; null
        // and noFunctionResult add nothing beyond dataType.
        switch (this.dataType)
        {
            case DATA_TYPE_NO_FUNCTION_RESULT:
                break;
            case DATA_TYPE_NULL:
                break;
            case DATA_TYPE_STRING:
                o.add("value", this.resultString);
                break;
            case DATA_TYPE_NUMBER:
                o.add("value", this.resultNumber);
                break;
            case DATA_TYPE_BOOLEAN:
                o.add("value", this.resultBoolean);
                break;
            case DATA_TYPE_ARRAY:
                o.add("value", this.parsedNativeArray);
                break;
            case DATA_TYPE_OBJECT:
                o.add("value", this.parsedNativeObject);
                break;
        } 
        
        return o;
    }
}

/*
 * Turns one typed text value into the Java object that is passed to a JavaScript function. The
 * constructor checks the type against the five names in VALID_PARAMETER_TYPES_SET, rejects null
 * text, then converts: strings stay as they are, numbers become Double, booleans become Boolean,
 * and JSON text is parsed into the JSON library's array or object. Bad input throws during
 * construction, so every instance that exists holds a converted value.
 */
package com.galnemex.javascriptprocessor.executor;

import com.galnemex.tools.json.eclipsesource.Json;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class JavaScriptFunctionCallParameter
{
    public static final String PARAMETER_TYPE_STRING     = "string";
    public static final String PARAMETER_TYPE_NUMBER     = "number";
    public static final String PARAMETER_TYPE_BOOLEAN    = "boolean";
    public static final String PARAMETER_TYPE_JSON_ARRAY  = "jsonArray";
    public static final String PARAMETER_TYPE_JSON_OBJECT = "jsonObject";
    /**
     * The only accepted type names; the set is unmodifiable, so callers can test membership but
     * cannot add types.
     */
    public static final Set<String> VALID_PARAMETER_TYPES_SET = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(PARAMETER_TYPE_STRING, PARAMETER_TYPE_NUMBER, PARAMETER_TYPE_BOOLEAN, PARAMETER_TYPE_JSON_ARRAY, PARAMETER_TYPE_JSON_OBJECT)));
    
    private final String parameterType;
    private final Object parameterValue;
    
    /**
     * Throws IllegalArgumentException for an unknown type, null text or a boolean other than
     * exactly "true" or "false". NumberFormatException from a bad number, itself an
     * IllegalArgumentException, and any parse failure from the JSON library also propagate.
     */
    public JavaScriptFunctionCallParameter(final String parameterType, final String parameterTextValue) throws RuntimeException
    {
        if (VALID_PARAMETER_TYPES_SET.contains(parameterType) == false)
        {
            throw new IllegalArgumentException("Invalid parameterType '"+parameterType+"'");
        }
        if (parameterTextValue == null)
        {
            throw new IllegalArgumentException("parameterTextValue is null");
        }
        
        this.parameterType = parameterType;
        
        switch (parameterType)
        {
            case PARAMETER_TYPE_STRING:
                // no further processing
                parameterValue = parameterTextValue;
                break;
            case PARAMETER_TYPE_NUMBER:
                // convert number string to java.lang.Double instance
                parameterValue = Double.parseDouble(parameterTextValue);
                break;
            case PARAMETER_TYPE_BOOLEAN:
                // The comparison is exact and case-sensitive, so "TRUE" or " true" is rejected
                // here. Boolean.parseBoolean alone would turn such text into false without an
                // error.
                if ((parameterTextValue.compareTo("true") == 0) || (parameterTextValue.compareTo("false") == 0))
                {
                    // convert boolean string to java.lang.Boolean instance
                    parameterValue = Boolean.parseBoolean(parameterTextValue);
                }
                else
                {
                    throw new IllegalArgumentException("Invalid boolean parameter value '"+parameterTextValue+"'");
                }
                break;
            case PARAMETER_TYPE_JSON_ARRAY:
                // parse textual json array and get com.galnemex.tools.json.eclipsesource.JsonArray instance
                parameterValue = Json.parse(parameterTextValue).asArray();
                break;
            case PARAMETER_TYPE_JSON_OBJECT:
                // parse textual json object and get com.galnemex.tools.json.eclipsesource.JsonObject instance
                parameterValue = Json.parse(parameterTextValue).asObject();
                break;
            // Unreachable after the set check above, but having every path either assign or throw
            // is what lets the final parameterValue field count as definitely assigned.
            default:
                throw new IllegalArgumentException("Invalid parameterType '"+parameterType+"'");
        }
    }
    
    public String getParameterType()
    {
        return this.parameterType;
    }
    
    public Object getParameterValue()
    {
        return this.parameterValue;
    }
}

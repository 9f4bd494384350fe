/*
 * Immutable pair of a global variable name and raw JSON object text; the executor thread parses
 * the text and defines it as a read-only global before the main script is evaluated.
 */
package com.galnemex.javascriptprocessor.executor;

public class PredefinedJsonObject
    {
    private final String predefinedJsonObjectVarName;
    private final String predefinedJsonObjectDataString;

    public PredefinedJsonObject(String predefinedJsonObjectVarName, String predefinedJsonObjectDataString)
        {
        this.predefinedJsonObjectVarName = predefinedJsonObjectVarName;
        this.predefinedJsonObjectDataString = predefinedJsonObjectDataString;
        }

    public String getPredefinedJsonObjectVarName() {
        return predefinedJsonObjectVarName;
        }

    public String getPredefinedJsonObjectDataString() {
        return predefinedJsonObjectDataString;
        }

    }

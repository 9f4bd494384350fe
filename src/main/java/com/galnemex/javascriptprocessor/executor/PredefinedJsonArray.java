/*
 * Immutable pair of a global variable name and raw JSON array text; the executor thread parses the
 * text and defines the result under that name before the main script runs.
 */
package com.galnemex.javascriptprocessor.executor;

public class PredefinedJsonArray
    {
    private final String predefinedJsonArrayVarName;
    private final String predefinedJsonArrayDataString;

    public PredefinedJsonArray(String predefinedJsonArrayVarName, String predefinedJsonArrayDataString)
        {
        this.predefinedJsonArrayVarName = predefinedJsonArrayVarName;
        this.predefinedJsonArrayDataString = predefinedJsonArrayDataString;
        }

    public String getPredefinedJsonArrayVarName() {
        return predefinedJsonArrayVarName;
        }

    public String getPredefinedJsonArrayDataString() {
        return predefinedJsonArrayDataString;
        }

    }

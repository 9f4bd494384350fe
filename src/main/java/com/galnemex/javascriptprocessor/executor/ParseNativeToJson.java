/*
 * Converts the values a Rhino script returns into the JSON tree classes by walking objects and
 * arrays recursively. parseObject and parseArray call each other for nested containers, so a
 * nested structure is copied depth first into new JsonObject and JsonArray children that are
 * attached to the caller's target. Dispatch uses the exact runtime class name, so any type not
 * listed, including subclasses of listed ones, ends in JavaScriptFunctionCallException. The
 * function name given to the constructor appears only in that exception's message.
 */
package com.galnemex.javascriptprocessor.executor;

import com.galnemex.tools.json.eclipsesource.Json;
import com.galnemex.tools.json.eclipsesource.JsonArray;
import com.galnemex.tools.json.eclipsesource.JsonObject;

import java.util.Map.Entry;
import java.util.Set;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class ParseNativeToJson
    {
    /**
     * Name of the script function whose result is being converted; it only labels the
     * unsupported-type message so the failing call can be identified.
     */
    private final String functionName;

    public ParseNativeToJson(String functionName) {
        this.functionName = functionName;
    }

    /**
     * Copies every entry of nativeObject into jsonTargetObject in place, using the key's toString
     * as the member name, so a numeric key 0 becomes the member "0".
     */
    public void parseObject(NativeObject nativeObject, JsonObject jsonTargetObject) {

        Set<Entry<Object, Object>> entrySet = nativeObject.entrySet();
        for (Entry<Object, Object> entry: entrySet) {
            String name = entry.getKey().toString();
            Object value = entry.getValue();
            // A Java null maps to JSON null rather than leaving the member out.
            if (value == null) {
                jsonTargetObject.add(name, Json.NULL);
            } else {
                // Switching on getClass().getName() tests for class equality, not instanceof, so
                // only these exact classes are accepted.
                switch (value.getClass().getName()) {
                    case "java.lang.String": {
                        jsonTargetObject.add(name, (String) value);
                        break;
                    }
                    case "java.lang.Integer" : {
                        jsonTargetObject.add(name, ((Integer) value).intValue());
                        break;
                    }
                    case "java.lang.Long" : {
                        jsonTargetObject.add(name, ((Long) value).longValue());
                        break;
                    }
                    case "java.lang.Double" : {
                        jsonTargetObject.add(name, ((Double) value).doubleValue());
                        break;
                    }
                    case "java.lang.Boolean" : {
                        jsonTargetObject.add(name, ((Boolean) value).booleanValue());
                        break;
                    }
                    // ConsString is Rhino's lazily joined string built by script concatenation
                    // such as "a" + b; toString flattens it into a plain Java string.
                    case "org.mozilla.javascript.ConsString": {
                        jsonTargetObject.add(name, value.toString());
                        break;
                    }
                    // The child array is filled completely by parseArray before it is attached to
                    // the target.
                    case "org.mozilla.javascript.NativeArray": {
                        NativeArray nArray = (NativeArray) value;
                        JsonArray subArray = new JsonArray();
                        parseArray(nArray, subArray);
                        jsonTargetObject.add(name, subArray);
                        break;
                    }
                    // Recursion has no depth limit, so nesting depth is bounded only by the Java
                    // stack.
                    case "org.mozilla.javascript.NativeObject": {
                        NativeObject nObject  = (NativeObject) value;
                        JsonObject subObject = new JsonObject();
                        parseObject(nObject, subObject);
                        jsonTargetObject.add(name, subObject);
                        break;
                    }
                    // Values that are already JSON tree objects, for example ones handed back from
                    // Java helpers, are attached as they are rather than copied.
                    case "com.galnemex.tools.json.eclipsesource.JsonArray": {
                        jsonTargetObject.add(name, (JsonArray)value);
                        break;
                    }
                    case "com.galnemex.tools.json.eclipsesource.JsonObject": {
                        jsonTargetObject.add(name, (JsonObject)value);
                        break;
                    }
                    // Any other type, such as a script function or date, aborts the whole
                    // conversion; members added before this point stay in the target.
                    default:
                        throw new JavaScriptFunctionCallException("Unsupported Java class '" + value.getClass().getName() + "' in result of JavaScript function '" + functionName + "'");
                    }
                }
            }
        }

    /**
     * Appends each element to jsonTargetArray in index order, applying the same type mapping as
     * parseObject.
     */
    public void parseArray(NativeArray nativeArray, JsonArray jsonTargetArray) {
        // NativeArray is iterated through its java.util.List view, which yields the element
        // values.
        for (Object arrayObjectValue: nativeArray) {
            if (arrayObjectValue == null) {
                jsonTargetArray.add(Json.NULL);
            } else {
                switch (arrayObjectValue.getClass().getName()) {
                    case "java.lang.String": {
                        jsonTargetArray.add((String) arrayObjectValue);
                        break;
                    }
                    case "java.lang.Integer" : {
                        jsonTargetArray.add(((Integer) arrayObjectValue).intValue());
                        break;
                    }
                    case "java.lang.Long" : {
                        jsonTargetArray.add(((Long) arrayObjectValue).longValue());
                        break;
                    }
                    case "java.lang.Double" : {
                        jsonTargetArray.add(((Double) arrayObjectValue).doubleValue());
                        break;
                    }
                    case "java.lang.Boolean" : {
                        jsonTargetArray.add(((Boolean) arrayObjectValue).booleanValue());
                        break;
                    }
                    // Concatenated script strings are flattened with toString, as in parseObject.
                    case "org.mozilla.javascript.ConsString": {
                        jsonTargetArray.add(arrayObjectValue.toString());
                        break;
                    }
                    case "org.mozilla.javascript.NativeArray": {
                        NativeArray nArray = (NativeArray) arrayObjectValue;
                        JsonArray subArray = new JsonArray();
                        parseArray(nArray, subArray);
                        jsonTargetArray.add(subArray);
                        break;
                    }
                    case "org.mozilla.javascript.NativeObject": {
                        NativeObject nObject  = (NativeObject) arrayObjectValue;
                        JsonObject subObject = new JsonObject();
                        parseObject(nObject, subObject);
                        jsonTargetArray.add(subObject);
                        break;
                    }
                    case "com.galnemex.tools.json.eclipsesource.JsonArray": {
                        jsonTargetArray.add((JsonArray)arrayObjectValue);
                        break;
                    }
                    case "com.galnemex.tools.json.eclipsesource.JsonObject": {
                        jsonTargetArray.add((JsonObject)arrayObjectValue);
                        break;
                    }
                    // An unsupported element ends the conversion; elements appended earlier remain
                    // in the target array.
                    default:
                        throw new JavaScriptFunctionCallException("Unsupported Java class '" + arrayObjectValue.getClass().getName() + "' in result of JavaScript function '" + functionName + "'");
                    }
                }
            }
        }
    }

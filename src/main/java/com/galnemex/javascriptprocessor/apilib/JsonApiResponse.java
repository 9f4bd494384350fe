/*
 * Collects the fields of one API reply in a JSON object and decides only when toJson is called
 * whether it is an error reply: a non-empty generic error text, or any declared error field
 * flagged true. Error fields are fixed at construction, and only those can be flagged later.
 */
package com.galnemex.javascriptprocessor.apilib;

import com.galnemex.tools.json.eclipsesource.JsonArray;
import com.galnemex.tools.json.eclipsesource.JsonObject;

import java.util.HashMap;

// ------------------------------------------------------------------------
public class JsonApiResponse
{  
   // Internal vars
   private String  genericErrorText = "";
   /**
    * Maps each declared field name to its error flag; every flag starts false.
    */
   private final HashMap<String,Boolean>  errorFieldMap = new HashMap<String,Boolean>();
   /**
    * Payload and error fields share this one object, so a payload name equal to an error field
    * name would clash.
    */
   private final  JsonObject  responseObject = new JsonObject();
   
   
   // ------------------------------------------------------------------------
   public JsonApiResponse(String... errorFieldNames)
   {
      for (String errorFieldName : errorFieldNames)
      {
         // A name such as "nameError" is accepted, while "name" throws; with no arguments nothing
         // is declared.
         if (!errorFieldName.endsWith("Error")) 
         {
            throw new IllegalArgumentException("Invalid errorFieldName, must ends with \"*Error\": " + errorFieldName);
         }
         else
         {
            errorFieldMap.put(errorFieldName, false);
         }
      }
   }
   
   // ------------------------------------------------------------------------
   public void setGenericErrorText(String genericErrorText)
   {
      this.genericErrorText = genericErrorText;
   }
   
   
   // ------------------------------------------------------------------------
   public void setErrorFieldError(String fieldName)
   {
      // Flagging an undeclared name throws rather than adding it, so the set of error fields never
      // grows.
      if (errorFieldMap.containsKey(fieldName))
      { 
         errorFieldMap.put(fieldName, true);
      }
      else throw new RuntimeException("Undeclared error field \"" + fieldName + "\"");
   }
   
   
   // ------------------------------------------------------------------------
   public boolean isError()
   {
      // An empty text, the initial value, means no generic error.
      boolean isError = (genericErrorText.length() > 0);
      if (!isError)
      {
         for (Boolean isFieldError : errorFieldMap.values())
         {
            if (isFieldError)
            {
               isError = true;
               break;
            }
         }
      }
      
      return isError;
   }

   
   // ------------------------------------------------------------------------
   public void addPayload(final String name, final String value)
   {
      responseObject.add(name, value);
   }

   public void addPayload(final String name, final int value)
   {
      responseObject.add(name, value);
   }

   public void addPayload(final String name, final long value)
   {
      responseObject.add(name, value);
   }

   public void addPayload(final String name, final boolean value)
   {
      responseObject.add(name, value);
   }

   public void addPayload(final String name, final float value)
   {
      responseObject.add(name, value);
   }
   
   public void addPayload(final String name, final JsonObject payloadObject)
   {
      responseObject.add(name, payloadObject);
   }

   public void addPayload(final String name, final JsonArray payloadArray)
   {
      responseObject.add(name, payloadArray);
   }
   
   
   // ------------------------------------------------------------------------
   public JsonObject toJson()
   {
      // Add "isError" to payload
      boolean isError = isError();
      // toJson writes into the internal object and returns that same object, so repeated calls add
      // the fields again.
      responseObject.add("isError", isError);

      // Add more error information if we have at least one error
      if (isError)
      {
         // Add genericErrorText to payload
         responseObject.add("genericErrorText", genericErrorText);
         
         // Add all errorFields to payload
         for (String key : errorFieldMap.keySet())
         {
            // Written only for an error reply, and then every declared field appears, flagged or
            // not, for example nameError false beside ageError true.
            responseObject.add(key, errorFieldMap.get(key));
         }
      }
      
      return responseObject;
   }
   
}

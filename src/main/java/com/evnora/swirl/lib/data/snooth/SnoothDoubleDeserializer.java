/*
 * Turns a JSON value into a Double, using 0 for any value that cannot be read as a number, so one
 * bad field does not stop Gson from parsing a whole wine.
 */
package com.evnora.swirl.lib.data.snooth;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class SnoothDoubleDeserializer implements JsonDeserializer<Double>
{
    @Override
    public Double deserialize(JsonElement pElement, Type pType,
            JsonDeserializationContext pContext) throws JsonParseException
    {
        Double val = null;
        
        try
        {
            // For example, "n/a" makes getAsDouble throw NumberFormatException and an array makes
            // getAsJsonPrimitive throw; both cases give 0.0.
            val = pElement.getAsJsonPrimitive().getAsDouble();
        }
        catch (Exception e)
        {
            val = new Double(0);
        }

        return val;
    }
}

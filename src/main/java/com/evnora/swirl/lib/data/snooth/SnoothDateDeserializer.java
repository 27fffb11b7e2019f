/*
 * Turns a JSON number into a Date by reading it as milliseconds since the epoch.
 */
package com.evnora.swirl.lib.data.snooth;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Date;

public class SnoothDateDeserializer implements JsonDeserializer<Date>
{

    @Override
    public Date deserialize(JsonElement pElement, Type pType,
            JsonDeserializationContext pContext) throws JsonParseException
    {
        // A value that is not a number makes getAsLong throw, and the exception leaves this
        // method.
        Date date = new Date(pElement.getAsLong());

        return date;
    }
}

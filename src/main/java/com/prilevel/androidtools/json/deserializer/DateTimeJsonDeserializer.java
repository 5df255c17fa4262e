/*
 * Gson deserializer that reads a JSON value as a string, turns it into a long timestamp and wraps
 * it in a DateTimeHolder, or returns null when the number is not positive.
 */
package com.prilevel.androidtools.json.deserializer;

import com.prilevel.androidtools.holder.DateTimeHolder;
import com.prilevel.androidtools.tools.Functions;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class DateTimeJsonDeserializer implements JsonDeserializer<DateTimeHolder> {

    @Override
    public DateTimeHolder deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // -1 is passed as the default for toLong, and any result of 0 or below, that default
        // included, gives null rather than a holder.
        long timestamp = Functions.getInstance().toLong(json.getAsString(), -1);
        return timestamp > 0 ? new DateTimeHolder(timestamp) : null;
    }
}

/*
 * Gson serializer that turns a DateTimeHolder into one JSON number, so no time zone is written.
 */
package com.prilevel.androidtools.json.serializer;

import com.prilevel.androidtools.holder.DateTimeHolder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Writes the holder as epoch milliseconds, the form DateTimeJsonDeserializer reads.
 */
public class DateTimeJsonSerializer implements JsonSerializer<DateTimeHolder> {

    @Override
    public JsonElement serialize(DateTimeHolder src, Type typeOfSrc, JsonSerializationContext context) {
        // Epoch milliseconds are zone-free, e.g. a holder at 1000 ms past the epoch writes 1000.
        return new JsonPrimitive(src.getCalendar().getTimeInMillis());
    }
}

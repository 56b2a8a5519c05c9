/*
 * Gson adapter pairing serialize and deserialize, so a Date written as a JSON number reads back
 * unchanged.
 */
package com.draralor.automap.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Writes and reads a Date as epoch milliseconds.
 */
public class DateTypeAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
        // Epoch milliseconds carry no time zone, so new Date(1500) writes 1500 wherever it runs.
        return new JsonPrimitive(src.getTime());
    }

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // The element must be a number, such as 1500, which gives new Date(1500).
        return new Date(json.getAsLong());
    }
}

/*
 * Readers over Gson's tree that catch any exception and return a fixed fallback: null for objects,
 * arrays and string lists, "" for strings, false for booleans, and -1 for numbers. A missing
 * member, wrong type, bad index or null input all give that fallback. A -1 or "" read from the
 * data looks the same as a failure.
 */
package com.prilevel.androidtools.tools;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class JsonFunctions {

    public static JsonObject getJsonObject(String jsonString) {
        try {
            // Malformed text, or valid JSON whose root is not an object such as "[1]", returns
            // null.
            return JsonParser.parseString(jsonString).getAsJsonObject();
        } catch (Exception ignored) {}
        return null;
    }

    public static JsonObject getJsonObject(JsonArray jsonArray, int index) {
        try {
            return jsonArray.get(index).getAsJsonObject();
        } catch (Exception ignored) {}
        return null;
    }

    public static JsonObject getJsonObject(JsonObject jsonObject, String name) {
        try {
            // A missing member returns null straight from Gson. A member of another type fails the
            // cast and is caught.
            return jsonObject.getAsJsonObject(name);
        } catch (Exception ignored) {}
        return null;
    }

    public static JsonArray getJsonArray(String jsonString) {
        try {
            return JsonParser.parseString(jsonString).getAsJsonArray();
        } catch (Exception ignored) {}
        return null;
    }

    public static JsonArray getJsonArray(JsonObject jsonObject, String name) {
        try {
            return jsonObject.getAsJsonArray(name);
        } catch (Exception ignored) {}
        return null;
    }

    public static String getString(JsonObject jsonObject, String name) {
        try {
            // A number gives its text, so 5 becomes "5". A missing member, JSON null or an object
            // member throws and yields "".
            return jsonObject.get(name).getAsString();
        } catch (Exception ignored) {}
        return "";
    }

    public static String getString(JsonArray jsonArray, int index) {
        try {
            return jsonArray.get(index).getAsString();
        } catch (Exception ignored) {}
        return "";
    }

    public static List<String> getStringArray(JsonArray jsonArray) {
        List<String> stringArray = new ArrayList<>();
        try {
            // One non-primitive element, such as a nested object, discards the whole list and
            // returns null.
            for (JsonElement element : jsonArray) {
                stringArray.add(element.getAsString());
            }
            return stringArray;
        } catch (Exception ignored) {}
        return null;
    }

    public static boolean getBoolean(JsonObject jsonObject, String name) {
        try {
            // A string member is parsed, so "true" gives true, while the number 1 gives false.
            return jsonObject.get(name).getAsBoolean();
        } catch (Exception ignored) {}
        return false;
    }

    public static double getDouble(JsonObject jsonObject, String name) {
        try {
            // Numeric strings also parse, so "2.5" gives 2.5.
            return jsonObject.get(name).getAsDouble();
        } catch (Exception ignored) {}
        return -1;
    }

    public static int getInt(JsonObject jsonObject, String name) {
        try {
            // A number with a fraction is truncated, so 2.7 gives 2. The string "2.7" fails to
            // parse and yields -1.
            return jsonObject.get(name).getAsInt();
        } catch (Exception ignored) {}
        return -1;
    }

    public static int getInt(JsonArray jsonArray, int index) {
        try {
            return jsonArray.get(index).getAsInt();
        } catch (Exception ignored) {}
        return -1;
    }

    public static long getLong(JsonObject jsonObject, String name) {
        try {
            return jsonObject.get(name).getAsLong();
        } catch (Exception ignored) {}
        return -1;
    }

    public static boolean has(JsonObject jsonObject, String memberName) {
        // Unlike the readers, this throws on a null object. A member present with JSON null still
        // counts as present.
        return jsonObject.has(memberName);
    }
}

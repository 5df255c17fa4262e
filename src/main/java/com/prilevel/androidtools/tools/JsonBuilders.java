/*
 * Builds Gson instances that share one rule: field names are mapped by a custom strategy, fields
 * marked with Exclude are skipped, and DateTimeHolder goes through the project's serializer and
 * deserializer. It is reached through a static instance set by setInstance. Its naming strategy
 * calls Functions.getInstance(), which must already be set. Subclasses can override
 * getNamingStrategy.
 */
package com.prilevel.androidtools.tools;

import com.prilevel.androidtools.holder.DateTimeHolder;
import com.prilevel.androidtools.json.Exclude;
import com.prilevel.androidtools.json.deserializer.DateTimeJsonDeserializer;
import com.prilevel.androidtools.json.serializer.DateTimeJsonSerializer;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Field;

public class JsonBuilders {

    private static JsonBuilders instance;

    public static JsonBuilders getInstance() {
        return instance;
    }

    public static void setInstance(JsonBuilders instance) {
        JsonBuilders.instance = instance;
    }

    public GsonBuilder getDefault() {
        // Returns a new builder on each call, so callers can add adapters before create(). The
        // serializer and deserializer are registered separately, and Gson applies each in its own
        // direction.
        return new GsonBuilder()
                .setFieldNamingStrategy(getNamingStrategy())
                .setExclusionStrategies(new AnnotationExclusionStrategy())
                .registerTypeAdapter(DateTimeHolder.class, new DateTimeJsonSerializer())
                .registerTypeAdapter(DateTimeHolder.class, new DateTimeJsonDeserializer());
    }

    public Gson getAdapter() {
        return getDefault().create();
    }

    /**
     * For the order history answers (past orders with their GPS points); same naming and date
     * rules as getAdapter.
     */
    public Gson getOrdersHistoryAdapter() {
        return getAdapter();
    }

    protected FieldNamingStrategy getNamingStrategy() {
        return new CustomNamingStrategy();
    }

    private static class CustomNamingStrategy implements FieldNamingStrategy {

        @Override
        public String translateName(Field field) {
            // The pattern strips only a leading "is": "isActive" becomes "Active" and then
            // "active", and "issue" becomes "sue". A field named exactly "is" leaves "", and
            // decapitalize throws on it.
            return Functions.getInstance().decapitalize(field.getName().replaceFirst("^((is)?)", ""));
        }

    }

    private static class AnnotationExclusionStrategy implements ExclusionStrategy {

        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            // Exclusion strategies apply to both serializing and deserializing, so annotated
            // fields are neither written nor read. No whole class is skipped.
            return f.getAnnotation(Exclude.class) != null;
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }

    }

}

/*
 * Converts between JSON values and Java objects for rpc parameters and results, first checking a
 * registry of converters keyed by exact class. Reading returns null for an absent or null key,
 * then tries a registered converter, then String, boolean, int, long, double, enums, JSONObject
 * and JSONArray in that order; any other type throws. Writing stores JSONObject.NULL for null,
 * otherwise the converter's output or the value itself.
 */
package ru.cymebex.json.convert;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads method parameters from JSON and writes results to JSON. Types with a registered converter
 * go through it; the others are the plain JSON types, numbers, booleans and enums by name.
 */
public class JSONCaster {
    /**
     * The concurrent map lets converters be registered while other threads are converting values.
     */
    private final Map<Class<?>, JSONCustomTypeConverter<?>> converters = new ConcurrentHashMap<>();

    public <T> void addConverter(Class<T> type, JSONCustomTypeConverter<T> converter) {
        // Registering the same class again replaces the earlier converter.
        converters.put(type, converter);
    }

    /**
     * A missing key or JSON null gives null.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Object castValueFromJSONMap(JSONObject json, String key, Class<?> type) {
        if (json.isNull(key)) {
            return null;
        }
        // Lookup is by exact class, so a converter for a supertype is not used for its subclasses,
        // and a registered converter takes precedence over every built-in case below, String
        // included.
        JSONCustomTypeConverter<?> converter = converters.get(type);
        if (converter != null) {
            return converter.fromJSON(json.get(key));
        }
        if (type == String.class) {
            return json.getString(key);
        }
        if (type == boolean.class || type == Boolean.class) {
            return json.getBoolean(key);
        }
        if (type == int.class || type == Integer.class) {
            return json.getInt(key);
        }
        if (type == long.class || type == Long.class) {
            return json.getLong(key);
        }
        if (type == double.class || type == Double.class) {
            return json.getDouble(key);
        }
        if (type.isEnum()) {
            return json.getEnum((Class<Enum>) type, key);
        }
        if (type == JSONObject.class) {
            return json.getJSONObject(key);
        }
        if (type == JSONArray.class) {
            return json.getJSONArray(key);
        }
        throw new IllegalArgumentException("No conversion from JSON to " + type.getName());
    }

    @SuppressWarnings("unchecked")
    public void putToJSONObject(JSONObject json, String key, Object value) {
        if (value == null) {
            json.put(key, JSONObject.NULL);
            return;
        }
        // The key is the runtime class, so an instance of an unregistered subclass is handed to
        // JSONObject.put unconverted.
        JSONCustomTypeConverter<Object> converter = (JSONCustomTypeConverter<Object>) converters.get(value.getClass());
        json.put(key, converter == null ? value : converter.toJSON(value));
    }
}

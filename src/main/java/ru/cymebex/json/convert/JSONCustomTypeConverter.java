package ru.cymebex.json.convert;

/**
 * Converts values of one Java type from and to JSON for JSONCaster.
 * @param <T> Java type
 */
public interface JSONCustomTypeConverter<T> {
    /**
     * @param json the value as read from a JSONObject (JSONObject, JSONArray, String, Number or Boolean)
     */
    T fromJSON(Object json);

    /**
     * @return a value that a JSONObject can hold
     */
    Object toJSON(T value);
}

package com.zenrovik.ads.internal.model;

import org.json.JSONArray;

import com.zenrovik.ads.internal.Utils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Model classes fill themselves from JSON. type is the full declared type, so a generic class
 * such as ServerModel<T> can read its type argument from it.
 */
public interface JsonDeserializable {

    void deserialize(String json, Type type) throws Exception;

    class Deserialize {

        /**
         * Handles String, List<X> (a JSON array of X) and classes implementing
         * JsonDeserializable, which need a no-arg constructor. Anything else, a null type or
         * empty JSON gives null.
         */
        @SuppressWarnings("unchecked")
        public static <T> T deserialize(Type type, String json) throws Exception {
            if (type == null || json == null || json.isEmpty()) {
                return null;
            }
            Class<?> rawType = getRawType(type);
            if (rawType == String.class) {
                return (T) json;
            }
            if (rawType == List.class) {
                Type elementType = Utils.getGenericType(type);
                JSONArray array = new JSONArray(json);
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    // optString gives a nested object or array as its JSON text.
                    list.add(deserialize(elementType, array.optString(i)));
                }
                return (T) list;
            }
            if (rawType != null && JsonDeserializable.class.isAssignableFrom(rawType)) {
                JsonDeserializable instance = (JsonDeserializable) rawType.getDeclaredConstructor().newInstance();
                instance.deserialize(json, type);
                return (T) instance;
            }
            return null;
        }

        private static Class<?> getRawType(Type type) {
            if (type instanceof Class) {
                return (Class<?>) type;
            }
            if (type instanceof ParameterizedType) {
                return (Class<?>) ((ParameterizedType) type).getRawType();
            }
            return null;
        }
    }
}

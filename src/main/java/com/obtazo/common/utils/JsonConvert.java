/*
 * Converts between JSON text, org.json objects, maps and Java objects, with one shared Gson
 * instance doing object serialization. map2Json builds an org.json JSONObject, re-parsing Gson
 * output for collection, array and other object values, while json2Map uses org.json alone. The
 * fromJson helpers return null for empty or null input. GsonList supplies the List<T> type that
 * Gson needs to deserialize a typed list.
 */
package com.obtazo.common.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonConvert {

    private static Gson gson = new Gson();

    public static String map2Json(Map<String, Object> map) {
        JSONObject jsonObject = new JSONObject();
        Iterator iter = map.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            try {
                Object value = map.get(key);
                // Collections and arrays are serialized by Gson and re-parsed as a JSONArray, and
                // the listed boxed primitives are stored as they are. Any other non-null value
                // becomes a nested JSONObject through Gson. Null values are dropped, so their key
                // is absent. A JSONException skips only the key that caused it.
                if (value instanceof Collection<?> || value instanceof Object[]) {
                    JSONArray jsonArray = new JSONArray(toJson(value));
                    jsonObject.put(key, jsonArray);
                } else if (value instanceof String || value instanceof Integer
                        || value instanceof Boolean || value instanceof Long
                        || value instanceof Double || value instanceof Float) {
                    jsonObject.put(key, value);
                } else if (value != null) {
                    JSONObject object = new JSONObject(toJson(value));
                    jsonObject.put(key, object);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject.toString();
    }

    public static Map<String, Object> json2Map(String json) {
        try {
            if (TextUtils.isEmpty(json)) {
                return null;
            }
            Map<String, Object> map = new HashMap<>();
            JSONObject jsonObject = new JSONObject(json);
            Iterator iter = jsonObject.keys();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                // Values keep their org.json types, so nested objects and arrays stay JSONObject
                // and JSONArray rather than maps or lists.
                map.put(key, jsonObject.get(key));
            }
            return map;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static <T> String toJson(Object t) {
        return gson.toJson(t);
    }

    public static <T> JSONObject toJsonObject(T t) throws JSONException {
        return new JSONObject(gson.toJson(t));
    }

    public static <T> T fromJson(String json, Class<T> classType) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return gson.fromJson(json, classType);
    }

    public static <T> T fromJsonObject(JsonObject jsonObject, Class<T> classType) {
        if (jsonObject == null) {
            return null;
        }
        return gson.fromJson(jsonObject, classType);
    }

    public static <T> List<T> fromJsonArray(String json, Class<T> classType) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return gson.fromJson(json, new GsonList<>(classType));
    }

    public static <T> String toJsonArray(List<T> list) {
        // A null or empty list gives null rather than "[]".
        if (list == null || list.isEmpty()) {
            return null;
        }
        return gson.toJson(list);
    }

    /**
     * Minimal ParameterizedType describing List<wrapped> with no owner type, so Gson builds each
     * element as wrapped instead of a generic map.
     */
    static class GsonList<T> implements ParameterizedType {
        private Class<?> wrapped;

        public GsonList(Class<T> wrapped) {
            this.wrapped = wrapped;
        }

        @Override
        public Type[] getActualTypeArguments() {
            return new Type[]{wrapped};
        }

        @Override
        public Type getRawType() {
            return List.class;
        }

        @Override
        public Type getOwnerType() {
            return null;
        }
    }
}

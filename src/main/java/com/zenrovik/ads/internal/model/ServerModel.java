/*
 * Parses a server response envelope. code, time, message and country are read directly, and the
 * raw "data" text goes to JsonDeserializable.Deserialize with the type argument that
 * Utils.getGenericType extracts from the given Type. The nested Data class repeats this for its
 * "videos" value, so a type such as ServerModel<Data<X>> is unwrapped one level per class.
 */
package com.zenrovik.ads.internal.model;

import com.zenrovik.ads.internal.Utils;

import java.lang.reflect.Type;

import org.json.JSONObject;

/**
 * 服务器响应信息
 */

public class ServerModel<T> implements JsonDeserializable {
    /**
     * A response code of 0 marks success.
     */
    public static final int CODE_SUCCESS = 0;

    private int code;
    private long time;
    private String country;
    private String message;
    private T data;

    public void setCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountry() {
        return country;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setData(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }

    @Override
    public void deserialize(String json, Type type) throws Exception {
        JSONObject jsonObject = new JSONObject(json);
        // Missing numeric keys give 0 and missing strings an empty string; "data" is passed on as
        // its JSON text, or empty when absent.
        code = jsonObject.optInt("code");
        time = jsonObject.optLong("time");
        message = jsonObject.optString("message");
        country = jsonObject.optString("country");
        //把data反序列化为实际类型的对象
        data = JsonDeserializable.Deserialize.deserialize(Utils.getGenericType(type), jsonObject.optString("data"));
    }

    /**
     * Wraps the "videos" value of the data object; its type comes from the type argument of the
     * Type handed to deserialize.
     */
    public static class Data<V> implements JsonDeserializable {
        private V videos;

        public V getVideos() {
            return videos;
        }

        public void setVideos(V videos) {
            this.videos = videos;
        }

        @Override
        public void deserialize(String json, Type type) throws Exception {
            JSONObject jsonObject = new JSONObject(json);
            videos = JsonDeserializable.Deserialize.deserialize(Utils.getGenericType(type), jsonObject.optString("videos"));
        }
    }
}

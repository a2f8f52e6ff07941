package com.pridalor.nm.model.message;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Turns request messages into their wire JSON. A class that names its wire fields with
 * @SerializedName (itself or a superclass) sends only those, leaving out app-side state; a plain
 * holder sends its fields with PascalCase names. A Calendar goes out as an API date.
 */
public final class MessageJson {

    public static final Gson GSON = new GsonBuilder()
            .setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes f) {
                    return f.getAnnotation(SerializedName.class) == null && namesWireFields(f.getDeclaringClass());
                }

                @Override
                public boolean shouldSkipClass(Class<?> clazz) {
                    return false;
                }
            })
            .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
            .registerTypeHierarchyAdapter(Calendar.class,
                    (JsonSerializer<Calendar>) (src, typeOfSrc, context) -> new JsonPrimitive(date(src)))
            .create();

    private MessageJson() {
    }

    private static boolean namesWireFields(Class<?> clazz) {
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(SerializedName.class)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The API date text, "yyyy-MM-dd HH:mm" in UTC, or null for no date.
     */
    public static String date(Calendar calendar) {
        if (calendar == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(calendar.getTime());
    }

    public static JSONObject toJson(Object message) {
        try {
            return new JSONObject(GSON.toJson(message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The "Message" value of a request: a JSONObject as is, a String holding a JSON object as that
     * object (any other String as itself), anything else through Gson.
     */
    public static Object toWire(Object message) {
        if (message == null) {
            return new JSONObject();
        }
        if (message instanceof JSONObject) {
            return message;
        }
        if (message instanceof String) {
            String text = ((String) message).trim();
            if (text.startsWith("{")) {
                try {
                    return new JSONObject(text);
                } catch (JSONException ignored) {
                }
            }
            return message;
        }
        return toJson(message);
    }
}

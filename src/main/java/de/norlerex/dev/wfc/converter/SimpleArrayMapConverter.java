/*
 * Converts between a Gson JSON object and a SimpleArrayMap of String keys to values by storing
 * each value's runtime class name alongside it. Serializing writes each key as an object with
 * "value" and "dataType" members. Deserializing reads that shape back, resolves the class name
 * against a fixed list and parses the value as that class. Entries whose class is not in the list
 * are dropped, so only those types round-trip.
 */
package de.norlerex.dev.wfc.converter;

import androidx.collection.SimpleArrayMap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

public class SimpleArrayMapConverter implements JsonDeserializer<SimpleArrayMap<String, Object>>, JsonSerializer<SimpleArrayMap<String, Object>> {

    /** The value types an entry may name (those TypeConverter converts); any other name counts as not found. */
    private static final List<Class<?>> DATA_TYPES = Arrays.asList(String.class, Integer.class, Double.class, Float.class, Long.class, GregorianCalendar.class, Boolean.class);

    /**
     * Compares fully qualified names: "java.lang.Integer" yields Integer.class, while "Integer"
     * throws.
     */
    private static Class<?> dataType(String name) throws ClassNotFoundException {
        for (Class<?> type : DATA_TYPES) if (type.getName().equals(name)) return type;
        throw new ClassNotFoundException(name);
    }

    @Override
    public SimpleArrayMap<String, Object> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Uses a plain Gson instance with no adapters registered, so each value is parsed with
        // default rules for its named class.
        Gson gson = new GsonBuilder().create();
        SimpleArrayMap<String, Object> value = new SimpleArrayMap<>();
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
            JsonObject jO = entry.getValue().getAsJsonObject();
            try {
                // Only an unlisted class name is skipped; other malformed entries still throw.
                value.put(entry.getKey(), gson.fromJson(jO .get("value"), dataType(jO .get("dataType").getAsString())));
            } catch (ClassNotFoundException ignored) {
                /* Nichts tun */
            }
        }
        return value;
    }

    @Override
    public JsonElement serialize(SimpleArrayMap<String, Object> src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject jo = new JsonObject();
        for (int i = 0; i < src.size(); i++) {
            JsonObject jO  = new JsonObject();
            jO .add("value", context.serialize(src.valueAt(i)));
            // getName produces the fully qualified form that dataType matches, for example
            // java.lang.Double for 1.5.
            jO .add("dataType", context.serialize(src.valueAt(i).getClass().getName()));
            jo.add(src.keyAt(i) , jO );
        }
        return jo;
    }
}

/*
 * Maps DataType to the integer codes 1 to 4 in JSON. Unlike the converters that return null, this
 * one reads any unknown code, including 0, as STRING. STRING and any constant without a case are
 * written as 0, so a STRING value round-trips through the default branches of both switches.
 */
package de.norlerex.dev.wfc.converter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import de.norlerex.dev.wfc.enums.DataType;

import java.lang.reflect.Type;

public class DataTypeConverter implements JsonDeserializer<DataType>, JsonSerializer<DataType> {

    @Override
    public DataType deserialize(JsonElement element, Type type, JsonDeserializationContext context)  {
        int dataType = element.getAsInt();
        switch (dataType) {
            case 1:
                return DataType.DOUBLE;
            case 2:
                return DataType.BOOLEAN;
            case 3:
                return DataType.LONG;
            case 4:
                return DataType.OPTION;

            // Every code other than 1 to 4 means STRING.
            default:
                return DataType.STRING;
        }
    }

    @Override
    public JsonElement serialize(DataType src, Type typeOfSrc, JsonSerializationContext context)  {
        switch (src) {
            case DOUBLE:
                return context.serialize(1, int.class);
            case BOOLEAN:
                return context.serialize(2, int.class);
            case LONG:
                return context.serialize(3, int.class);
            case OPTION:
                return context.serialize(4, int.class);

            // STRING is written as 0, and deserialize maps 0 back to STRING through its default.
            default:
                return context.serialize(0, int.class);
        }
    }
}

/*
 * Gson adapter that writes a MapStyle as a fixed integer code from 0 to 5 and reads such a code
 * back into the enum. serialize and convertToMapStyle hold the same table in opposite directions,
 * so both switches must change together whenever a style is added or renumbered.
 */
package de.norlerex.dev.wfc.converter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import de.norlerex.dev.wfc.enums.MapStyle;

import java.lang.reflect.Type;

public class MapStyleConverter implements JsonDeserializer<MapStyle>, JsonSerializer<MapStyle> {

    @Override
    public MapStyle deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return convertToMapStyle(json.getAsInt());
    }

    @Override
    public JsonElement serialize(MapStyle src, Type typeOfSrc, JsonSerializationContext context) {
        // Codes come from this switch, not from the enum's declaration order, so reordering the
        // constants leaves stored values unchanged; a constant without a case here is written as
        // 0, the NORMAL code.
        switch (src) {
            case NORMAL:
                return context.serialize(0, int.class);
            case NIGHT:
                return context.serialize(1, int.class);
            case AUBERGINE:
                return context.serialize(2, int.class);
            case RETRO:
                return context.serialize(3, int.class);
            case CYBER:
                return context.serialize(4, int.class);
            case COLOR:
                return context.serialize(5, int.class);
            default:
                return context.serialize(0, int.class);
        }
    }

    private static MapStyle convertToMapStyle(int cat) {
        switch (cat) {
            case 1:
                return MapStyle.NIGHT;
            case 2:
                return MapStyle.AUBERGINE;
            case 3:
                return MapStyle.RETRO;
            case 4:
                return MapStyle.CYBER;
            case 5:
                return MapStyle.COLOR;
            // Every unlisted code, including 0, negatives and anything above 5, yields NORMAL,
            // e.g. 3 gives RETRO and 9 gives NORMAL.
            default:
                return MapStyle.NORMAL;
        }
    }
}

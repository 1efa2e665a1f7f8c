/*
 * Maps ImageType to the codes 0 to 2 in JSON, and deserialization goes through the static
 * convertToImageType. These codes start at 0, with DEVICE as 0. Writing sends OTHER and any
 * constant without a case to 2. Reading a code outside 0 to 2 gives null.
 */
package de.norlerex.dev.wfc.converter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import de.norlerex.dev.wfc.enums.ImageType;

import java.lang.reflect.Type;

public class ImageTypeConverter implements JsonDeserializer<ImageType>, JsonSerializer<ImageType> {

    @Override
    public ImageType deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context)  {
        return ImageTypeConverter.convertToImageType(jsonElement.getAsInt());
    }

    @Override
    public JsonElement serialize(ImageType src, Type typeOfSrc, JsonSerializationContext context)  {
        switch (src) {
            case DEVICE:
                return context.serialize(0, int.class);
            case ORDER:
                return context.serialize(1, int.class);
            // OTHER is written by this default branch and reads back as OTHER.
            default:
                return context.serialize(2, int.class);
        }
    }

    /**
     * Public and static; codes such as -1 or 3 leave the switch and return null.
     */
    public static ImageType convertToImageType(int imageType) {
        switch (imageType) {
            case 0:
                return ImageType.DEVICE;
            case 1:
                return ImageType.ORDER;
            case 2:
                return ImageType.OTHER;
            default:
                break;
        }

        return null;
    }
}

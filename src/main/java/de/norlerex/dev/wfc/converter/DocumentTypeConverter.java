/*
 * Maps DocumentType to the codes 1 to 4 in JSON, and deserialization goes through the static
 * lookup. Writing sends every constant other than IMAGE_ORDER, IMAGE_DEVICE and DOCUMENT_ORDER to
 * 4, so DOCUMENT_DEVICE and any constant without a case come back as DOCUMENT_DEVICE. Reading a
 * code outside 1 to 4 gives null.
 */
package de.norlerex.dev.wfc.converter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import de.norlerex.dev.wfc.enums.DocumentType;

import java.lang.reflect.Type;

public class DocumentTypeConverter implements JsonDeserializer<DocumentType>, JsonSerializer<DocumentType> {

    @Override
    public DocumentType deserialize(JsonElement element, Type type, JsonDeserializationContext context)  {
        return DocumentTypeConverter.convertToDocumentType(element.getAsInt());
    }

    @Override
    public JsonElement serialize(DocumentType src, Type typeOfSrc, JsonSerializationContext context)  {
        switch (src) {
            case IMAGE_ORDER:
                return context.serialize(1, int.class);
            case IMAGE_DEVICE:
                return context.serialize(2, int.class);
            case DOCUMENT_ORDER:
                return context.serialize(3, int.class);
            // DOCUMENT_DEVICE has no case of its own and reaches 4 through this default.
            default:
                return context.serialize(4, int.class);
        }
    }

    /**
     * Public and static; codes outside 1 to 4, such as 0 or 5, leave the switch and return null.
     */
    public static DocumentType convertToDocumentType(int documentType) {
        switch (documentType) {
            case 1:
                return DocumentType.IMAGE_ORDER;
            case 2:
                return DocumentType.IMAGE_DEVICE;
            case 3:
                return DocumentType.DOCUMENT_ORDER;
            case 4:
                return DocumentType.DOCUMENT_DEVICE;
            default:
                break;
        }

        return null;
    }
}

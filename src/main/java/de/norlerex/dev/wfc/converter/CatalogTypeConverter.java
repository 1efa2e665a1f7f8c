/*
 * Translates CatalogType to and from its integer id 1 to 15 in JSON. The two switch statements
 * form a single table that must stay in step: the id read for a constant in deserialize must be
 * the one serialize writes for it. Reading an id outside 1 to 15 yields null. Writing a constant
 * that has no case yields 0, which reads back as null.
 */
package de.norlerex.dev.wfc.converter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import de.norlerex.dev.wfc.enums.CatalogType;

import java.lang.reflect.Type;

public class CatalogTypeConverter implements JsonDeserializer<CatalogType>, JsonSerializer<CatalogType> {

    @Override
    public CatalogType deserialize(JsonElement element, Type type, JsonDeserializationContext context)  {
        // The element must be numeric, because it is read with getAsInt.
        int catTypeId = element.getAsInt();

        // The digit in the address-field constant names differs from their id here:
        // ADDRESS_FIELDS_7_CONSUMER is id 11 and ADDRESS_FIELDS_11_CUSTOMER is id 14.
        switch (catTypeId) {
            case 1:
                return CatalogType.BRANCH;
            case 2:
                return CatalogType.ORDER_TYPE;
            case 3:
                return CatalogType.INSTALL_REASON;
            case 4:
                return CatalogType.INSTALL_SYSTEM_INFORMATION;
            case 5:
                return CatalogType.INSTALL_FAULT;
            case 6:
                return CatalogType.OPTION;
            case 7:
                return CatalogType.INSTALL_TYPE;
            case 8:
                return CatalogType.CHECKLIST;
            case 9:
                return CatalogType.CHECKLIST_ITEM;
            case 10:
                return CatalogType.ALLOWED_CODE;
            case 11:
                return CatalogType.ADDRESS_FIELDS_7_CONSUMER;
            case 12:
                return CatalogType.ADDRESS_FIELDS_8_CONTRACT;
            case 13:
                return CatalogType.ADDRESS_FIELDS_10_PLUMBER;
            case 14:
                return CatalogType.ADDRESS_FIELDS_11_CUSTOMER;
            case 15:
                return CatalogType.DEVICE_TYPES;

            // Unknown ids leave the switch and end in null rather than an exception, so callers
            // must be ready for a null type.
            default:
                break;
        }

        return null;
    }

    @Override
    public JsonElement serialize(CatalogType src, Type typeOfSrc, JsonSerializationContext context)  {
        // Mirrors deserialize: CHECKLIST_ITEM is written as 9, and deserialize maps 9 back to
        // CHECKLIST_ITEM. A new constant needs a case in both switches, or it is written as 0 and
        // lost when read back.
        switch (src) {
            case BRANCH:
                return context.serialize(1, int.class);
            case ORDER_TYPE:
                return context.serialize(2, int.class);
            case INSTALL_REASON:
                return context.serialize(3, int.class);
            case INSTALL_SYSTEM_INFORMATION:
                return context.serialize(4, int.class);
            case INSTALL_FAULT:
                return context.serialize(5, int.class);
            case OPTION:
                return context.serialize(6, int.class);
            case INSTALL_TYPE:
                return context.serialize(7, int.class);
            case CHECKLIST:
                return context.serialize(8, int.class);
            case CHECKLIST_ITEM:
                return context.serialize(9, int.class);
            case ALLOWED_CODE:
                return context.serialize(10, int.class);
            case ADDRESS_FIELDS_7_CONSUMER:
                return context.serialize(11, int.class);
            case ADDRESS_FIELDS_8_CONTRACT:
                return context.serialize(12, int.class);
            case ADDRESS_FIELDS_10_PLUMBER:
                return context.serialize(13, int.class);
            case ADDRESS_FIELDS_11_CUSTOMER:
                return context.serialize(14, int.class);
            case DEVICE_TYPES:
                return context.serialize(15, int.class);

            // 0 lies outside the 1 to 15 range that deserialize recognizes.
            default:
                return context.serialize(0, int.class);
        }
    }
}

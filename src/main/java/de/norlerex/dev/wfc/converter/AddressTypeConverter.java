/*
 * Maps AddressType to and from the integer codes 7 to 12 used in JSON, and deserialization goes
 * through the static lookup. Reading a code outside that range gives null. Writing a constant that
 * has no case gives 0, which reads back as null, so such a value does not survive a round trip.
 */
package de.norlerex.dev.wfc.converter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import de.norlerex.dev.wfc.enums.AddressType;

import java.lang.reflect.Type;

public class AddressTypeConverter implements JsonDeserializer<AddressType>, JsonSerializer<AddressType> {

    @Override
    public AddressType deserialize(JsonElement element, Type type, JsonDeserializationContext context)  {
        // The element must be a JSON number, since the code is read with getAsInt.
        return AddressTypeConverter.convertToAddressType(element.getAsInt());
    }

    @Override
    public JsonElement serialize(AddressType src, Type typeOfSrc, JsonSerializationContext context)  {
        // Codes must match convertToAddressType: PLUMBER is written as 10, and 10 reads back as
        // PLUMBER. Changing only one of the two switches breaks the round trip.
        switch (src) {
            case CONSUMER:
                return context.serialize(7, int.class);
            case CONTRACT:
                return context.serialize(8, int.class);
            case BILL:
                return context.serialize(9, int.class);
            case PLUMBER:
                return context.serialize(10, int.class);
            case CUSTOMER:
                return context.serialize(11, int.class);
            case DEVICE:
                return context.serialize(12, int.class);

            default:
                return context.serialize(0, int.class);
        }
    }

    /**
     * Public and static. Any code other than 7 to 12, including the 0 that serialize writes by
     * default, returns null.
     */
    public static AddressType convertToAddressType(int addressType) {
        switch (addressType) {
            case 7:
                return AddressType.CONSUMER;
            case 8:
                return AddressType.CONTRACT;
            case 9:
                return AddressType.BILL;
            case 10:
                return AddressType.PLUMBER;
            case 11:
                return AddressType.CUSTOMER;
            case 12:
                return AddressType.DEVICE;
            default:
                return null;
        }
    }
}

/*
 * Gson adapter that writes an OrderType as its integer id and restores it from the ORDER_TYPE
 * catalog of the CatalogService singleton.
 */
package de.norlerex.dev.wfc.converter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import de.norlerex.dev.wfc.enums.CatalogType;
import de.norlerex.dev.wfc.model.OrderType;
import de.norlerex.dev.wfc.services.CatalogService;

import java.lang.reflect.Type;

public class OrderTypeConverter implements JsonDeserializer<OrderType>, JsonSerializer<OrderType> {

    @Override
    public OrderType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // The JSON value must be readable as an int; it is looked up with getElemetById and the
        // found element is wrapped in a new OrderType.
        return new OrderType(CatalogService.getInstance().getCatalogByType(CatalogType.ORDER_TYPE).getElemetById(json.getAsInt()));
    }

    @Override
    public JsonElement serialize(OrderType src, Type typeOfSrc, JsonSerializationContext context) {
        // The output is just the id, e.g. 2, mirroring deserialize.
        return context.serialize(src.getId(), int.class);
    }
}

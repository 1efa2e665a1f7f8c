/*
 * Gson adapter that writes an Option as its integer id and restores it from the OPTION catalog of
 * the CatalogService singleton.
 */
package de.norlerex.dev.wfc.converter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import de.norlerex.dev.wfc.enums.CatalogType;
import de.norlerex.dev.wfc.model.Option;
import de.norlerex.dev.wfc.services.CatalogService;

import java.lang.reflect.Type;

public class OptionConverter implements JsonDeserializer<Option>, JsonSerializer<Option> {

    @Override
    public Option deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // The int is resolved through getElemetById and the result is wrapped in a new Option, so
        // decoding depends on the catalog's current contents.
        return new Option(CatalogService.getInstance().getCatalogByType(CatalogType.OPTION).getElemetById(json.getAsInt()));
    }

    @Override
    public JsonElement serialize(Option src, Type typeOfSrc, JsonSerializationContext context) {
        // Only the id is written, e.g. id 12 becomes 12.
        return context.serialize(src.getId(), int.class);
    }
}

/*
 * Reads a JSON number as an install reason id and builds an InstallReason from the matching
 * element of the CatalogService singleton's INSTALL_REASON catalog; writing stores only the
 * reason's id. The catalog must be available before deserialization.
 */
package de.norlerex.dev.wfc.converter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import de.norlerex.dev.wfc.enums.CatalogType;
import de.norlerex.dev.wfc.model.InstallReason;
import de.norlerex.dev.wfc.services.CatalogService;

import java.lang.reflect.Type;

public class InstallReasonConverter implements JsonDeserializer<InstallReason>, JsonSerializer<InstallReason> {

    @Override
    public InstallReason deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context)  {
        CatalogService catalogService = CatalogService.getInstance();

        // The lookup uses the INSTALL_REASON catalog only, and the result goes straight into the
        // constructor.
        return new InstallReason(catalogService.getCatalogByType(CatalogType.INSTALL_REASON)
                .getElemetById(jsonElement.getAsInt()));
    }

    @Override
    public JsonElement serialize(InstallReason src, Type typeOfSrc, JsonSerializationContext context)  {
        return context.serialize(src.getId(), int.class);
    }
}

/*
 * Reads a JSON number as an install fault id and builds an InstallFault from the matching element
 * of the CatalogService singleton's INSTALL_FAULT catalog; writing stores only the fault's id. The
 * catalog must be available before deserialization.
 */
package de.norlerex.dev.wfc.converter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import de.norlerex.dev.wfc.enums.CatalogType;
import de.norlerex.dev.wfc.model.InstallFault;
import de.norlerex.dev.wfc.services.CatalogService;

import java.lang.reflect.Type;

public class InstallFaultConverter implements JsonDeserializer<InstallFault>, JsonSerializer<InstallFault> {

    @Override
    public InstallFault deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context)  {
        CatalogService catalogService = CatalogService.getInstance();

        // The lookup uses the INSTALL_FAULT catalog only, and the result goes straight into the
        // constructor.
        return new InstallFault(catalogService.getCatalogByType(CatalogType.INSTALL_FAULT)
                .getElemetById(jsonElement.getAsInt()));
    }

    @Override
    public JsonElement serialize(InstallFault src, Type typeOfSrc, JsonSerializationContext context)  {
        return context.serialize(src.getId(), int.class);
    }
}

/*
 * Gson adapter that stores an InstallSystemInformationElement as its integer id. It rebuilds the
 * element by looking that id up in the install-system-information catalog of the CatalogService
 * singleton.
 */
package de.norlerex.dev.wfc.converter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import de.norlerex.dev.wfc.enums.CatalogType;
import de.norlerex.dev.wfc.model.InstallSystemInformationElement;
import de.norlerex.dev.wfc.services.CatalogService;

import java.lang.reflect.Type;

public class InstallSystemInformationElementConverter implements JsonDeserializer<InstallSystemInformationElement>, JsonSerializer<InstallSystemInformationElement> {

    @Override
    public InstallSystemInformationElement deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // The JSON value is read as an int and passed to getElemetById, and the returned catalog
        // element is wrapped in a new InstallSystemInformationElement, so the result depends on
        // what the catalog holds when this runs.
        return new InstallSystemInformationElement(CatalogService.getInstance().getCatalogByType(CatalogType.INSTALL_SYSTEM_INFORMATION).getElemetById(json.getAsInt()));
    }

    @Override
    public JsonElement serialize(InstallSystemInformationElement src, Type typeOfSrc, JsonSerializationContext context) {
        // Only the id is written, e.g. an element with id 7 becomes the bare number 7, which
        // deserialize turns back into an element.
        return context.serialize(src.getId(), int.class);
    }
}

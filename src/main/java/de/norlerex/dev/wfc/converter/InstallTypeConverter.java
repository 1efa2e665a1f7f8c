/*
 * Gson adapter that writes an InstallType as its integer id and restores it from the install-type
 * catalog of the CatalogService singleton.
 */
package de.norlerex.dev.wfc.converter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import de.norlerex.dev.wfc.enums.CatalogType;
import de.norlerex.dev.wfc.model.InstallType;
import de.norlerex.dev.wfc.services.CatalogService;

import java.lang.reflect.Type;

public class InstallTypeConverter implements JsonDeserializer<InstallType>, JsonSerializer<InstallType> {

    @Override
    public InstallType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // The id is read as an int and resolved through getElemetById on the INSTALL_TYPE catalog,
        // so a stored value is only as meaningful as that catalog's current contents.
        return new InstallType(CatalogService.getInstance().getCatalogByType(CatalogType.INSTALL_TYPE).getElemetById(json.getAsInt()));
    }

    @Override
    public JsonElement serialize(InstallType src, Type typeOfSrc, JsonSerializationContext context) {
        // Only the id goes into the JSON, e.g. id 3 is written as 3.
        return context.serialize(src.getId(), int.class);
    }
}

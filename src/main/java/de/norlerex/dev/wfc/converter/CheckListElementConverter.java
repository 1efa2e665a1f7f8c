/*
 * Reads a JSON number as a checklist id and builds a ChecklistElement from the matching element of
 * the CatalogService singleton's CHECKLIST catalog; writing stores only the element's id. The
 * catalog must be available before deserialization.
 */
package de.norlerex.dev.wfc.converter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import de.norlerex.dev.wfc.enums.CatalogType;
import de.norlerex.dev.wfc.model.ChecklistElement;
import de.norlerex.dev.wfc.services.CatalogService;

import java.lang.reflect.Type;

public class CheckListElementConverter implements JsonDeserializer<ChecklistElement>, JsonSerializer<ChecklistElement> {

    @Override
    public ChecklistElement deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context)  {
        CatalogService catalogService = CatalogService.getInstance();

        // The lookup uses the CHECKLIST catalog only, not CHECKLIST_ITEM, and the result goes
        // straight into the constructor.
        return new ChecklistElement(catalogService.getCatalogByType(CatalogType.CHECKLIST)
                .getElemetById(jsonElement.getAsInt()));
    }

    @Override
    public JsonElement serialize(ChecklistElement src, Type typeOfSrc, JsonSerializationContext context)  {
        return context.serialize(src.getId(), int.class);
    }
}

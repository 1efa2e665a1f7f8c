/*
 * Reads a JSON number as a checklist item id and builds a ChecklistItemElement from the matching
 * element of the CatalogService singleton's CHECKLIST_ITEM catalog; writing stores only the
 * element's id. The catalog must be available before deserialization.
 */
package de.norlerex.dev.wfc.converter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import de.norlerex.dev.wfc.enums.CatalogType;
import de.norlerex.dev.wfc.model.ChecklistItemElement;
import de.norlerex.dev.wfc.services.CatalogService;

import java.lang.reflect.Type;

public class ChecklistItemElementConverter implements JsonDeserializer<ChecklistItemElement>, JsonSerializer<ChecklistItemElement> {

    @Override
    public ChecklistItemElement deserialize(JsonElement element, Type type, JsonDeserializationContext context)  {
        CatalogService catalogService = CatalogService.getInstance();

        // The lookup uses the CHECKLIST_ITEM catalog only, and whatever getElemetById returns goes
        // straight into the constructor.
        return new ChecklistItemElement(catalogService.getCatalogByType(CatalogType.CHECKLIST_ITEM)
                .getElemetById(element.getAsInt()));
    }

    @Override
    public JsonElement serialize(ChecklistItemElement src, Type typeOfSrc, JsonSerializationContext context)  {
        return context.serialize(src.getId(), int.class);
    }
}

/*
 * Reads a JSON number as a branch id and builds a Branch from the matching element of the
 * CatalogService singleton's branch catalog; writing turns a Branch back into its bare id. The
 * branch catalog must be available before deserialization, and only the id is stored in JSON.
 */
package de.norlerex.dev.wfc.converter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import de.norlerex.dev.wfc.enums.CatalogType;
import de.norlerex.dev.wfc.model.Branch;
import de.norlerex.dev.wfc.services.CatalogService;

import java.lang.reflect.Type;

public class BranchConverter implements JsonDeserializer<Branch>, JsonSerializer<Branch> {

    @Override
    public Branch deserialize(JsonElement element, Type type, JsonDeserializationContext context)  {
        CatalogService catalogService = CatalogService.getInstance();

        // The id is looked up in the BRANCH catalog only, and whatever getElemetById returns goes
        // straight into the Branch constructor.
        return new Branch(catalogService.getCatalogByType(CatalogType.BRANCH).getElemetById(element.getAsInt()));
    }

    @Override
    public JsonElement serialize(Branch src, Type typeOfSrc, JsonSerializationContext context)  {
        return context.serialize(src.getId(), int.class);
    }
}

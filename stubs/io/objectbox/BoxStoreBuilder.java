// Stand-in for io.objectbox.BoxStoreBuilder (objectbox-java), used by the generated MyObjectBox and
// DatabaseService. build() makes an in-memory BoxStore, after checking that every registered entity
// is in the model with the same entity and property ids.
package io.objectbox;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BoxStoreBuilder {

    private final byte[] model;
    final List<EntityInfo<?>> entityInfoList = new ArrayList<>();
    Object context;

    public BoxStoreBuilder(byte[] model) {
        if (model == null) {
            throw new IllegalArgumentException("Model may not be null");
        }
        this.model = model;
    }

    public void entity(EntityInfo<?> entityInfo) {
        entityInfoList.add(entityInfo);
    }

    public BoxStoreBuilder androidContext(Object context) {
        if (context == null) {
            throw new NullPointerException("Context may not be null");
        }
        this.context = context;
        return this;
    }

    /**
     * The context given to androidContext is kept but never used, and no directory is opened. So
     * each build makes a separate empty store. ObjectBox opens the store's files, and it refuses a
     * second open store on the same directory.
     */
    public BoxStore build() {
        // "entity <name>" -> its id, "<entity name>.<property name>" -> the property id
        Map<String, Integer> ids = new HashMap<>();
        String entity = null;
        for (String line : new String(model, StandardCharsets.UTF_8).split("\n")) {
            String[] parts = line.split(" ");
            if (parts[0].equals("entity")) {
                entity = parts[1];
                ids.put("entity " + entity, Integer.parseInt(parts[2]));
            } else if (parts[0].equals("property")) {
                ids.put(entity + "." + parts[1], Integer.parseInt(parts[2]));
            }
        }
        for (EntityInfo<?> info : entityInfoList) {
            check(ids.get("entity " + info.getDbName()), info.getEntityId(), "Entity " + info.getDbName());
            for (Property<?> property : info.getAllProperties()) {
                check(ids.get(info.getDbName() + "." + property.dbName), property.id,
                        "Property " + info.getDbName() + "." + property.dbName);
            }
        }
        return new BoxStore(this);
    }

    private static void check(Integer modelId, int id, String what) {
        if (modelId == null || modelId != id) {
            throw new IllegalStateException(what + " has ID " + id + ", but the model has " + modelId);
        }
    }
}

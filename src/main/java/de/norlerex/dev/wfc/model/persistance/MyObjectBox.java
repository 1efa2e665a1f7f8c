/*
 * Builds the binary ObjectBox model for eight entities and returns a BoxStoreBuilder preloaded
 * with that model and with each entity's EntityInfo instance. getModel first declares the last
 * used entity, index and relation ids, then calls one builder method per entity. Each of those
 * methods names the entity, gives its id and uid and the last property id, and lists every
 * property with its type code, id, uid, flags and any index id, closing with entityDone.
 */
package de.norlerex.dev.wfc.model.persistance;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;

public class MyObjectBox {

    /**
     * Registers the same eight entities, in the same order, that getModel builds. Each registered
     * EntityInfo carries the name and entity id used for it in the model, for example ImageData
     * with 3 and MapSettingsData with 4.
     */
    public static BoxStoreBuilder builder() {
        BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
        builder.entity(CatalogData_.__INSTANCE);
        builder.entity(FreeOrderTaskData_.__INSTANCE);
        builder.entity(ImageData_.__INSTANCE);
        builder.entity(MapSettingsData_.__INSTANCE);
        builder.entity(OrderData_.__INSTANCE);
        builder.entity(ProzKonData_.__INSTANCE);
        builder.entity(SettingsData_.__INSTANCE);
        builder.entity(ThisAndThat_.__INSTANCE);
        return builder;
    }

    private static byte[] getModel() {
        ModelBuilder mb = new ModelBuilder();
        // The last entity id and uid equal those of ThisAndThat (12), the highest entity id
        // declared. The last index id and uid equal the index on ThisAndThat.key (13), the highest
        // of the index ids used here, which are 1 to 9 and 13.
        mb.lastEntityId(12, 5181005967026888715L);
        mb.lastIndexId(13, 1320662606106964360L);
        // No entity declares a relation, so the last relation id stays 0.
        mb.lastRelationId(0, 0L);
        buildEntityCatalogData(mb);
        buildEntityFreeOrderTaskData(mb);
        buildEntityImageData(mb);
        buildEntityMapSettingsData(mb);
        buildEntityOrderData(mb);
        buildEntityProzKonData(mb);
        buildEntitySettingsData(mb);
        buildEntityThisAndThat(mb);
        // Each entity is closed with entityDone before the next mb.entity call, and build runs
        // only after all eight are done.
        return mb.build();
    }

    private static void buildEntityCatalogData(ModelBuilder mb) {
        ModelBuilder.EntityBuilder eb = mb.entity("CatalogData");
        // lastPropertyId repeats the id and uid of the final property (created, 4), and the
        // property ids run from 1 to 4 without gaps.
        eb.id(1, 5654406395292959529L).lastPropertyId(4, 8944204149530446795L);
        eb.property("id", 6)
                .id(1, 1798702699623086520L).flags(3);
        eb.property("type", 9)
                .id(2, 6353223436698491212L).flags(2080).indexId(1, 8698212065515581475L);
        eb.property("data", 9)
                .id(3, 4495027686150938907L);
        eb.property("created", 6)
                .id(4, 8944204149530446795L).flags(2);
        eb.entityDone();
    }

    private static void buildEntityFreeOrderTaskData(ModelBuilder mb) {
        ModelBuilder.EntityBuilder eb = mb.entity("FreeOrderTaskData");
        eb.id(2, 8105443753600487099L).lastPropertyId(5, 2570527079531502047L);
        eb.flags(1);
        eb.property("id", 6)
                .id(1, 5768211499909561016L).flags(1);
        eb.property("internalId", 6)
                .id(2, 3565894901974841985L);
        eb.property("data", 9)
                .id(3, 5193190798183404439L);
        eb.property("created", 6)
                .id(4, 1609655876440612109L).flags(2);
        eb.property("syncState", 9)
                .id(5, 2570527079531502047L);
        eb.entityDone();
    }

    private static void buildEntityImageData(ModelBuilder mb) {
        ModelBuilder.EntityBuilder eb = mb.entity("ImageData");
        // The id 3 here is the __ENTITY_ID in ImageData_, and the property ids 1 to 10 below are
        // the ids carried by the Property fields there. lastPropertyId repeats the id and uid of
        // modified.
        eb.id(3, 8134356686423835921L).lastPropertyId(10, 9139133216367552395L);
        eb.property("id", 6)
                .id(1, 4178397003861553984L).flags(1);
        // orderId, identifier, file and type each get an index, with index ids 6 to 9 in that
        // order.
        eb.property("orderId", 6)
                .id(2, 305771913652244417L).flags(10).indexId(6, 6055868604521102764L);
        eb.property("processId", 5)
                .id(3, 5164369803255928203L).flags(2);
        eb.property("stepId", 5)
                .id(4, 7672730020143994011L).flags(2);
        eb.property("componentId", 5)
                .id(5, 7179618278832545311L).flags(2);
        eb.property("identifier", 9)
                .id(6, 8237218359688309340L).flags(2048).indexId(7, 3527350476368201643L);
        eb.property("file", 9)
                .id(7, 8588265267186089589L).flags(2048).indexId(8, 7392912542868142339L);
        eb.property("type", 9)
                .id(8, 1026234873568721705L).flags(2048).indexId(9, 3592820130212603329L);
        eb.property("created", 6)
                .id(9, 3208071980429387700L).flags(2);
        eb.property("modified", 6)
                .id(10, 9139133216367552395L).flags(2);
        eb.entityDone();
    }

    private static void buildEntityMapSettingsData(ModelBuilder mb) {
        ModelBuilder.EntityBuilder eb = mb.entity("MapSettingsData");
        // Entity id 4 and property ids 1 and 2 match MapSettingsData_, and lastPropertyId repeats
        // the id and uid of the data property.
        eb.id(4, 4124555793286642609L).lastPropertyId(2, 2539103936168310972L);
        eb.flags(1);
        eb.property("id", 6)
                .id(1, 6719719143852730803L).flags(1);
        eb.property("data", 9)
                .id(2, 2539103936168310972L);
        eb.entityDone();
    }

    private static void buildEntityOrderData(ModelBuilder mb) {
        ModelBuilder.EntityBuilder eb = mb.entity("OrderData");
        // lastPropertyId repeats the id and uid of done (9). The indexed properties are orderId
        // (index 2) and done (index 3).
        eb.id(5, 5526668824863746090L).lastPropertyId(9, 760298099463246638L);
        eb.flags(1);
        eb.property("id", 6)
                .id(1, 4835223371633378741L).flags(1);
        eb.property("orderId", 6)
                .id(2, 2178407670735581559L).flags(10).indexId(2, 8861249869572611561L);
        eb.property("data", 9)
                .id(3, 2113226985143962627L);
        eb.property("backupData", 9)
                .id(4, 5009840345751154017L);
        eb.property("created", 6)
                .id(5, 6666545744846561253L).flags(2);
        eb.property("modified", 6)
                .id(6, 195693301165937780L).flags(2);
        eb.property("color", 5)
                .id(7, 6780923794258989751L);
        eb.property("syncStateName", 9)
                .id(8, 453420995266224673L);
        eb.property("done", 1)
                .id(9, 760298099463246638L).flags(8).indexId(3, 6179493017292718007L);
        eb.entityDone();
    }

    private static void buildEntityProzKonData(ModelBuilder mb) {
        ModelBuilder.EntityBuilder eb = mb.entity("ProzKonData");
        // branch and orderType get index ids 4 and 5, which fall between the OrderData indexes and
        // the ImageData indexes.
        eb.id(7, 6078763377066621799L).lastPropertyId(4, 5658048931633267005L);
        eb.flags(1);
        eb.property("id", 6)
                .id(1, 2319003243294220237L).flags(1);
        eb.property("branch", 9)
                .id(2, 8557225119210987055L).flags(2048).indexId(4, 1892719512153293725L);
        eb.property("orderType", 9)
                .id(3, 3312796747834201533L).flags(2048).indexId(5, 8341076272683415093L);
        eb.property("jsonPC", 9)
                .id(4, 5658048931633267005L);
        eb.entityDone();
    }

    private static void buildEntitySettingsData(ModelBuilder mb) {
        ModelBuilder.EntityBuilder eb = mb.entity("SettingsData");
        eb.id(8, 6588528393342870015L).lastPropertyId(2, 107495616850932122L);
        eb.property("id", 6)
                .id(1, 7180798821044041925L).flags(1);
        eb.property("data", 9)
                .id(2, 107495616850932122L);
        eb.entityDone();
    }

    private static void buildEntityThisAndThat(ModelBuilder mb) {
        ModelBuilder.EntityBuilder eb = mb.entity("ThisAndThat");
        // This is the highest entity id, 12, which getModel repeats as the last entity id together
        // with this uid.
        eb.id(12, 5181005967026888715L).lastPropertyId(3, 1328739810106088975L);
        eb.property("id", 6)
                .id(1, 4448245448891439141L).flags(1);
        // Index 13 on key is the one getModel names as the last index id.
        eb.property("key", 9)
                .id(2, 3227968379010561872L).flags(2048).indexId(13, 1320662606106964360L);
        eb.property("value", 9)
                .id(3, 1328739810106088975L);
        eb.entityDone();
    }

}

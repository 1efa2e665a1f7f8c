// Stand-in for io.objectbox.ModelBuilder (objectbox-java), used by the generated MyObjectBox.
// It writes the model as text lines instead of ObjectBox's binary format:
//   entity <name> <id>
//   property <name> <id>
// BoxStoreBuilder.build checks the registered entities (X_ classes) against these lines.
package io.objectbox;

import java.nio.charset.StandardCharsets;

public class ModelBuilder {

    private final StringBuilder model = new StringBuilder();

    /**
     * The last-id, flags, uid, index id and property type arguments are ignored, so the text model
     * holds only names and ids. ObjectBox writes all of them into its binary model.
     */
    public ModelBuilder lastEntityId(int id, long uid) {
        return this;
    }

    public ModelBuilder lastIndexId(int id, long uid) {
        return this;
    }

    public ModelBuilder lastRelationId(int id, long uid) {
        return this;
    }

    public EntityBuilder entity(String name) {
        return new EntityBuilder(name);
    }

    public byte[] build() {
        return model.toString().getBytes(StandardCharsets.UTF_8);
    }

    public class EntityBuilder {

        private final String name;
        private final StringBuilder properties = new StringBuilder();
        private PropertyBuilder property;
        private int id;

        EntityBuilder(String name) {
            this.name = name;
        }

        public EntityBuilder id(int id, long uid) {
            this.id = id;
            return this;
        }

        public EntityBuilder lastPropertyId(int id, long uid) {
            return this;
        }

        public EntityBuilder flags(int flags) {
            return this;
        }

        public PropertyBuilder property(String name, int type) {
            finishProperty();
            property = new PropertyBuilder(name);
            return property;
        }

        public ModelBuilder entityDone() {
            finishProperty();
            model.append("entity ").append(name).append(' ').append(id).append('\n').append(properties);
            return ModelBuilder.this;
        }

        private void finishProperty() {
            if (property != null) {
                properties.append("property ").append(property.name).append(' ').append(property.id).append('\n');
                property = null;
            }
        }
    }

    public static class PropertyBuilder {

        private final String name;
        private int id;

        PropertyBuilder(String name) {
            this.name = name;
        }

        public PropertyBuilder id(int id, long uid) {
            this.id = id;
            return this;
        }

        public PropertyBuilder flags(int flags) {
            return this;
        }

        public PropertyBuilder indexId(int id, long uid) {
            return this;
        }
    }
}

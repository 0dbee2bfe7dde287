/* Stand-in for NeoForge's ModelData (net.neoforged.neoforge.client.model.data): extra values a model is drawn with. */
package net.neoforged.neoforge.client.model.data;

import java.util.HashMap;
import java.util.Map;

public final class ModelData {
    public static final ModelData EMPTY = new ModelData(Map.of());
    private final Map<ModelProperty<?>, Object> values;

    private ModelData(Map<ModelProperty<?>, Object> values) { this.values = values; }

    @SuppressWarnings("unchecked")
    public <T> T get(ModelProperty<T> p) { return (T) values.get(p); }
    public boolean has(ModelProperty<?> p) { return values.containsKey(p); }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private final Map<ModelProperty<?>, Object> values = new HashMap<>();

        /**
         * No value check here, where NeoForge's builder throws when the property rejects the
         * value.
         */
        public <T> Builder with(ModelProperty<T> p, T value) {
            values.put(p, value);
            return this;
        }

        public ModelData build() { return new ModelData(Map.copyOf(values)); }
    }
}

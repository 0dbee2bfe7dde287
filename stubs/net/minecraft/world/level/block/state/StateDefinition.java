/* Stand-in for Minecraft's StateDefinition (net.minecraft.world.level.block.state): the properties of a block
   and every canonical state, one per combination of values. */
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    private final O owner;
    private final Map<String, Property<?>> properties;
    private final List<Property<?>> propertyList;
    final Map<List<Comparable<?>>, S> states = new HashMap<>();
    private final List<S> possible = new ArrayList<>();

    @SuppressWarnings("unchecked")
    private StateDefinition(O owner, Map<String, Property<?>> properties) {
        this.owner = owner;
        this.properties = properties;
        // Properties keep the order they were added, whereas Minecraft sorts them by name; states
        // are always BlockState, with the owner cast to Block.
        this.propertyList = List.copyOf(properties.values());
        List<List<Comparable<?>>> combos = new ArrayList<>();
        combos.add(List.of());
        for (Property<?> p : properties.values()) {
            List<List<Comparable<?>>> next = new ArrayList<>();
            for (List<Comparable<?>> c : combos)
                for (Comparable<?> v : p.getPossibleValues()) {
                    List<Comparable<?>> l = new ArrayList<>(c);
                    l.add(v);
                    next.add(List.copyOf(l));
                }
            combos = next;
        }
        for (List<Comparable<?>> c : combos) {
            S s = (S) new BlockState((net.minecraft.world.level.block.Block) owner,
                    (StateDefinition<net.minecraft.world.level.block.Block, BlockState>) this, c);
            states.put(c, s);
            possible.add(s);
        }
    }

    public S any() { return possible.get(0); }
    public Property<?> getProperty(String name) { return properties.get(name); }
    List<Property<?>> propertyList() { return propertyList; }

    public static class Builder<O, S> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) { this.owner = owner; }

        public Builder<O, S> add(Property<?>... props) {
            for (Property<?> p : props) {
                // Only duplicates are rejected; Minecraft also checks name characters and needs
                // two or more values.
                if (properties.containsKey(p.getName())) throw new IllegalArgumentException("duplicate property " + p);
                properties.put(p.getName(), p);
            }
            return this;
        }

        public StateDefinition<O, S> create() { return new StateDefinition<>(owner, properties); }
    }
}

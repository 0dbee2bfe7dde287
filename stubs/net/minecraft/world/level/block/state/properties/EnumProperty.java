/* Stand-in for Minecraft's EnumProperty (net.minecraft.world.level.block.state.properties); values named by
   StringRepresentable when the enum is one, else by lower-case name. */
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Locale;
import net.minecraft.util.StringRepresentable;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
    private final List<T> values;

    protected EnumProperty(String name, Class<T> clazz, List<T> values) {
        super(name, clazz);
        this.values = List.copyOf(values);
    }

    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> clazz) {
        return new EnumProperty<>(name, clazz, List.of(clazz.getEnumConstants()));
    }

    @Override public List<T> getPossibleValues() { return values; }

    /**
     * Non-StringRepresentable enums use their lower-cased constant name; Minecraft's EnumProperty
     * accepts only StringRepresentable enums.
     */
    @Override public String getName(T v) {
        return v instanceof StringRepresentable s ? s.getSerializedName() : v.name().toLowerCase(Locale.ROOT);
    }
}

/* Stand-in for Minecraft's RenderType (net.minecraft.client.renderer): a named batch of geometry, one instance per name. */
package net.minecraft.client.renderer;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

/**
 * Only a name here, whereas Minecraft's render types also carry a vertex format, draw mode and
 * render state.
 */
public final class RenderType {
    private static final Map<String, RenderType> ALL = new ConcurrentHashMap<>();
    public final String name;

    private RenderType(String name) { this.name = name; }

    public static RenderType named(String name) { return ALL.computeIfAbsent(name, RenderType::new); }

    public static RenderType solid() { return named("solid"); }
    public static RenderType cutout() { return named("cutout"); }
    public static RenderType translucent() { return named("translucent"); }
    public static RenderType lines() { return named("lines"); }
    public static RenderType debugFilledBox() { return named("debug_filled_box"); }

    @Override public String toString() { return name; }
}

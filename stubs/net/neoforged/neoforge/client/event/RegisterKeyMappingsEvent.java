/* Stand-in for NeoForge's RegisterKeyMappingsEvent (net.neoforged.neoforge.client.event): adds key bindings to the client. */
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Minecraft;
import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    public void register(KeyMapping key) {
        var all = Minecraft.getInstance().options.keyMappings;
        if (!all.contains(key)) all.add(key);
    }
}

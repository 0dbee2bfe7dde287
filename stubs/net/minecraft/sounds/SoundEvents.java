/* Stand-in for Minecraft's SoundEvents (net.minecraft.sounds): the vanilla sounds the mod plays. */
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    private SoundEvents() {}

    public static final SoundEvent PISTON_CONTRACT = of("block.piston.contract");
    public static final SoundEvent PISTON_EXTEND = of("block.piston.extend");
    /**
     * These are direct holders, not the game's registry references.
     */
    public static final Holder<SoundEvent> UI_BUTTON_CLICK = Holder.direct(of("ui.button.click"));
    public static final Holder<SoundEvent> NOTE_BLOCK_BASS = Holder.direct(of("block.note_block.bass"));

    private static SoundEvent of(String id) { return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace(id)); }
}

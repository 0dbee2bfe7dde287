/*
 * Builds chat components whose translation keys all share the mod's key prefix. atc and err wrap a
 * message in a bracketed, translated "atc" tag. atc uses aqua tones and a white body, while err
 * uses red tones and a grey body.
 */
package fr.cynolia.skyport;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/* Tiny component helpers. */
public final class Txt {
    private Txt() {}

    /**
     * Only prefixes the key. For example, t("atc") looks up "create_garage.atc", and the args fill
     * the translation's placeholders.
     */
    public static MutableComponent t(String key, Object... args) {
        return Component.translatable("create_garage." + key, args);
    }

    public static MutableComponent atc(String key, Object... args) {
        return Component.literal("[")
                .withStyle(ChatFormatting.DARK_AQUA)
                .append(t("atc").withStyle(ChatFormatting.AQUA))
                .append(Component.literal("] ").withStyle(ChatFormatting.DARK_AQUA))
                .append(t(key, args).withStyle(ChatFormatting.WHITE));
    }

    /**
     * Same layout as atc, so both kinds of message line up in chat and differ only by colour.
     */
    public static MutableComponent err(String key, Object... args) {
        return Component.literal("[")
                .withStyle(ChatFormatting.DARK_RED)
                .append(t("atc").withStyle(ChatFormatting.RED))
                .append(Component.literal("] ").withStyle(ChatFormatting.DARK_RED))
                .append(t(key, args).withStyle(ChatFormatting.GRAY));
    }
}

/* Stand-in for Minecraft's ComponentSerialization (net.minecraft.network.chat): the network codec of
   components (contents, arguments, style, siblings). */
package net.minecraft.network.chat;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public final class ComponentSerialization {
    private ComponentSerialization() {}

    /**
     * Writes its own byte layout of contents, style and siblings; Minecraft's codec sends the
     * component as an NBT tag, so these bytes do not match the game's.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> TRUSTED_STREAM_CODEC =
            StreamCodec.of(ComponentSerialization::write, ComponentSerialization::read);

    private static void write(RegistryFriendlyByteBuf b, Component c) {
        switch (c.getContents()) {
            case TranslatableContents t -> {
                b.writeByte(1).writeUtf(t.getKey());
                b.writeVarInt(t.getArgs().length);
                for (Object a : t.getArgs()) writeArg(b, a);
            }
            case KeybindContents k -> b.writeByte(2).writeUtf(k.name());
            // Contents other than translations and keybinds are flattened to their resolved text
            // here, losing their kind.
            default -> b.writeByte(0).writeUtf(c.getContents().text());
        }
        Style s = c.getStyle();
        b.writeBoolean(s.color() != null);
        if (s.color() != null) b.writeInt(s.color().value());
        for (Boolean f : new Boolean[]{s.bold(), s.italic(), s.underlined(), s.strikethrough(), s.obfuscated()})
            b.writeByte(f == null ? 0 : f ? 2 : 1);
        b.writeVarInt(c.getSiblings().size());
        for (Component sib : c.getSiblings()) write(b, sib);
    }

    private static Component read(RegistryFriendlyByteBuf b) {
        MutableComponent c = switch (b.readByte()) {
            case 1 -> {
                String key = b.readUtf();
                Object[] args = new Object[b.readVarInt()];
                for (int i = 0; i < args.length; i++) args[i] = readArg(b);
                yield MutableComponent.create(new TranslatableContents(key, args));
            }
            case 2 -> MutableComponent.create(new KeybindContents(b.readUtf()));
            default -> MutableComponent.create(PlainTextContents.create(b.readUtf()));
        };
        TextColor color = b.readBoolean() ? TextColor.fromRgb(b.readInt()) : null;
        Boolean[] f = new Boolean[5];
        for (int i = 0; i < 5; i++) { byte v = b.readByte(); f[i] = v == 0 ? null : v == 2; }
        c.setStyle(new Style(color, f[0], f[1], f[2], f[3], f[4]));
        for (int n = b.readVarInt(); n > 0; n--) c.append(read(b));
        return c;
    }

    private static void writeArg(RegistryFriendlyByteBuf b, Object a) {
        switch (a) {
            case Component c -> { b.writeByte(0); write(b, c); }
            case Integer i -> b.writeByte(2).writeVarInt(i);
            case Long l -> b.writeByte(3).writeVarLong(l);
            case Double d -> b.writeByte(4).writeDouble(d);
            case Float f -> b.writeByte(5).writeFloat(f);
            case Boolean z -> b.writeByte(6).writeBoolean(z);
            default -> b.writeByte(1).writeUtf(String.valueOf(a));
        }
    }
    private static Object readArg(RegistryFriendlyByteBuf b) {
        return switch (b.readByte()) {
            case 0 -> read(b);
            case 2 -> b.readVarInt();
            case 3 -> b.readVarLong();
            case 4 -> b.readDouble();
            case 5 -> b.readFloat();
            case 6 -> b.readBoolean();
            default -> b.readUtf();
        };
    }
}

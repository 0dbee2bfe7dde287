/* Stand-in for Mojang Brigadier's StringArgumentType (com.mojang.brigadier.arguments): a word or the
   rest of the line. */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) { this.greedy = greedy; }

    public static StringArgumentType word() { return new StringArgumentType(false); }
    public static StringArgumentType greedyString() { return new StringArgumentType(true); }
    public static String getString(CommandContext<?> ctx, String name) { return ctx.getArgument(name, String.class); }

    @Override public String parse(StringReader r) throws CommandSyntaxException {
        String s = greedy ? r.readRemaining() : r.readUnquotedString();
        // An empty word or an empty rest of line throws here, whereas Brigadier's
        // StringArgumentType returns the empty string.
        if (s.isEmpty()) throw new CommandSyntaxException("Expected string at position " + r.getCursor() + ": " + r.getString());
        return s;
    }
}

/* Stand-in for Mojang Brigadier's LiteralCommandNode (com.mojang.brigadier.tree): a fixed word. */
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    @Override public String getName() { return literal; }
    @Override public Object parse(StringReader r) throws CommandSyntaxException {
        String rest = r.getRemaining();
        if (rest.startsWith(literal) && (rest.length() == literal.length() || rest.charAt(literal.length()) == ' ')) {
            r.setCursor(r.getCursor() + literal.length());
            return null;
        }
        throw new CommandSyntaxException("Expected literal " + literal);
    }
}

/* Stand-in for Mojang Brigadier's CommandDispatcher (com.mojang.brigadier): the command tree; parses a
   line against it (literals, typed arguments, requirements) and runs the reached node's command. */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader r = new StringReader(input);
        Map<String, Object> args = new HashMap<>();
        CommandNode<S> node = walk(root, r, source, args);
        if (node == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return node.getCommand().run(new CommandContext<>(source, args));
    }

    /** The executable node reached by reading all of r from below node, or null. */
    private CommandNode<S> walk(CommandNode<S> node, StringReader r, S source, Map<String, Object> args) {
        if (!r.canRead()) return node.getCommand() != null ? node : null;
        if (node != root) {
            if (r.peek() != ' ') return null;
            r.skip();
        }
        int start = r.getCursor();
        // Children are tried in insertion order, and the first one that leads to an executable
        // node wins; Brigadier prefers a matching literal over argument nodes and compares the
        // parses to pick the best one.
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            r.setCursor(start);
            try {
                Object value = child.parse(r);
                Map<String, Object> sub = new HashMap<>(args);
                if (value != null) sub.put(child.getName(), value);
                CommandNode<S> end = walk(child, r, source, sub);
                if (end != null) { args.putAll(sub); return end; }
            } catch (CommandSyntaxException ignored) {
                // try the next child
            }
        }
        return null;
    }
}

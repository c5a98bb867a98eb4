// Stand-in for Brigadier (not the real library): only what soldarel calls.
package com.mojang.brigadier;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

/** The command tree: registers commands and runs a command line against it for a source. */
public class CommandDispatcher<S> {
    private static final SimpleCommandExceptionType UNKNOWN_COMMAND = new SimpleCommandExceptionType(new LiteralMessage("Unknown command"));
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Finds the path of nodes the line spells (words split by single spaces) and runs the last node's command. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = find(root, new StringReader(input), source, arguments);
        // Every failure gives this one error, whereas Brigadier passes on an argument's own parse
        // error and tells an unknown command from a bad argument.
        if (node == null || node.getCommand() == null) {
            throw UNKNOWN_COMMAND.create();
        }
        return node.getCommand().run(new CommandContext<>(source, input, arguments));
    }

    @Nullable
    private CommandNode<S> find(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments) {
        if (!reader.canRead()) {
            return node;
        }
        if (node != root) {
            if (reader.peek() != ' ') {
                return null;
            }
            reader.skip();
        }
        int start = reader.getCursor();
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            reader.setCursor(start);
            Map<String, Object> parsed = new HashMap<>(arguments);
            try {
                Object value = child.parse(reader);
                if (!(child instanceof LiteralCommandNode)) {
                    parsed.put(child.getName(), value);
                }
            } catch (CommandSyntaxException e) {
                continue;
            }
            // The first child, in child order, whose path ends at a command wins, while Brigadier
            // parses every relevant child and ranks the results.
            CommandNode<S> found = find(child, reader, source, parsed);
            if (found != null && found.getCommand() != null) {
                arguments.putAll(parsed);
                return found;
            }
        }
        return null;
    }
}

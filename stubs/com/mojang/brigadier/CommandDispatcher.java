// Stand-in for Brigadier's CommandDispatcher (com.mojang.brigadier): a literal-only command tree and its runner.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.LiteralCommandNode;

public class CommandDispatcher<S> {
    private final LiteralCommandNode<S> root = new LiteralCommandNode<>("", null, source -> true);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        root.addChild(command.build());
        return root.getChild(command.getLiteral());
    }

    /** Walks the words of the input (no leading '/') through the tree and runs the last node's command. */
    public int execute(String input, S source) throws CommandSyntaxException {
        LiteralCommandNode<S> node = root;
        String trimmed = input.trim();
        if (!trimmed.isEmpty()) {
            // Only literal words match here; real Brigadier also parses argument nodes, so input
            // containing arguments ends as an unknown command.
            for (String word : trimmed.split(" +")) {
                LiteralCommandNode<S> child = node.getChild(word);
                if (child == null || !child.canUse(source)) {
                    throw unknown(input);
                }
                node = child;
            }
        }
        if (node == root || node.getCommand() == null) {
            throw unknown(input);
        }
        return node.getCommand().run(new CommandContext<>(source, input));
    }

    private static CommandSyntaxException unknown(String input) {
        return new CommandSyntaxException("Unknown or incomplete command: " + input);
    }
}

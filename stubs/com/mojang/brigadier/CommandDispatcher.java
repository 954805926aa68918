// Stand-in for Brigadier's CommandDispatcher: a real command tree that parses input and runs the matching command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<LiteralArgumentBuilder<S>> roots = new ArrayList<>();

    /** Adds a root literal; registering the same literal again replaces the old one. */
    public void register(LiteralArgumentBuilder<S> command) {
        roots.removeIf(r -> r.getLiteral().equals(command.getLiteral()));
        roots.add(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return walk(roots, null, new StringReader(input), source, new HashMap<>());
    }

    /** Matches the next token against the children of a node whose own command is {@code command}. */
    private int walk(List<? extends ArgumentBuilder<S, ?>> children, Command<S> command, StringReader reader,
                     S source, Map<String, Object> args) throws CommandSyntaxException {
        String input = reader.getString();
        if (!reader.canRead()) {
            if (command == null) {
                throw unknown(input);
            }
            return command.run(new CommandContext<>(source, args));
        }
        int start = reader.getCursor();
        for (ArgumentBuilder<S, ?> child : children) {
            if (child instanceof LiteralArgumentBuilder<?> literal && child.getRequirement().test(source)) {
                reader.setCursor(start);
                if (reader.readUnquotedString().equals(literal.getLiteral())) {
                    return descend(child, reader, source, args);
                }
            }
        }
        CommandSyntaxException parseError = null;
        for (ArgumentBuilder<S, ?> child : children) {
            if (child instanceof RequiredArgumentBuilder<?, ?> argument && child.getRequirement().test(source)) {
                reader.setCursor(start);
                try {
                    Object value = argument.getType().parse(reader);
                    if (!reader.canRead() || reader.peek() == ' ') {
                        args.put(argument.getName(), value);
                        return descend(child, reader, source, args);
                    }
                } catch (CommandSyntaxException e) {
                    if (parseError == null) {
                        parseError = e;
                    }
                }
            }
        }
        throw parseError != null ? parseError : unknown(input);
    }

    /** Steps past the separating space (if any) and continues matching below {@code node}. */
    private int descend(ArgumentBuilder<S, ?> node, StringReader reader, S source, Map<String, Object> args)
            throws CommandSyntaxException {
        if (reader.canRead()) {
            reader.skip();
            if (!reader.canRead()) {
                throw unknown(reader.getString());
            }
        }
        return walk(node.getChildren(), node.getCommand(), reader, source, args);
    }

    private static CommandSyntaxException unknown(String input) {
        return new CommandSyntaxException("Unknown or incomplete command: " + input);
    }
}

// Stand-in for Brigadier (not the real library): only what soldarel calls.
package com.mojang.brigadier.tree;

import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    @Override
    public String getName() {
        return literal;
    }

    @Override
    public Object parse(StringReader reader) throws CommandSyntaxException {
        String word = reader.readUnquotedString();
        // On a mismatch the cursor stays past the word, where Brigadier leaves it where the
        // literal began.
        if (!word.equals(literal)) {
            throw new SimpleCommandExceptionType(new LiteralMessage("Expected literal " + literal)).create();
        }
        return word;
    }
}

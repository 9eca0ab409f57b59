// Stand-in for Brigadier's CommandSyntaxException (com.mojang.brigadier.exceptions): a command failed to parse.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}

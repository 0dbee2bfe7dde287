/* Stand-in for Mojang Brigadier's CommandSyntaxException (com.mojang.brigadier.exceptions): a command
   that cannot be parsed or run; the message is what the sender is told. */
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) { super(message, null, false, false); }
}

/* Stand-in for Mojang Brigadier's StringReader (com.mojang.brigadier): a cursor over the command line. */
package com.mojang.brigadier;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) { this.string = string; }

    public String getString() { return string; }
    public int getCursor() { return cursor; }
    public void setCursor(int c) { cursor = c; }
    public boolean canRead() { return cursor < string.length(); }
    public char peek() { return string.charAt(cursor); }
    public void skip() { cursor++; }
    public String getRemaining() { return string.substring(cursor); }
    /** Up to the next space. */
    public String readUnquotedString() {
        // This reads every character up to the next space, while Brigadier's reader stops at the
        // first character that is not a digit, a letter, or one of _ - . +
        int start = cursor;
        while (canRead() && peek() != ' ') skip();
        return string.substring(start, cursor);
    }
    public String readRemaining() { String s = getRemaining(); cursor = string.length(); return s; }
}

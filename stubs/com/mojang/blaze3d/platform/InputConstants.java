/* Stand-in for Mojang's InputConstants (com.mojang.blaze3d.platform): the kinds of input a key binding names. */
package com.mojang.blaze3d.platform;

public final class InputConstants {
    private InputConstants() {}

    public enum Type { KEYSYM, SCANCODE, MOUSE }
}

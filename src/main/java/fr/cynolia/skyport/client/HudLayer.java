/*
 * Renders the info lines from the shared volatile list `lines` as a panel in the top-left corner.
 * The first element becomes a light title cartouche and the remaining elements are drawn in a dark
 * body directly below it.
 */
package fr.cynolia.skyport.client;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * HUD de vol : un cartouche de titre puis les lignes d'information. Masqué quand l'interface est
 * cachée, que l'écran de debug est ouvert ou qu'un écran est affiché.
 */
public final class HudLayer {

    private HudLayer() {}

    /** Lignes à afficher ; la première sert de titre. */
    public static volatile List<Component> lines = List.of();

    static void render(GuiGraphics g, DeltaTracker delta) {
        // Reads the volatile list once, so a single frame draws one consistent list even if it is
        // replaced meanwhile.
        List<Component> info = lines;
        Minecraft mc = Minecraft.getInstance();
        if (info.isEmpty() || mc.options.hideGui || mc.getDebugOverlay().showDebugScreen() || mc.screen != null) return;
        Font font = mc.font;

        int w = 0;
        // The panel width is the widest line plus 12 px of padding: a widest line of 100 px gives
        // 112.
        for (Component l : info) w = Math.max(w, font.width(l));
        w += 12;
        int x = 6;
        int y = 6;
        // 10 px per body line plus 8 px of padding: 4 lines give 3 body lines and a height of 38.
        int bodyH = Math.max(0, info.size() - 1) * 10 + 8;

        // Cartouche du titre : bordure, fond, liseré clair en haut, ombre en bas.
        g.fill(x, y, x + w, y + 13, 0xFF120B07);
        g.fill(x + 1, y + 1, x + w - 1, y + 12, 0xFFEDD8BB);
        g.fill(x + 1, y + 1, x + w - 1, y + 2, 0xFFFFFBEF);
        g.fill(x + 1, y + 11, x + w - 1, y + 12, 0xFFB59370);
        // The title is re-wrapped as a literal of its plain string, so its own styling is dropped
        // and the fixed dark colour applies.
        g.drawString(font, Component.literal(info.get(0).getString()), x + 6, y + 3, 0xFF4A2D31, false);
        // A one-line list has only a title, so no body is drawn.
        if (info.size() == 1) return;

        // The body starts directly under the 13-px cartouche.
        y += 13;
        g.fill(x, y, x + w, y + bodyH, 0xFF120B07);
        // The translucent fill stops one row short of the border fill, leaving the bottom edge
        // visible.
        g.fill(x + 1, y, x + w - 1, y + bodyH - 1, 0xE02C2D28);
        g.fill(x + 1, y, x + 2, y + bodyH - 1, 0xFFC98A14); // liseré à gauche
        int ty = y + 4;
        for (int i = 1; i < info.size(); i++) {
            g.drawString(font, info.get(i), x + 6, ty, 0xFFFBE9CB, false);
            ty += 10;
        }
    }
}

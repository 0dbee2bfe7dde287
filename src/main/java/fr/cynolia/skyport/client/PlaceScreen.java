/*
 * A client screen for editing one landing zone, built from a `Net.PlaceView` snapshot. The
 * constructor copies the view's type, access and exit into fields. The toggles and buttons change
 * those fields through lambdas, and nothing goes to the server until `save` sends them together
 * with the name box text in an `EditPlace` packet and closes the screen. The redetect, edit-zone
 * and site buttons instead send a `PlaceAction` with a numeric code at once. `draw` runs each
 * frame and computes the whole layout from `px`, `py`, `pw` and `ph`: the left column holds the
 * inputs and the right column only reads the view to show check rows and chips.
 */
package fr.cynolia.skyport.client;

import fr.cynolia.skyport.Txt;
import fr.cynolia.skyport.core.PlaceType;
import fr.cynolia.skyport.net.Net;
import fr.cynolia.skyport.sable.Loco;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Réglages d'une zone d'atterrissage, en deux colonnes :
 * gauche = saisie (nom, accepte, accès, actions) ; droite = vérification de la zone.
 */
public class PlaceScreen extends SkyScreen {

    /**
     * Only ever read here; pending edits live in the fields below, which are what `save` sends.
     */
    private final Net.PlaceView v;
    private EditBox name;
    private PlaceType type;
    private int access; // 0 public · 1 privée · 2 personnelle

    private int exit; // -1 auto · sinon index du côté de sortie

    public PlaceScreen(Net.PlaceView v) {
        // Panel size, 430 × 226, handed to `SkyScreen`.
        super(Txt.t("screen.place"), 430, 226);
        this.v = v;
        int mod = PlaceType.values().length;
        // `floorMod` maps any stored value, including a negative or out-of-range one, onto a valid
        // constant: with 5 types, −1 becomes 4 and 7 becomes 2.
        this.type = PlaceType.values()[Math.floorMod(v.placeType(), mod)];
        // Starts from the stored setting rather than the detected side, so a zone in auto (−1)
        // stays in auto unless changed.
        this.exit = v.exitSet();
        // Personal takes precedence; otherwise a non-empty reservation means private (1) and an
        // empty one means public (0).
        this.access = v.personal() ? 2 : v.reservedFor().isEmpty() ? 0 : 1;
    }

    private int lx() { return px + 8; } // gauche : la saisie
    private int lw() { return 172; }

    @Override
    void layout() {
        // Read by `save`; it can be edited only when the view allows editing.
        name = nameBox(lx(), py + 28, lw(), v.name(), v.canEdit());
    }

    private void save() {
        // Sends the type as its ordinal and the raw access and exit codes, then closes without
        // waiting for a reply.
        PacketDistributor.sendToServer(new Net.EditPlace(v.pos(), name.getValue(), type.ordinal(), access, exit));
        onClose();
    }

    @Override
    void draw() {
        ui.panel(px, py, pw, ph);
        // A blank name is shown as "?" in the banner.
        ui.banner(px, py - 4, pw, Txt.t("screen.place_title", v.name().isBlank() ? "?" : v.name()));
        int lx = lx();
        int lw = lw();
        int y = py + 18;
        boolean editable = v.canEdit();
        ui.text(Txt.t("screen.name"), lx, y, lw, Ui.SUB);
        ui.field(lx, y + 10, lw, 16);

        y += 34;
        ui.text(Txt.t("screen.accepts_label"), lx, y, lw, Ui.SUB);
        boolean nav = Loco.LOADED;
        // When `Loco.LOADED` is set, five toggles fill three columns over two rows; otherwise four
        // share one row. With `lw` = 172 the widths are 56 and 41 px.
        int tw = nav ? (lw - 4) / 3 : (lw - 6) / 4;
        ui.toggle(lx,             y + 10, tw, 16, Txt.t("type.air"),    type == PlaceType.AIR,    editable, () -> type = PlaceType.AIR);
        ui.toggle(lx + tw + 2,    y + 10, tw, 16, Txt.t("type.ground"), type == PlaceType.GROUND, editable, () -> type = PlaceType.GROUND);
        ui.toggle(lx + 2 * (tw + 2), y + 10, tw, 16, Txt.t("type.both_short"), type == PlaceType.BOTH, editable, () -> type = PlaceType.BOTH);
        // With navigation the water toggle drops to the first column of the second row; without
        // it, it takes the fourth slot of the first row.
        ui.toggle(nav ? lx : lx + 3 * (tw + 2), nav ? y + 28 : y + 10, tw, 16, Txt.t("type.water"), type == PlaceType.WATER, editable, () -> type = PlaceType.WATER);
        if (nav) ui.toggle(lx + tw + 2, y + 28, tw, 16, Txt.t("type.rail"), type == PlaceType.RAIL, editable, () -> type = PlaceType.RAIL);
        if (nav && ui.hover(lx + tw + 2, y + 28, tw, 16)) ui.tip.add(Txt.t("type.rail_help"));
        if (ui.hover(lx + 2 * (tw + 2), y + 10, tw, 16)) ui.tip.add(Txt.t("type.both"));

        // The extra 16 px make room for the second toggle row.
        y += nav ? 48 : 32;
        ui.text(Txt.t("screen.access"), lx, y, lw, Ui.SUB);
        int aw = (lw - 4) / 3;
        // Without a reservation, the local user's name is used, so the tooltips and chips show
        // whom private or personal access would apply to.
        String who = v.reservedFor().isEmpty() ? Minecraft.getInstance().getUser().getName() : v.reservedFor();
        ui.toggle(lx,             y + 10, aw, 16, Txt.t("screen.public_short"), access == 0, editable, () -> access = 0);
        ui.toggle(lx + aw + 2,    y + 10, aw, 16, Txt.t("screen.private_btn"), access == 1, editable, () -> access = 1);
        ui.toggle(lx + 2 * (aw + 2), y + 10, aw, 16, Txt.t("screen.personal_btn"), access == 2, editable, () -> access = 2);
        // Chaque mode a son tooltip, avec le nom concerné.
        if (ui.hover(lx, y + 10, aw, 16)) ui.tip.add(Txt.t("screen.public_help"));
        if (ui.hover(lx + aw + 2, y + 10, aw, 16)) ui.tip.add(Txt.t("screen.private_short", who));
        if (ui.hover(lx + 2 * (aw + 2), y + 10, aw, 16)) ui.tip.add(Txt.t("screen.personal_help", who));

        // Actions en 2 lignes.
        int by = y + 10 + (nav ? 21 : 24);
        // Two buttons per row: (172 − 2) / 2 = 85 px each, with a 2-px gap.
        int half = (lw - 2) / 2;
        // Action code 0 is sent immediately, independent of `save`.
        ui.button(lx, by, half, 16, Txt.t("screen.redetect_short"), Ui.BUTTON, editable,
                () -> PacketDistributor.sendToServer(new Net.PlaceAction(v.pos(), 0)));
        if (ui.hover(lx, by, half, 16)) ui.tip.add(Txt.t("screen.redetect_help"));
        // Action code 2, also sent at once.
        ui.button(lx + half + 2, by, half, 16, Txt.t("screen.edit_zone"), Ui.GO, editable,
                () -> PacketDistributor.sendToServer(new Net.PlaceAction(v.pos(), 2)));
        if (ui.hover(lx + half + 2, by, half, 16)) ui.tip.add(Txt.t("screen.edit_zone_help"));

        // Côté de sortie : cycle auto → 2 → 1 → 0 → 3 → auto. En auto, affiche le côté détecté s'il y en a un.
        ui.button(lx + half + 2, by + 18, half, 16, exit >= 0
                ? Txt.t("screen.exit", Txt.t("side." + exit))
                : v.exit() >= 0 && v.exitSet() < 0
                    ? Txt.t("screen.exit_auto_side", Txt.t("side." + v.exit()))
                    : Txt.t("screen.exit_auto"),
                Ui.BUTTON, editable, () -> exit = exit == -1 ? 2 : exit == 2 ? 1 : exit == 1 ? 0 : exit == 0 ? 3 : -1);
        // The exit label shows the chosen side, or in auto the side the view reports as detected,
        // but only when no side was stored.
        if (ui.hover(lx + half + 2, by + 18, half, 16)) ui.tip.add(Txt.t("screen.exit_help"));

        // Réglages du site : grisé si la zone n'est rattachée à aucun site.
        ui.button(lx, by + 18, half, 16, Txt.t("screen.site_settings"), Ui.BUTTON, !v.site().isEmpty(),
                () -> PacketDistributor.sendToServer(new Net.PlaceAction(v.pos(), 1)));

        // The save and close row sits 24 px above the panel bottom; close stays enabled even when
        // editing is not allowed.
        int by2 = py + ph - 24;
        ui.button(lx,            by2, half, 18, Txt.t("screen.save"), Ui.GO, editable, this::save);
        ui.button(lx + half + 2, by2, half, 18, Txt.t("screen.close"), Ui.BUTTON, true, this::onClose);

        // Droite — vérification de la zone.
        int rx = px + lw() + 16;
        // With `pw` = 430 the right column is 430 − 172 − 24 = 234 px wide and starts 188 px from
        // the panel's left edge.
        int rw = pw - lw() - 24;
        int ry = py + 18;
        int rh = ph - 26;
        ui.casing(rx, ry, rw, rh);
        int bottom = ry + rh;
        // Inset of 8 px on every side inside the casing.
        rx += 8;
        rw -= 16;
        ry += 8;
        ui.text(Txt.t("check.title"), rx, ry, rw, Ui.GOLD);
        ry += 14;
        // An empty dimension string means no zone was detected, which selects the −1 state and the
        // no-zone text.
        boolean sensed = !v.dims().isEmpty();
        ui.check(rx, ry, rw, sensed ? 1 : -1,
                sensed ? Txt.t("check.zone", v.dims(), v.size()) : Txt.t("check.no_zone"),
                sensed ? Txt.t(v.enclosed() ? "check.zone_room" : "check.zone_pad") : Txt.t("check.no_zone_help"));
        ry += 26;
        // `doorPanels` > 0 gives a panel count, < 0 means a door can be created, and 0 falls
        // through to the enclosed or open-air cases.
        if (v.doorPanels() > 0) {
            ui.check(rx, ry, rw, 1, Txt.t("check.door", v.doorPanels()), Txt.t("check.door_help"));
        } else if (v.doorPanels() < 0) {
            ui.check(rx, ry, rw, 1, Txt.t("check.create_door"), Txt.t("check.create_door_help"));
        } else if (v.enclosed()) {
            ui.check(rx, ry, rw, 0, Txt.t("check.no_door"), Txt.t("check.no_door_help"));
        } else {
            ui.check(rx, ry, rw, 1, Txt.t("check.open_air"), Txt.t("check.open_air_help"));
        }
        ry += 26;
        if (v.site().isEmpty()) {
            ui.check(rx, ry, rw, -1, Txt.t("check.no_site"), Txt.t("check.no_zone_help"));
        } else {
            // A virtual site gets state 0 and a real site gets 1.
            ui.check(rx, ry, rw, v.siteVirtual() ? 0 : 1, Txt.t("check.site", v.site()),
                    Txt.t(v.siteVirtual() ? "check.site_auto" : "check.site_ok"));
        }
        ry += 26;
        ui.check(rx, ry, rw, v.terminal() ? 1 : 0,
                Txt.t(v.terminal() ? "check.terminal" : "check.no_terminal_short"),
                Txt.t(v.terminal() ? "check.terminal_help" : "check.no_terminal_help"));

        // État courant, puis les pastilles d'accès et d'ascenseur.
        ry += 30;
        ui.text(Txt.t("screen.state_label"), rx, ry + 2, 60, Ui.SUB);
        // `cx` advances by the value `chip` returns plus a 4-px gap, so each following chip lines
        // up after the previous one.
        int cx = rx + 62 + 4 + ui.chip(rx + 62, ry, Txt.t(v.state()), Ui.stateColor(v.state()), 0xFFFFFFFF);
        // These chips use the local `access`, so they reflect an unsaved selection.
        if (access == 2) cx += 4 + ui.chip(cx, ry, Txt.t("screen.personal_chip", who), 0xFF2E7D6B, 0xFFFFFFFF);
        else if (access == 1) cx += 4 + ui.chip(cx, ry, Txt.t("screen.private_short", who), 0xFF6B3FA0, 0xFFFFFFFF);
        if (v.lift()) ui.chip(cx, ry, Txt.t("screen.lift_chip"), 0xFF3A6EA5, 0xFFFFFFFF);

        // Pied de page : rappel de la commande redstone, en bas du casing.
        ui.text(Txt.t("screen.redstone_short"), rx, bottom - 14, rw, Ui.HINT);
        // The hover area starts 2 px above the footer text so the whole line triggers the tooltip.
        if (ui.hover(rx, bottom - 16, rw, 12)) {
            ui.tip.add(Txt.t("screen.redstone_help"));
        }
    }
}

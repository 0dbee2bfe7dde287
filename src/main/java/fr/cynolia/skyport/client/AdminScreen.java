/*
 * Admin panel built from a Net.AdminView snapshot. It shows one row per vehicle, narrowed by a
 * search box and four filter tabs and paged with the mouse wheel. draw runs every frame: it
 * recomputes the filtered list, clamps the scroll, and draws the row buttons. Each button sends a
 * Net.AdminAction with a numeric code and the row id to the server. update swaps in a new
 * snapshot, and layout rebuilds the search box while keeping the typed text.
 */
package fr.cynolia.skyport.client;

import fr.cynolia.skyport.Txt;
import fr.cynolia.skyport.net.Net;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Admin — list of all vehicles with search, filters and per-row actions.
 */
public class AdminScreen extends SkyScreen {

    private static final int ROW = 24;

    private Net.AdminView view;
    private EditBox search;
    private int filter; // 0 all, 1 stored, 2 parked, 3 impounded
    private int scroll;
    /**
     * The id of the row whose delete button is armed, or null when none is.
     */
    private UUID confirm;

    public AdminScreen(Net.AdminView view) {
        super(Txt.t("screen.admin"), 470, 260);
        this.view = view;
    }

    void update(Net.AdminView v) {
        view = v;
        // A fresh snapshot disarms any pending delete, so a second click after a refresh only arms
        // again.
        confirm = null;
    }

    @Override
    void layout() {
        String q = search == null ? "" : search.getValue();
        // The current query is carried into the new box, so rebuilding the layout, for example on
        // resize, keeps the typed text.
        search = nameBox(px + 8, py + 34, 150, q, true);
    }

    private List<Net.AdminRow> rows() {
        String q = search == null ? "" : search.getValue().toLowerCase(Locale.ROOT).trim();
        List<Net.AdminRow> out = new ArrayList<>();
        for (Net.AdminRow r : view.rows()) {
            if (filter == 1 && !r.stored()) continue;
            if (filter == 2 && r.stored()) continue;
            // Filter 3 shows impounded rows whether stored or parked; filter 2 is simply "not
            // stored".
            if (filter == 3 && !r.impounded()) continue;
            // The query is matched as a substring of name, owner and location joined with spaces,
            // so one query can run across two of them.
            if (!q.isEmpty()
                    && !(r.name() + " " + r.owner() + " " + r.where()).toLowerCase(Locale.ROOT).contains(q))
                continue;
            out.add(r);
        }
        return out;
    }

    private int visible() {
        // With the default height of 260 this gives (260 - 94) / 24 = 6 rows, and it is never
        // below 1.
        return Math.max(1, (ph - 64 - 30) / ROW);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        int n = rows().size();
        // Scrolling up (positive sy) moves back one row. The value is clamped to [0, rows -
        // visible], so 10 rows with 6 visible allow scroll 0 to 4.
        scroll = Math.max(0, Math.min(Math.max(0, n - visible()), scroll - (int) Math.signum(sy)));
        return true;
    }

    private void send(int action, UUID id) {
        PacketDistributor.sendToServer(new Net.AdminAction(action, id));
    }

    @Override
    void draw() {
        ui.panel(px, py, pw, ph);
        ui.banner(px, py - 4, pw, Txt.t("screen.admin_title"));
        int lx = px + 8;
        int w = pw - 16;

        // These totals count the whole snapshot and ignore the search and filter. Every row is
        // either stored or parked, and impounded is counted on top.
        int stored = 0;
        int parked = 0;
        int impounded = 0;
        for (Net.AdminRow r : view.rows()) {
            if (r.stored()) stored++;
            else parked++;
            if (r.impounded()) impounded++;
        }
        ui.text(Txt.t("screen.admin.stats", stored, parked, impounded, view.totalBlocks()), lx, py + 18, w, Ui.GOLD);

        ui.field(lx, py + 31, 150, 16);
        if (search.getValue().isEmpty()) {
            ui.text(Txt.t("screen.admin.search"), lx + 5, py + 35, 140, Ui.HINT);
        }
        String[] labels = {"screen.admin.all", "screen.admin.stored", "screen.admin.parked", "screen.admin.impounded"};
        int fx = lx + 156;
        // The tab width is (w - 162) / 4; with a panel width of 470, w is 454, which gives 73
        // pixels per tab.
        int fw = (w - 156 - 6) / 4;
        for (int i = 0; i < 4; i++) {
            final int f = i;
            ui.toggle(fx + i * (fw + 2), py + 31, fw, 16, Txt.t(labels[i]), filter == i, true, () -> {
                // Changing the filter returns to the top, because the old offset may be past the
                // new list.
                filter = f;
                scroll = 0;
            });
        }

        int ly = py + 52;
        int lh = ph - 52 - 28;
        ui.casing(lx, ly, w, lh);
        List<Net.AdminRow> list = rows();
        // The search or filter may have shrunk the list since the last frame, so scroll is clamped
        // again before drawing.
        scroll = Math.min(scroll, Math.max(0, list.size() - visible()));
        int ry = ly + 5;
        int end = Math.min(list.size(), scroll + visible());
        for (int i = scroll; i < end; i++) {
            Net.AdminRow r = list.get(i);
            int rx = lx + 5;
            int rowW = w - 10;
            ui.box(rx, ry, rowW, ROW - 2, Ui.ROW, Ui.EDGE, Ui.ROW_ON, Ui.DEEP);
            ui.rect(rx + 3, ry + 3, 16, 16, Ui.classColor(r.size()));
            ui.frame(rx + 3, ry + 3, 16, 16, 0xFF120B07);
            ui.center(Component.literal(r.size()), rx + 11, ry + 7, 16, 0xFFFFFFFF);
            int tx = rx + 24;
            int nameW = 128;
            ui.text(Component.literal(r.name()), tx, ry + 3, nameW, Ui.TEXT);
            ui.text(
                    Txt.t(
                            "screen.admin.owner",
                            r.owner().isEmpty() ? "?" : r.owner(),
                            r.dims(),
                            r.blocks() < 0 ? "-" : String.valueOf(r.blocks())),
                    tx,
                    ry + 12,
                    nameW,
                    Ui.SUB);
            int cx = tx + nameW + 6;
            ui.text(Component.literal(r.where()), cx, ry + 3, rowW - (cx - rx) - 196, Ui.TEXT);
            // Colour priority: impounded shows red, otherwise stored shows blue and parked shows
            // green.
            int chipColor = r.impounded() ? 0xFF8F2D25 : (r.stored() ? 0xFF3A6EA5 : 0xFF2F7D3C);
            ui.chip(cx, ry + 11, Txt.t(r.state()), chipColor, 0xFFFFFFFF);
            int ax = rx + rowW - 190;
            // Codes sent by this screen: 0 teleport, 1 impound, 2 free, 3 waive, 4 delete, 5
            // refresh.
            ui.button(ax, ry + 3, 34, 16, Txt.t("screen.admin.tp"), Ui.BUTTON, true, () -> send(0, r.id()));
            if (ui.hover(ax, ry + 3, 34, 16)) ui.tip.add(Txt.t("screen.admin.tp_help"));
            if (r.stored()) {
                // Waive is only enabled for stored rows that are impounded.
                ui.button(ax + 36, ry + 3, 70, 16, Txt.t("screen.admin.waive"), Ui.AMBER, r.impounded(),
                        () -> send(3, r.id()));
                boolean armed = r.id().equals(confirm);
                // Delete takes two clicks on the same row: the first arms it and relabels the
                // button, and the second sends code 4. Clicking another row's delete moves the
                // arming to that row.
                ui.button(ax + 108, ry + 3, 78, 16, Txt.t(armed ? "screen.admin.delete_sure" : "screen.admin.delete"), Ui.DANGER, true, () -> {
                    // first click arms, second click deletes
                    if (!r.id().equals(confirm)) {
                        confirm = r.id();
                    } else {
                        send(4, r.id());
                        confirm = null;
                    }
                });
                if (ui.hover(ax + 108, ry + 3, 78, 16)) ui.tip.add(Txt.t("screen.admin.delete_help"));
            } else {
                // Impound is disabled for parked rows that are already impounded.
                ui.button(ax + 36, ry + 3, 70, 16, Txt.t("screen.admin.impound"), Ui.AMBER, !r.impounded(), () -> send(1, r.id()));
                ui.button(ax + 108, ry + 3, 78, 16, Txt.t("screen.admin.free"), Ui.BUTTON, true, () -> send(2, r.id()));
                if (ui.hover(ax + 108, ry + 3, 78, 16)) ui.tip.add(Txt.t("screen.admin.free_help"));
            }
            ry += ROW;
        }
        if (list.isEmpty()) {
            ui.para(Txt.t("screen.admin.empty"), lx + 8, ly + 8, w - 16, Ui.SUB);
        }
        if (list.size() > visible()) {
            // Shows a one-based range, for example scroll 4 and end 10 of 10 rows gives "5-10 /
            // 10".
            ui.text(Component.literal(scroll + 1 + "-" + end + " / " + list.size()), lx + 6, py + ph - 20, 80, Ui.SUB);
        }

        // Refresh targets no row, so action 5 carries new UUID(0, 0) as its id.
        ui.button(px + pw / 2 - 90, py + ph - 24, 88, 18, Txt.t("screen.admin.refresh"), Ui.BUTTON, true, () -> send(5, new UUID(0, 0)));
        ui.button(px + pw / 2 + 2, py + ph - 24, 88, 18, Txt.t("screen.close"), Ui.BUTTON, true, this::onClose);
    }
}

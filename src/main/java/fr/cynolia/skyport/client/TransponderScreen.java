/*
 * Shows a transponder view received from the server and turns clicks into TransponderAction
 * packets, each carrying the view's position, a numeric op and a text argument. While the screen
 * is open the view can be replaced through update. That rebuilds the widgets, so layout reads the
 * new owner and on-ship flags. draw repaints from the current view every frame. The text boxes
 * belong to the latest layout, so button actions read their values only when clicked.
 */
package fr.cynolia.skyport.client;

import fr.cynolia.skyport.Txt;
import fr.cynolia.skyport.net.Net;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Transponder panel, driven by the mouse with the {@link Ui} kit: ship name, owner, vehicle
 * kind and tower request on the left; crew list and ownership transfer on the right.
 */
public class TransponderScreen extends SkyScreen {
	private Net.TransponderView v;
	private EditBox name;
	private EditBox crewBox;
	private EditBox giveBox;
	private boolean confirmGive;

	public TransponderScreen(Net.TransponderView v) {
		super(Txt.t("screen.transponder"), 400, 226);
		this.v = v;
	}

	BlockPos pos() { return v.pos(); }

	void update(Net.TransponderView nv) {
		v = nv;
		confirmGive = false; // a new view needs a fresh confirmation before giving the ship away
		// Rebuilding re-runs init and therefore layout. The name box picks up the new name and
		// editability, and the crew and give boxes appear or vanish with ownership.
		rebuildWidgets();
	}

	private void send(int op, String arg) {
		PacketDistributor.sendToServer(new Net.TransponderAction(v.pos(), op, arg));
	}

	/**
	 * The right column starts 190 px in and fills the rest, keeping an 8 px margin: a 400 px panel
	 * gives a 202 px column.
	 */
	private int lx() { return px + 8; }
	private int rx() { return px + 190; }
	private int rw() { return pw - 198; }

	@Override
	void layout() {
		// The box is editable under the same condition that enables the rename button drawn beside
		// it.
		name = nameBox(lx(), py + 28, 106, v.ship(), v.isOwner() && v.onShip());
		if (v.isOwner()) {
			// These positions match the fields draw paints at ph - 104 + 10 and ph - 66 + 10, 8 px
			// inside the casing, with width rw - 92 = cwd - 76. Non-owners get null boxes, which
			// the add and give actions check.
			crewBox = nameBox(rx() + 8, py + ph - 94, rw() - 92, "", true);
			giveBox = nameBox(rx() + 8, py + ph - 56, rw() - 92, "", true);
		} else crewBox = giveBox = null;
	}

	@Override
	void draw() {
		ui.panel(px, py, pw, ph);
		ui.banner(px, py - 4, pw, Txt.t("screen.transponder_title",
				v.ship().isBlank() ? "-" : v.ship()));

		// Left: ship name, owner, vehicle kind, tower request
		int lx = lx(), lw = 172, y = py + 18;
		ui.text(Txt.t("screen.ship_name"), lx, y, lw, Ui.SUB);
		ui.field(lx, y + 10, 106, 16);
		ui.button(lx + 108, y + 10, 64, 16, Txt.t("screen.rename"), Ui.BUTTON,
				v.isOwner() && v.onShip(), () -> send(0, name.getValue()));
		y += 32;
		ui.text(Txt.t("screen.owner"), lx, y, lw, Ui.SUB);
		ui.box(lx, y + 10, lw, 16, Ui.DEEP, Ui.EDGE, Ui.ROW, Ui.BAY);
		ui.text(v.registered() ? Component.literal(v.owner()) : Txt.t("screen.unregistered"),
				lx + 5, y + 14, lw - 10, v.registered() ? Ui.GOLD : Ui.HINT);
		y += 32;
		ui.text(Txt.t("screen.vehicle_kind"), lx, y, lw, Ui.SUB);
		// This gives three equal keys with 2 px gaps: (172 - 4) / 3 = 56 px each, at offsets 0, 58
		// and 116.
		int cw = (lw - 4) / 3;
		var kinds = new String[]{"type.air", "type.ground", "type.water"};
		// Kind 3 shows only a single pressed rail key whose action does nothing. Otherwise,
		// clicking the key that is already on sends nothing.
		if (v.kind() == 3) ui.toggle(lx, y + 10, lw, 16, Txt.t("type.rail"), true, true, () -> {});
		else for (int k = 0; k < 3; k++) {
			final int kind = k;
			ui.toggle(lx + k * (cw + 2), y + 10, cw, 16, Txt.t(kinds[k]), v.kind() == k,
					v.canFly(), () -> { if (v.kind() != kind) send(1, String.valueOf(kind)); });
		}
		y += 34;
		// While a request is assigned or approaching, the row under the call button becomes a
		// cancel button instead of the state chip. An empty state shows neither.
		boolean pending = v.state().equals("state.assigned") || v.state().equals("state.approach");
		ui.button(lx, y, lw, 20, Txt.t("screen.call_tower"), Ui.GO, v.canFly() && v.onShip(),
				() -> send(5, ""));
		y += 22;
		if (pending)
			ui.button(lx, y, lw, 16, Txt.t("screen.cancel_request"), Ui.DANGER, v.canFly(),
					() -> send(6, ""));
		else if (!v.state().isEmpty()) {
			ui.text(Txt.t("screen.state_label"), lx, y + 3, 50, Ui.SUB);
			ui.chip(lx + 52, y + 1, Txt.t(v.state()), Ui.stateColor(v.state()), 0xFFFFFFFF);
		}
		ui.text(Txt.t("screen.key_hint", Component.keybind("key.create_garage.request")),
				lx, py + ph - 38, lw, Ui.HINT);
		ui.button(lx, py + ph - 24, 80, 18, Txt.t("screen.close"), Ui.BUTTON, true, this::onClose);

		// Right: crew and transfer
		int rx = rx(), rwd = rw(), ry = py + 18, rh = ph - 26;
		ui.casing(rx, ry, rwd, rh);
		int ci = rx + 8, cwd = rwd - 16, cy = ry + 8;
		ui.text(Txt.t("screen.crew", v.crew().size()), ci, cy, cwd, Ui.GOLD);
		cy += 13;
		if (v.crew().isEmpty())
			ui.para(Txt.t("screen.crew_empty"), ci, cy, cwd, Ui.SUB);
		int shown = 0;
		// The counter is tested before it is incremented, so the sixth name ends the loop and at
		// most five rows are drawn. Each owner's x key sends op 3 with that row's name.
		for (String p : v.crew()) {
			if (shown++ >= 5) break;
			ui.box(ci, cy, cwd, 14, Ui.ROW, Ui.EDGE, Ui.ROW_ON, Ui.DEEP);
			ui.text(Component.literal(p), ci + 4, cy + 3, cwd - 30, Ui.TEXT);
			if (v.isOwner())
				ui.button(ci + cwd - 18, cy + 1, 16, 12, Component.literal("x"), Ui.DANGER, true,
						() -> send(3, p));
			cy += 15;
		}
		if (v.isOwner()) {
			int ay = py + ph - 104;
			ui.text(Txt.t("screen.crew_add"), ci, ay, cwd, Ui.SUB);
			ui.field(ci, ay + 10, cwd - 76, 16);
			ui.button(ci + cwd - 72, ay + 10, 72, 16, Txt.t("screen.add"), Ui.GO, true,
					() -> { if (crewBox != null) send(2, crewBox.getValue()); });
			int gy = py + ph - 66;
			ui.text(Txt.t("screen.give_to"), ci, gy, cwd, Ui.SUB);
			ui.field(ci, gy + 10, cwd - 76, 16);
			// Giving the ship away takes two clicks. The first only sets confirmGive, which
			// relabels the button; the second sends op 4. A blank name does nothing, and update
			// clears the flag.
			ui.button(ci + cwd - 72, gy + 10, 72, 16,
					confirmGive ? Txt.t("screen.confirm") : Txt.t("screen.give"), Ui.DANGER, true,
					() -> { if (giveBox == null || giveBox.getValue().isBlank()) return;
						if (!confirmGive) { confirmGive = true; return; }
						send(4, giveBox.getValue()); });
			ui.para(Txt.t("screen.owner_only_break"), ci, ry + rh - 24, cwd, Ui.HINT);
		} else ui.para(Txt.t(v.canFly() ? "screen.you_are_crew" : "screen.not_your_ship",
				v.owner()), ci, py + ph - 60, cwd, Ui.SUB);
	}
}

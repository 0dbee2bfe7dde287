/*
 * Registers the operator-only /skyport command tree and implements each subcommand against the
 * per-level SkyportData. The read-only subcommands, list and stored, walk sites, places,
 * reservations and stored ships and send one chat line per entry. The subcommands that change
 * state first resolve a place by name or a ship by id. They then hand the change to Atc, Impound
 * or Asop, or edit the stored ship directly and mark the data dirty. Each handler returns 1 or a
 * count on success and 0 on failure, which Brigadier reports as the command result.
 */
package fr.cynolia.skyport.cmd;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import fr.cynolia.skyport.Txt;
import fr.cynolia.skyport.atc.Asop;
import fr.cynolia.skyport.atc.Atc;
import fr.cynolia.skyport.atc.Impound;
import fr.cynolia.skyport.data.PlaceInfo;
import fr.cynolia.skyport.data.Reservation;
import fr.cynolia.skyport.data.SiteInfo;
import fr.cynolia.skyport.data.SkyportData;
import fr.cynolia.skyport.data.StoredShip;
import fr.cynolia.skyport.net.Net;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** /skyport list | admin | stored | free | impound | waive | recover */
public final class SkyportCommand {
    private SkyportCommand() {
    }

    public static void register(RegisterCommandsEvent e) {
        // The permission level 2 check sits on the root literal, so every subcommand inherits it.
        // Place arguments use greedyString so that names containing spaces are taken whole, while
        // ids use word because a UUID prefix has no spaces.
        e.getDispatcher().register(Commands.literal("skyport")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("list").executes(SkyportCommand::list))
                .then(Commands.literal("admin").executes(ctx -> {
                    // getPlayerOrException throws when the source is not a player, so running
                    // admin from the console fails with Brigadier's error instead of opening
                    // anything.
                    Net.openAdmin(ctx.getSource().getPlayerOrException());
                    return 1;
                }))
                .then(Commands.literal("stored").executes(SkyportCommand::stored))
                .then(Commands.literal("free")
                        .then(Commands.argument("place", StringArgumentType.greedyString())
                                .executes(SkyportCommand::free)))
                .then(Commands.literal("impound")
                        .then(Commands.argument("place", StringArgumentType.greedyString())
                                .executes(SkyportCommand::impound)))
                .then(Commands.literal("waive")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .executes(SkyportCommand::waive)))
                .then(Commands.literal("recover")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .executes(SkyportCommand::recover))));
    }

    /**
     * Prints one header line per site with its display name, position, range and armistice flag.
     * Under it goes one indented line per place with its type, size class, zone dimensions and
     * state. Returns the number of sites, or 0 when there are none.
     */
    private static int list(CommandContext<CommandSourceStack> ctx) {
        SkyportData d = SkyportData.get(ctx.getSource().getLevel());
        if (d.sites.isEmpty()) {
            ctx.getSource().sendSuccess(() -> Txt.t("cmd.none"), false);
            return 0;
        }
        for (SiteInfo s : d.sites.values()) {
            ctx.getSource().sendSuccess(() -> Component.literal("■ ").withStyle(ChatFormatting.AQUA)
                    .append(Txt.t("cmd.site", s.display(), s.pos.toShortString(), s.range,
                            s.armistice ? Txt.t("yes") : Txt.t("no"))), false);
            for (PlaceInfo p : d.placesOf(s)) {
                Reservation r = d.byPlace.get(p.pos);
                // A reserved place shows the reservation's state, ship and owner even if it has no
                // zone; the zone only decides between free and no-zone for unreserved places.
                MutableComponent st = r == null
                        ? Txt.t(p.hasZone() ? "state.free" : "state.nozone")
                        : Txt.t(r.state.key()).append(" - " + r.shipName + " (" + r.ownerName + ")");
                ctx.getSource().sendSuccess(() -> Component.literal("   • ")
                                .append(Txt.t("cmd.place", p.display(), Txt.t(p.type.key()),
                                        p.hasZone()
                                                ? p.size().name() + " " + p.sx() + "x" + p.sy() + "x" + p.sz()
                                                : "-", st)),
                        false);
            }
        }
        return d.sites.size();
    }

    /** Lista os navios guardados e depois os entregues há pouco. */
    private static int stored(CommandContext<CommandSourceStack> ctx) {
        SkyportData d = SkyportData.get(ctx.getSource().getLevel());
        // Only when there is nothing stored and nothing recently delivered is "none" said.
        if (d.stored.isEmpty() && d.recent.isEmpty()) {
            ctx.getSource().sendSuccess(() -> Txt.t("cmd.none"), false);
            return 0;
        }
        // Each ship is prefixed with the first 8 characters of its UUID, which an operator can
        // pass to waive because waive matches by startsWith. The returned count covers stored
        // ships only, not the recent ones printed after them.
        for (StoredShip s : d.stored.values())
            ctx.getSource().sendSuccess(() -> Component
                    .literal(s.id.toString().substring(0, 8) + " ").withStyle(ChatFormatting.GRAY)
                    .append(Txt.t("cmd.stored", s.shipName, s.ownerName, s.blocks, s.siteName,
                            s.impounded ? Txt.t("impound.tag") : Component.empty())), false);
        for (StoredShip s : d.recent.values())
            ctx.getSource().sendSuccess(() -> Component
                    .literal(s.id.toString().substring(0, 8) + " ").withStyle(ChatFormatting.DARK_GRAY)
                    .append(Txt.t("cmd.recent", s.shipName, s.ownerName)), false);
        return d.stored.size();
    }

    /**
     * Looks up the place argument by name and sends the failure message itself, so callers only
     * need to return 0 on null.
     */
    private static PlaceInfo place(CommandContext<CommandSourceStack> ctx, SkyportData d) {
        String name = StringArgumentType.getString(ctx, "place");
        PlaceInfo p = d.placeByName(name);
        if (p == null) {
            ctx.getSource().sendFailure(Txt.t("cmd.no_place", name));
        }
        return p;
    }

    /** Libera a vaga pelo comando. */
    private static int free(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = ctx.getSource().getLevel();
        SkyportData d = SkyportData.get(level);
        PlaceInfo p = place(ctx, d);
        if (p == null) {
            return 0;
        }
        // A place is free when byPlace holds no reservation under its position. Otherwise
        // Atc.release is given the admin reason key, and the true flag on the success message also
        // broadcasts it to other operators.
        Reservation r = d.byPlace.get(p.pos);
        if (r == null) {
            ctx.getSource().sendFailure(Txt.t("cmd.already_free", p.display()));
            return 0;
        }
        Atc.release(level, d, r, "released.admin");
        ctx.getSource().sendSuccess(() -> Txt.t("cmd.freed", p.display()), true);
        return 1;
    }

    /** Manda o navio da vaga à apreensão. */
    private static int impound(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = ctx.getSource().getLevel();
        SkyportData d = SkyportData.get(level);
        PlaceInfo p = place(ctx, d);
        if (p == null) {
            return 0;
        }
        // The impound and its bookkeeping are left to Impound.orderPlace; a false result is
        // reported to the sender as nothing being at that place.
        if (!Impound.orderPlace(level, d, p, "admin")) {
            ctx.getSource().sendFailure(Txt.t("cmd.nothing_there", p.display()));
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Txt.t("cmd.impounded", p.display()), true);
        return 1;
    }

    /** Recupera uma entrega recente pelo id. */
    private static int recover(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = ctx.getSource().getLevel();
        SkyportData d = SkyportData.get(level);
        String id = StringArgumentType.getString(ctx, "id");
        // Matching the id and restoring the ship both happen inside Asop.recoverDelivery; a null
        // result is reported as no recent delivery with that id.
        StoredShip s = Asop.recoverDelivery(level, d, id);
        if (s == null) {
            ctx.getSource().sendFailure(Txt.t("cmd.no_recent", id));
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Txt.t("cmd.recovered", s.shipName), true);
        return 1;
    }

    /** Dispensa a apreensão de um navio guardado, e a taxa junto. */
    private static int waive(CommandContext<CommandSourceStack> ctx) {
        SkyportData d = SkyportData.get(ctx.getSource().getLevel());
        String id = StringArgumentType.getString(ctx, "id");
        // The first impounded stored ship whose UUID string starts with the given text is the one
        // waived, so a short prefix takes whichever match comes first in iteration order. Matching
        // ships that are not impounded are skipped. After the change, setDirty makes sure it gets
        // saved.
        for (StoredShip s : d.stored.values()) {
            if (s.id.toString().startsWith(id) && s.impounded) {
                s.impounded = false;
                s.fee = 0; // dispensado quer dizer dispensado
                d.setDirty();
                ctx.getSource().sendSuccess(() -> Txt.t("cmd.waived", s.shipName), true);
                return 1;
            }
        }
        ctx.getSource().sendFailure(Txt.t("cmd.no_stored", id));
        return 0;
    }
}

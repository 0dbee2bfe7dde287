/*
 * Defines every custom payload exchanged between client and server for the hangar, site, ASOP,
 * transponder and admin screens, together with the server handlers that act on client requests. On
 * the server side, `open*`, `zones`, `guidance`, `hud` and `warn` build a view record from
 * `SkyportData` and push it with `PacketDistributor`. Client actions come back as small action
 * records. Their handlers check reach, ownership or operator level, change the saved data, mark it
 * dirty and usually resend the matching view to refresh the open screen. Each hand-written codec
 * must write and read fields in exactly the same order. Several ints are shifted by one on the
 * wire so that -1 travels as 0.
 */
package fr.cynolia.skyport.net;

import com.mojang.authlib.GameProfile;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import fr.cynolia.skyport.SkyConfig;
import fr.cynolia.skyport.Skyport;
import fr.cynolia.skyport.Txt;
import fr.cynolia.skyport.atc.Asop;
import fr.cynolia.skyport.atc.Atc;
import fr.cynolia.skyport.atc.Impound;
import fr.cynolia.skyport.atc.ZoneDetector;
import fr.cynolia.skyport.block.AsopTerminalBlock;
import fr.cynolia.skyport.block.HangarDoorBlock;
import fr.cynolia.skyport.block.PlaceBlockEntity;
import fr.cynolia.skyport.block.TransponderBlock;
import fr.cynolia.skyport.block.TransponderBlockEntity;
import fr.cynolia.skyport.client.ClientHooks;
import fr.cynolia.skyport.core.PlaceType;
import fr.cynolia.skyport.core.SizeClass;
import fr.cynolia.skyport.core.VehicleKind;
import fr.cynolia.skyport.data.PlaceInfo;
import fr.cynolia.skyport.data.Reservation;
import fr.cynolia.skyport.data.ShipFiles;
import fr.cynolia.skyport.data.SiteInfo;
import fr.cynolia.skyport.data.SkyportData;
import fr.cynolia.skyport.data.StoredShip;
import fr.cynolia.skyport.sable.Loco;
import fr.cynolia.skyport.sable.SableBridge;
import fr.cynolia.skyport.sable.ShipVault;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Tous les paquets + leurs handlers. */
public final class Net {
    /** anti-spam des demandes de keycard (dernier tick par joueur) */
    private static final Map<UUID, Long> KEY_COOLDOWN = new HashMap<>();

    /**
     * Static holder only: every member is static, so the class is never instantiated.
     */
    private Net() {}

    /**
     * Every payload type in this class is built here, so all ids share one namespace and differ
     * only by the given path, which must therefore be distinct per record.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> payloadType(String name) {
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("create_garage", name));
    }

    /** {@link AABB} -> octets minimaux (6 doubles). */
    private static void box(RegistryFriendlyByteBuf buf, AABB b) {
        // Min corner first, then max corner: 48 bytes per box. The reading overload below must
        // consume the six doubles in this same order.
        buf.writeDouble(b.minX); buf.writeDouble(b.minY); buf.writeDouble(b.minZ);
        buf.writeDouble(b.maxX); buf.writeDouble(b.maxY); buf.writeDouble(b.maxZ);
    }

    /**
     * Java evaluates constructor arguments left to right, so the six reads happen in the order
     * written above and land in the matching min/max slots of the box.
     */
    private static AABB box(RegistryFriendlyByteBuf buf) {
        return new AABB(buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    // ---- Panneau d'administration (vaisseaux stockés + cales réservées) ------------------------

    /**
     * Une ligne de l'administration : soit un vaisseau remisé, soit une cale réservée (vaisseau posé
     * sur place ou en approche). {@code id} = l'id du vaisseau (remisé) ou de la
     * réservation.
     */
    public record AdminRow(UUID id, boolean stored, String name, String owner,
            String dims, String size, int blocks, String where, String state, boolean impounded) {
        /**
         * Field order here must mirror `read` exactly, since nothing on the wire marks where one
         * field ends and the next begins.
         */
        void write(RegistryFriendlyByteBuf b) {
            b.writeUUID(id);
            b.writeBoolean(stored);
            b.writeUtf(name); b.writeUtf(owner); b.writeUtf(dims); b.writeUtf(size);
            // Reservation rows carry -1 blocks, so the shift makes every value non-negative before
            // the varint. For example, a stored ship of 1200 blocks travels as 1201 and a
            // reservation row as 0. `read` subtracts the 1 again.
            b.writeVarInt(blocks + 1); // -1 (cale) -> 0
            b.writeUtf(where); b.writeUtf(state);
            b.writeBoolean(impounded);
        }

        /**
         * Argument expressions are evaluated left to right, so the reads follow the write order,
         * including the varint minus one that restores -1.
         */
        static AdminRow read(RegistryFriendlyByteBuf b) {
            return new AdminRow(b.readUUID(), b.readBoolean(), b.readUtf(), b.readUtf(), b.readUtf(), b.readUtf(),
                    b.readVarInt() - 1, b.readUtf(), b.readUtf(), b.readBoolean());
        }
    }

    /** Ensemble des vaisseaux gérés + cales réservées du monde (panneau admin ; op level 2). */
    public record AdminView(List<AdminRow> rows, long totalBlocks) implements CustomPacketPayload {
        public static final Type<AdminView> TYPE = payloadType("admin_view");
        /**
         * Layout is a row count, then each row, then the block total as a varlong. The reader
         * rebuilds the list before reading the total, so the total must stay last.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, AdminView> CODEC = StreamCodec.ofMember(
                (m, b) -> { b.writeVarInt(m.rows.size()); for (AdminRow r : m.rows) r.write(b); b.writeVarLong(m.totalBlocks); },
                b -> { int n = b.readVarInt(); List<AdminRow> r = new ArrayList<>(); for (int i = 0; i < n; i++) r.add(AdminRow.read(b));
                    return new AdminView(r, b.readVarLong()); });
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Clic d'admin : 0 TP, 1 impound, 2 libérer réservation, 3 lever confiscation, 4 supprimer remisé. */
    public record AdminAction(int action, UUID id) implements CustomPacketPayload {
        /**
         * The action code goes first as a varint and the target id second. The id may name a
         * stored ship or a reservation, and the handler resolves both.
         */
        public static final Type<AdminAction> TYPE = payloadType("admin_action");
        public static final StreamCodec<RegistryFriendlyByteBuf, AdminAction> CODEC = StreamCodec.ofMember(
                (m, b) -> { b.writeVarInt(m.action); b.writeUUID(m.id); },
                b -> new AdminAction(b.readVarInt(), b.readUUID()));
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Non-operators get nothing at all, not even an error. The view lists every stored ship, then
     * every reservation holding a ship, in one list sorted by name.
     */
    public static void openAdmin(ServerPlayer player) {
        if (!player.hasPermissions(2)) return;
        SkyportData data = SkyportData.get(player.serverLevel());
        List<AdminRow> rows = new ArrayList<>();
        long total = 0;
        for (StoredShip s : data.stored.values()) {
            // An empty site name is shown as "-" so the column is never blank.
            String where = s.siteName.isEmpty() ? "-" : s.siteName;
            // A pending transfer appends its destination. For example, a ship at "North" going to
            // "South" shows "North > South".
            if (s.transferTo != null) where += " > " + s.transferToName;
            // Impounded takes precedence over transfer, which takes precedence over plain storage.
            // Each of these is a translation key the client resolves.
            String state = s.impounded ? "admin.state.impounded"
                    : (s.transferTo != null ? "admin.state.transfer" : "admin.state.stored");
            rows.add(new AdminRow(s.id, true, s.shipName, s.ownerName,
                    s.sx + "x" + s.sy + "x" + s.sz, SizeClass.of(s.sx, s.sy, s.sz).name(),
                    s.blocks, where, state, s.impounded));
            // Only stored ships count toward the total. Reservation rows carry -1 blocks and are
            // not added.
            total += s.blocks;
        }
        for (Reservation r : data.byPlace.values()) {
            // A reservation without a ship is an empty reserved place, so it gets no row.
            if (r.ship == null) continue; // cale sans vaisseau
            PlaceInfo p = data.places.get(r.place);
            SiteInfo site = r.site == null ? null : data.sites.get(r.site);
            // When the place record is missing, its raw coordinates stand in for the name. The
            // site suffix appears only when the reservation names a site that still exists.
            String where = (p == null ? r.place.toShortString() : p.display())
                    + (site == null ? "" : " - " + site.display());
            // A block count of -1 marks the row as a reservation. A pending impound order
            // overrides the reservation's own state key, and the same flag fills the impounded
            // column.
            rows.add(new AdminRow(r.id, false, r.shipName, r.ownerName,
                    r.sx + "x" + r.sy + "x" + r.sz, SizeClass.of(r.sx, r.sy, r.sz).name(),
                    -1, where, r.impoundWhenEmpty ? "admin.state.impound_order" : r.state.key(),
                    r.impoundWhenEmpty));
        }
        // Stored ships and reservations are interleaved by case-insensitive name, so "alpha" and
        // "Bravo" sort as expected.
        rows.sort(Comparator.comparing(AdminRow::name, String.CASE_INSENSITIVE_ORDER));
        // The client has no refresh loop of its own; this packet is resent after every admin
        // action.
        PacketDistributor.sendToPlayer(player, new AdminView(rows, total));
    }

    /**
     * The operator check is repeated here because any client can send this packet, whether or not
     * the panel was opened for it.
     */
    private static void onAdminAction(AdminAction msg, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp) || !sp.hasPermissions(2)) return;
        ServerLevel level = sp.serverLevel();
        SkyportData data = SkyportData.get(level);
        // The same id is looked up both as a stored ship and as a reservation. Each action uses
        // whichever side applies and does nothing when that side is missing.
        StoredShip stored = data.stored.get(msg.id());
        Reservation res = null;
        // Reservations are keyed by place, not by id, so this is a linear scan. If more than one
        // matched, the last one seen would win.
        for (Reservation r : data.byPlace.values())
            if (r.id.equals(msg.id())) res = r;
        // Name kept for the log lines below.
        String admin = sp.getGameProfile().getName();
        switch (msg.action()) {
            // A reservation is checked before a stored ship, so an id found on both sides
            // teleports to the place.
            case 0 -> { // TP vers le vaisseau / la cale
                Vec3 dest = null;
                if (res != null) {
                    PlaceInfo p = data.places.get(res.place);
                    // Lands above the place's centre, two blocks over its top, so the admin
                    // arrives above the zone's highest block.
                    if (p != null) dest = new Vec3(p.center().x, p.max.getY() + 2, p.center().z);
                } else if (stored != null && stored.site != null) {
                    // A stored ship goes to its recorded site block, centred and two blocks up. A
                    // stored ship without a site gives no destination and no teleport.
                    dest = Vec3.atCenterOf(stored.site).add(0, 2, 0);
                }
                if (dest != null) sp.teleportTo(dest.x, dest.y, dest.z);
            }
            // Impounding applies only to a live reservation. The order is logged with both ship
            // and owner names.
            case 1 -> { if (res != null) {
                Impound.order(level, data, res, "admin");
                Skyport.LOG.info("Admin {} impounded '{}' of {}", admin, res.shipName, res.ownerName);
            } }
            // Freeing the place passes a reason key to `Atc.release`.
            case 2 -> { if (res != null) {
                Atc.release(level, data, res, "released.admin");
                Skyport.LOG.info("Admin {} freed the place of '{}'", admin, res.shipName);
            } }
            // Lifting confiscation clears both the flag and the fee, so the ship becomes
            // retrievable without payment. A ship that is not impounded is left untouched.
            case 3 -> { if (stored != null && stored.impounded) {
                stored.impounded = false; stored.fee = 0; data.setDirty();
                sp.sendSystemMessage(Txt.atc("cmd.waived", stored.shipName));
            } }
            // Deletion is refused while `Asop.preparing` reports a delivery for this ship, so a
            // retrieval in progress keeps its data.
            case 4 -> { if (stored != null && Asop.preparing(data, stored.id) == null) {
                data.stored.remove(stored.id);
                // The vault reservation for the ship's parts is released before the files are
                // removed.
                ShipVault.unreserve(level, stored.parts);
                // Only external ships have a separate file to delete.
                if (stored.external) ShipFiles.delete(level, stored.id);
                data.setDirty();
                Skyport.LOG.warn("Admin {} deleted stored vehicle '{}' of {} ({} blocks)",
                        admin, stored.shipName, stored.ownerName, stored.blocks);
                sp.sendSystemMessage(Txt.err("admin.deleted", stored.shipName, stored.ownerName));
            } }
            default -> {}
        }
        // The panel is resent after every action, even one that changed nothing or had an unknown
        // code.
        openAdmin(sp); // rafraîchit
    }

    // ---- Zone d'atterrissage tracée à la main -------------------------------------------------

    public record ZoneEditStart(BlockPos pos, String name, BlockPos min, BlockPos max, int maxSize) implements CustomPacketPayload {
        /**
         * This packet carries the key position, the display name, the starting corners and the
         * size limit the client editor should enforce.
         */
        public static final Type<ZoneEditStart> TYPE = payloadType("zone_edit_start");
        public static final StreamCodec<RegistryFriendlyByteBuf, ZoneEditStart> CODEC = StreamCodec.ofMember(
                (m, b) -> { b.writeBlockPos(m.pos); b.writeUtf(m.name); b.writeBlockPos(m.min); b.writeBlockPos(m.max); b.writeVarInt(m.maxSize); },
                b -> new ZoneEditStart(b.readBlockPos(), b.readUtf(), b.readBlockPos(), b.readBlockPos(), b.readVarInt()));
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * The client sends back only the key position and the two corners it chose. The server
     * re-validates everything.
     */
    public record ZoneEditSave(BlockPos pos, BlockPos min, BlockPos max) implements CustomPacketPayload {
        public static final Type<ZoneEditSave> TYPE = payloadType("zone_edit_save");
        public static final StreamCodec<RegistryFriendlyByteBuf, ZoneEditSave> CODEC = StreamCodec.ofMember(
                (m, b) -> { b.writeBlockPos(m.pos); b.writeBlockPos(m.min); b.writeBlockPos(m.max); },
                b -> new ZoneEditSave(b.readBlockPos(), b.readBlockPos(), b.readBlockPos()));
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Ouvre l'éditeur de zone ; zone existante ou, à défaut, par défaut autour de la clé. */
    public static void startZoneEdit(ServerPlayer player, ServerLevel level, PlaceInfo p) {
        // Without a zone, the editor starts with a 9 x 6 x 9 box just above the key. For a key at
        // (100,64,200), the box runs from (96,65,196) to (104,70,204).
        BlockPos min = p.min, max = p.max;
        if (!p.hasZone()) { min = p.pos.offset(-4, 1, -4); max = p.pos.offset(4, 6, 4); }
        // The configured maximum zone size is sent along so the client can limit the box while
        // editing.
        PacketDistributor.sendToPlayer(player, new ZoneEditStart(
                p.pos, p.display(), min, max, SkyConfig.MAX_ZONE.get()));
    }

    private static void onZoneEditSave(ZoneEditSave msg, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        // The player must stay within 64 blocks plus the maximum zone size of the key. With a
        // maximum of 32, a save from 97 blocks away is silently dropped.
        if (sp.position().distanceTo(Vec3.atCenterOf(msg.pos())) > 64 + SkyConfig.MAX_ZONE.get()) return;
        ServerLevel level = sp.serverLevel();
        PlaceInfo p = SkyportData.get(level).places.get(msg.pos());
        // A missing place and a place owned by someone else both produce the same not-owner error.
        if (p == null || !canEdit(sp, p.owner)) { sp.sendSystemMessage(Txt.err("not_owner", "")); return; }
        // Bounds and size checks for the drawn box are left to `ZoneDetector.applyManual`, which
        // also reports back to the player.
        ZoneDetector.applyManual(level, p, msg.min(), msg.max(), sp);
    }

    // ---- Fenêtre d'édition du site (ATC -> Site) ----------------------------------------------

    /** Une cale d'un site, telle qu'affichée par la fenêtre d'édition plein écran et la carte. */
    public record PlaceLine(String name, int type, String size, String dims, String state,
            int x0, int z0, int x1, int z1, String owner) {
        /**
         * Coordinates are written as fixed four-byte ints, so negative world coordinates
         * round-trip without any shift.
         */
        void write(RegistryFriendlyByteBuf b) {
            b.writeUtf(name); b.writeVarInt(type); b.writeUtf(size); b.writeUtf(dims);
            b.writeUtf(state); b.writeInt(x0); b.writeInt(z0); b.writeInt(x1); b.writeInt(z1); b.writeUtf(owner);
        }

        /**
         * Reads in the same order as `write`, with argument evaluation left to right.
         */
        static PlaceLine read(RegistryFriendlyByteBuf b) {
            return new PlaceLine(b.readUtf(), b.readVarInt(), b.readUtf(), b.readUtf(),
                    b.readUtf(), b.readInt(), b.readInt(), b.readInt(), b.readInt(), b.readUtf());
        }
        // x0/z0/x1/z1 = emprise de la zone, ou position de la clé sans zone
    }

    /** État d'un site pour la fenêtre d'édition. */
    public record SiteView(BlockPos pos, String name, int range, int maxRange,
            boolean armistice, int radius, boolean auto, int autoRange, boolean strict, boolean virtual,
            boolean terminal, boolean canEdit, List<PlaceLine> places) implements CustomPacketPayload {
        public static final Type<SiteView> TYPE = payloadType("site_view");

        /**
         * The codec simply delegates to the record's own `write` and `read` pair below.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SiteView> CODEC = StreamCodec.ofMember(
                (msg, buf) -> msg.write(buf), SiteView::read);

        /**
         * This order must match `read` field for field. The place count comes just before the
         * lines so the reader knows how many to decode.
         */
        void write(RegistryFriendlyByteBuf b) {
            b.writeBlockPos(pos);
            b.writeUtf(name);
            b.writeVarInt(range);
            b.writeVarInt(maxRange);
            b.writeBoolean(armistice);
            b.writeVarInt(radius);
            b.writeBoolean(auto);
            b.writeVarInt(autoRange);
            b.writeBoolean(strict);
            b.writeBoolean(virtual);
            b.writeBoolean(terminal);
            b.writeBoolean(canEdit);
            b.writeVarInt(places.size());
            for (PlaceLine p : places) p.write(b);
        }

        /**
         * Local names here differ from the record's component names, so the order of the
         * constructor arguments is what keeps the fields aligned.
         */
        static SiteView read(RegistryFriendlyByteBuf b) {
            BlockPos pos = b.readBlockPos();
            String n = b.readUtf();
            int range = b.readVarInt(), maxRange = b.readVarInt();
            boolean arm = b.readBoolean();
            int arad = b.readVarInt();
            boolean auto = b.readBoolean();
            int autoRange = b.readVarInt();
            boolean strict = b.readBoolean(), virt = b.readBoolean();
            boolean terminal = b.readBoolean(), canEdit = b.readBoolean();
            int n2 = b.readVarInt();
            List<PlaceLine> places = new ArrayList<>();
            for (int i = 0; i < n2; i++) places.add(PlaceLine.read(b));
            // Argument order follows the record's components: range, maxRange, armistice, radius,
            // auto, autoRange, and so on.
            return new SiteView(pos, n, range, maxRange, arm, arad, auto, autoRange, strict, virt, terminal, canEdit, places);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // ---- Fenêtre d'édition de la cale (clic droit sur la clé) ---------------------------------

    /**
     * @param exitSet sortie réglée (-1 = non, 0-3 = direction) ;
     *                exit = sortie calculée
     */
    public record PlaceView(BlockPos pos, String name, int placeType,
            String dims, String size, String state,
            String site, String reservedFor, boolean enclosed, int doorPanels,
            boolean siteVirtual, BlockPos sitePos, boolean terminal,
            boolean canEdit, boolean personal, boolean lift, int exitSet, int exit)
            implements CustomPacketPayload {
        public static final Type<PlaceView> TYPE = payloadType("place_view");

        public static final StreamCodec<RegistryFriendlyByteBuf, PlaceView> CODEC = StreamCodec.ofMember(
                (msg, buf) -> msg.write(buf), PlaceView::read);

        void write(RegistryFriendlyByteBuf b) {
            b.writeBlockPos(pos);
            b.writeUtf(name);
            b.writeVarInt(placeType);
            b.writeUtf(dims); b.writeUtf(size); b.writeUtf(state);
            b.writeUtf(site); b.writeUtf(reservedFor);
            b.writeBoolean(enclosed); b.writeVarInt(doorPanels);
            b.writeBoolean(siteVirtual); b.writeBlockPos(sitePos);
            b.writeBoolean(terminal); b.writeBoolean(canEdit); b.writeBoolean(personal);
            b.writeBoolean(lift);
            // Both exits are shifted by one so that "not set" (-1) travels as 0. A set exit of 2
            // travels as 3.
            b.writeVarInt(exitSet + 1); b.writeVarInt(exit + 1);
        }

        /**
         * The last two reads subtract the shift again, restoring -1 for an unset exit.
         */
        static PlaceView read(RegistryFriendlyByteBuf b) {
            return new PlaceView(b.readBlockPos(), b.readUtf(), b.readVarInt(),
                    b.readUtf(), b.readUtf(), b.readUtf(), b.readUtf(), b.readUtf(),
                    b.readBoolean(), b.readVarInt(), b.readBoolean(), b.readBlockPos(),
                    b.readBoolean(), b.readBoolean(), b.readBoolean(), b.readBoolean(),
                    b.readVarInt() - 1, b.readVarInt() - 1);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // ---- ASOP : menu d'un terminal (stockage / retrait des remisés) ----------------------------

    /** Un vaisseau remisé tel qu'affiché dans le menu ASOP. */
    public record AsopEntry(UUID id, String name, String owner, String dims, String size,
            int blocks, String site, boolean impounded, Component fee, String reason,
            /** préparation en cours : secondes restantes, -1 = aucune */
            int preparing,
            /** appelable depuis ce site */
            boolean here,
            /** transferts restants */
            int transfer, String transferTo,
            /** type de véhicule + dimensions */
            int kind, int sx, int sy, int sz) {
        /**
         * The fee travels as a full text component. The preparing countdown and the transfer count
         * are shifted by one so -1 survives the varint.
         */
        void write(RegistryFriendlyByteBuf b) {
            b.writeUUID(id); b.writeUtf(name); b.writeUtf(owner); b.writeUtf(dims);
            b.writeUtf(size); b.writeVarInt(blocks); b.writeUtf(site); b.writeBoolean(impounded);
            ComponentSerialization.TRUSTED_STREAM_CODEC.encode(b, fee); b.writeUtf(reason);
            // A ship with no preparation (-1) travels as 0. A ship 45 seconds from delivery
            // travels as 46.
            b.writeVarInt(preparing + 1); b.writeBoolean(here);
            b.writeVarInt(transfer + 1); b.writeUtf(transferTo);
            b.writeVarInt(kind); b.writeVarInt(sx); b.writeVarInt(sy); b.writeVarInt(sz);
        }

        /**
         * Reads mirror `write`, including the two minus-one corrections and the component decode
         * for the fee.
         */
        static AsopEntry read(RegistryFriendlyByteBuf b) {
            return new AsopEntry(b.readUUID(), b.readUtf(), b.readUtf(), b.readUtf(),
                    b.readUtf(), b.readVarInt(), b.readUtf(), b.readBoolean(),
                    ComponentSerialization.TRUSTED_STREAM_CODEC.decode(b), b.readUtf(),
                    b.readVarInt() - 1, b.readBoolean(), b.readVarInt() - 1, b.readUtf(),
                    b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readVarInt());
        }
    }

    /** Une cale du site pour la carte. */
    public record MapPlace(BlockPos pos, String name, int x0, int z0, int x1, int z1,
            /** dimensions utilisables (longueur limitée par la voie pour les cales RAIL) */
            int sx, int sy, int sz,
            int type, boolean taken, boolean allowed, boolean personal, boolean lift) {
        /**
         * Order is position, name, footprint corners, usable size, type index, then the four
         * flags. `read` follows the same order.
         */
        void write(RegistryFriendlyByteBuf b) {
            b.writeBlockPos(pos); b.writeUtf(name); b.writeVarInt(x0); b.writeVarInt(z0);
            b.writeVarInt(x1); b.writeVarInt(z1); b.writeVarInt(sx); b.writeVarInt(sy);
            b.writeVarInt(sz); b.writeVarInt(type); b.writeBoolean(taken);
            b.writeBoolean(allowed); b.writeBoolean(personal); b.writeBoolean(lift);
        }

        static MapPlace read(RegistryFriendlyByteBuf b) {
            return new MapPlace(b.readBlockPos(), b.readUtf(), b.readVarInt(), b.readVarInt(),
                    b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readVarInt(),
                    b.readVarInt(), b.readBoolean(), b.readBoolean(), b.readBoolean(), b.readBoolean());
        }

        /** la cale accepterait-elle ce véhicule ? (type, hauteur, emprise dans un sens ou l'autre) */
        public boolean fits(AsopEntry e) {
            // A place already taken, or one the player may not use, rejects every vehicle before
            // any size check.
            if (taken || !allowed) return false;
            // Both indices are wrapped with `floorMod`, so any received int maps to a real enum
            // constant. With four constants, -1 becomes 3 and 5 becomes 1.
            if (!PlaceType.values()[Math.floorMod(type, PlaceType.values().length)]
                    .accepts(VehicleKind.values()[Math.floorMod(e.kind(), VehicleKind.values().length)]))
                return false;
            // Height is never rotated: the vehicle's Y size must fit the place's Y size.
            if (e.sy() > sy) return false;
            // The footprint may fit in either orientation. A 10 x 4 vehicle fits a 5 x 12 place
            // rotated, because 4 ≤ 5 and 10 ≤ 12.
            return (e.sx() <= sx && e.sz() <= sz) || (e.sz() <= sx && e.sx() <= sz);
        }
    }

    /** Menu ASOP d'un terminal : vaisseaux remisés + places du site pour la carte. */
    public record AsopView(BlockPos pos, String site, String storable,
            List<AsopEntry> entries, List<MapPlace> places, boolean global) implements CustomPacketPayload {
        public static final Type<AsopView> TYPE = payloadType("asop_view");

        public static final StreamCodec<RegistryFriendlyByteBuf, AsopView> CODEC = StreamCodec.ofMember(
                (msg, buf) -> msg.write(buf), AsopView::read);

        /**
         * Two counted lists follow the header strings, and the global flag comes last. Moving the
         * flag would desynchronise the reader.
         */
        void write(RegistryFriendlyByteBuf b) {
            b.writeBlockPos(pos); b.writeUtf(site); b.writeUtf(storable);
            b.writeVarInt(entries.size());
            for (AsopEntry e : entries) e.write(b);
            b.writeVarInt(places.size());
            for (MapPlace p : places) p.write(b);
            b.writeBoolean(global);
        }

        /**
         * The count variable is reused for the second list. Each list is fully read before the
         * next count is read.
         */
        static AsopView read(RegistryFriendlyByteBuf b) {
            BlockPos pos = b.readBlockPos();
            String site = b.readUtf(), storable = b.readUtf();
            int n = b.readVarInt();
            List<AsopEntry> entries = new ArrayList<>();
            for (int i = 0; i < n; i++) entries.add(AsopEntry.read(b));
            n = b.readVarInt();
            List<MapPlace> places = new ArrayList<>();
            for (int i = 0; i < n; i++) places.add(MapPlace.read(b));
            return new AsopView(pos, site, storable, entries, places, b.readBoolean());
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // ---- ASOP : actions joueur depuis le terminal ----------------------------------------------

    /** action 0 = STORE (vaisseau piloté), 1 = RETRIEVE {id} (cale optionnelle),
     *  2 = TRANSFER {id} */
    public record AsopAction(BlockPos pos, int action, UUID id,
            /** cale visée par un retrait ; null = aucune */
            BlockPos place) implements CustomPacketPayload {
        /**
         * Storing and transferring need no target place, so this shorter constructor leaves it
         * null.
         */
        public AsopAction(BlockPos pos, int action, UUID id) { this(pos, action, id, null); }

        public static final Type<AsopAction> TYPE = payloadType("asop_action");

        public static final StreamCodec<RegistryFriendlyByteBuf, AsopAction> CODEC = StreamCodec.ofMember(
                (msg, buf) -> msg.write(buf), AsopAction::read);

        /**
         * A presence flag precedes the optional place, so null travels as a single false byte.
         */
        void write(RegistryFriendlyByteBuf b) {
            b.writeBlockPos(pos); b.writeVarInt(action); b.writeUUID(id);
            b.writeBoolean(place != null);
            if (place != null) b.writeBlockPos(place);
        }

        static AsopAction read(RegistryFriendlyByteBuf b) {
            BlockPos pos = b.readBlockPos();
            int action = b.readVarInt();
            UUID id = b.readUUID();
            // The flag is read before the position, since the arguments are evaluated left to
            // right. No position bytes are read when the flag is false.
            return new AsopAction(pos, action, id, b.readBoolean() ? b.readBlockPos() : null);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // ---- Transpondeur : fenêtre (propriétaire / registre d'équipage) --------------------------

    /** action 0 = renommer, 1 = type de véhicule, 2 = ajouter à l'équipage, 3 = retirer,
     *  4 = donner le vaisseau, 5/6 = utiliser le transpondeur */
    public record TransponderAction(BlockPos pos, int action,
            String text) implements CustomPacketPayload {
        public static final Type<TransponderAction> TYPE = payloadType("transponder_action");

        public static final StreamCodec<RegistryFriendlyByteBuf, TransponderAction> CODEC = StreamCodec.ofMember(
                (msg, buf) -> msg.write(buf), TransponderAction::read);

        /**
         * The text is capped at 64 characters on both sides. Handlers then clean it and cut it
         * further to 32.
         */
        void write(RegistryFriendlyByteBuf buf) { buf.writeBlockPos(pos); buf.writeVarInt(action); buf.writeUtf(text, 64); }

        static TransponderAction read(RegistryFriendlyByteBuf buf) {
            return new TransponderAction(buf.readBlockPos(), buf.readVarInt(), buf.readUtf(64));
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * State the transponder window shows. `kind` is the ordinal of the displayed vehicle kind,
     * and `isOwner` is also true for operators.
     */
    public record TransponderView(BlockPos pos, String ship, String owner,
            boolean registered, boolean isOwner, boolean canFly, boolean onShip, int kind,
            List<String> crew,
            /** reservation state of the ship, "" when not reserved */
            String state)
            implements CustomPacketPayload {
        public static final Type<TransponderView> TYPE = payloadType("transponder_view");

        public static final StreamCodec<RegistryFriendlyByteBuf, TransponderView> CODEC = StreamCodec.ofMember(
                (msg, buf) -> msg.write(buf), TransponderView::read);

        /**
         * The crew is sent as names only, preceded by its count. The reservation state string
         * comes last.
         */
        void write(RegistryFriendlyByteBuf b) {
            b.writeBlockPos(pos); b.writeUtf(ship); b.writeUtf(owner); b.writeBoolean(registered);
            b.writeBoolean(isOwner); b.writeBoolean(canFly); b.writeBoolean(onShip);
            b.writeVarInt(kind); b.writeVarInt(crew.size());
            for (String s : crew) b.writeUtf(s);
            b.writeUtf(state);
        }

        static TransponderView read(RegistryFriendlyByteBuf b) {
            BlockPos pos = b.readBlockPos(); String ship = b.readUtf(), owner = b.readUtf();
            boolean reg = b.readBoolean(), isOwner = b.readBoolean(), canFly = b.readBoolean(),
                    onShip = b.readBoolean();
            int kind = b.readVarInt();
            int n = b.readVarInt(); List<String> crew = new ArrayList<>();
            for (int i = 0; i < n; i++) crew.add(b.readUtf());
            // The final read is the state string written last.
            return new TransponderView(pos, ship, owner, reg, isOwner, canFly, onShip, kind,
                    crew, b.readUtf());
        }

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // ---- Demande de keycard -------------------------------------------------------------------

    /** Le client demande un keycard. */
    public record KeyRequest() implements CustomPacketPayload {
        /**
         * This record has no fields. The unit codec writes no bytes and always decodes to the same
         * instance.
         */
        public static final Type<KeyRequest> TYPE = payloadType("key_request");
        public static final StreamCodec<RegistryFriendlyByteBuf, KeyRequest> CODEC = StreamCodec.unit(new KeyRequest());
        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // ---- Enregistrement -----------------------------------------------------------------------

    public static void register(RegisterPayloadHandlersEvent event) {
        // NeoForge compares this registrar version string between client and server. Every codec
        // layout in this class lives under it.
        PayloadRegistrar r = event.registrar("2");

        // The preview request is handled server side by `Preview`, and its reply model is shown by
        // the client hooks.
        r.playToServer(Preview.Ask.TYPE, Preview.Ask.CODEC,
                (msg, ctx) -> Preview.onAsk(msg, ctx));

        r.playToClient(Preview.Model.TYPE, Preview.Model.CODEC,
                (msg, ctx) -> ClientHooks.preview(msg));

        // Every client-bound view goes straight to `ClientHooks`, which keeps screen code out of
        // this class.
        r.playToClient(SiteView.TYPE, SiteView.CODEC,
                (msg, ctx) -> ClientHooks.siteView(msg));
        r.playToClient(PlaceView.TYPE, PlaceView.CODEC,
                (msg, ctx) -> ClientHooks.placeView(msg));
        r.playToClient(AsopView.TYPE, AsopView.CODEC,
                (msg, ctx) -> ClientHooks.asopView(msg));
        r.playToClient(Guidance.TYPE, Guidance.CODEC,
                (msg, ctx) -> ClientHooks.guidance(msg));
        r.playToClient(HudLines.TYPE, HudLines.CODEC,
                (msg, ctx) -> ClientHooks.hud(msg));
        r.playToClient(Warn.TYPE, Warn.CODEC,
                (msg, ctx) -> ClientHooks.warn(msg));
        // zone editor
        r.playToClient(ZoneEditStart.TYPE, ZoneEditStart.CODEC,
                (msg, ctx) -> ClientHooks.zoneEdit(msg));
        // The drawn zone comes back here, and the server redoes the reach and ownership checks.
        r.playToServer(ZoneEditSave.TYPE, ZoneEditSave.CODEC,
                (msg, ctx) -> onZoneEditSave(msg, ctx));

        // administration panel (ops only)
        r.playToClient(AdminView.TYPE, AdminView.CODEC,
                (msg, ctx) -> ClientHooks.adminView(msg));
        // Admin clicks are re-checked for operator level inside the handler.
        r.playToServer(AdminAction.TYPE, AdminAction.CODEC,
                (msg, ctx) -> onAdminAction(msg, ctx));

        r.playToClient(Zones.TYPE, Zones.CODEC,
                (msg, ctx) -> ClientHooks.zones(msg));

        r.playToClient(TransponderView.TYPE, TransponderView.CODEC,
                (msg, ctx) -> ClientHooks.transponderView(msg));
        // Transponder clicks pass through a reach check that accounts for ships before anything
        // runs.
        r.playToServer(TransponderAction.TYPE, TransponderAction.CODEC,
                (msg, ctx) -> onTransponderAction(msg, ctx));

        // The remaining client actions each map to a private handler below. Every handler starts
        // by requiring a server player.
        r.playToServer(EditSite.TYPE, EditSite.CODEC, (msg, ctx) -> onEditSite(msg, ctx));
        r.playToServer(EditPlace.TYPE, EditPlace.CODEC, (msg, ctx) -> onEditPlace(msg, ctx));
        r.playToServer(AsopAction.TYPE, AsopAction.CODEC, (msg, ctx) -> onAsopAction(msg, ctx));
        r.playToServer(KeyRequest.TYPE, KeyRequest.CODEC, (msg, ctx) -> onKeyRequest(msg, ctx));
        r.playToServer(PlaceAction.TYPE, PlaceAction.CODEC, (msg, ctx) -> onPlaceAction(msg, ctx));
    }

    /**
     * Squared distance avoids a square root. A player offset by (6,0,8) is at 36 + 64 = 100 and
     * just passes the 10-block radius.
     */
    private static boolean near(ServerPlayer sp, BlockPos pos) {
        return sp.blockPosition().distSqr(pos) <= 10 * 10
                && sp.level().isLoaded(pos); // validation at request time: no chunk loading
    }

    /**
     * A place or site with no owner can be edited by anyone. Otherwise only the owner or an
     * operator of level 2 can edit it.
     */
    private static boolean canEdit(ServerPlayer sp, UUID owner) {
        return owner == null || owner.equals(sp.getUUID()) || sp.hasPermissions(2);
    }

    /** Nettoie un nom : sans caractères de contrôle ni codes §, 32 caractères max. */
    private static String clean(String s) {
        // Control characters and the section sign are removed before trimming, so spaces left
        // exposed by the removal are trimmed too.
        String n = s.replaceAll("[\\p{Cntrl}\u00a7]", "").trim();
        // Names of more than 32 characters keep their first 32. Shorter names pass unchanged.
        return n.length() > 32 ? n.substring(0, 32) : n;
    }

    private static void onEditSite(EditSite msg, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        SkyportData data = SkyportData.get(sp.serverLevel());
        SiteInfo site = data.sites.get(msg.pos());
        // An unknown site position is ignored silently, unlike places, which answer with an error.
        if (site == null) return;
        // server-side reach check: near the site or one of its places
        boolean reach = near(sp, msg.pos());
        // Being within reach of the site block or of any one of its places is enough. A site whose
        // places are spread out can be edited from any of them.
        for (PlaceInfo p : data.placesOf(site)) reach |= near(sp, p.pos);
        if (!reach) return;
        if (!canEdit(sp, site.owner)) {
            sp.sendSystemMessage(Txt.err("not_owner", "")); return;
        }
        // The cleaned name may end up empty. It is stored as is.
        site.name = clean(msg.name());
        // The range is clamped to between 16 and the configured maximum. A request of 5 becomes
        // 16, and one above the maximum becomes the maximum.
        site.range = Math.max(16, Math.min(SkyConfig.MAX_RANGE.get(), msg.range()));
        site.armistice = msg.armistice();
        // The armistice radius is clamped against the range just stored, so the order of these two
        // lines matters. With a range of 16, a radius of 40 becomes 16, and 3 becomes 8.
        site.armisticeRadius = Math.max(8, Math.min(site.range, msg.radius()));
        site.autoApproach = msg.auto();
        // The auto-approach range is held between 4 and 128 blocks.
        site.autoRange = Math.max(4, Math.min(128, msg.autoRange()));
        site.strict = msg.strict();
        data.setDirty();
        sp.sendSystemMessage(Txt.atc("site.saved", site.display()));
    }

    private static void onEditPlace(EditPlace msg, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        if (!near(sp, msg.pos())) return;
        SkyportData data = SkyportData.get(sp.serverLevel());
        PlaceInfo p = data.places.get(msg.pos());
        if (p == null || !canEdit(sp, p.owner)) {
            sp.sendSystemMessage(Txt.err("not_owner", "")); return;
        }
        // personal hangar quota, counted for the reserving player (else the clicker);
        // 0 disables the feature, operators are exempt
        if (msg.access() == 2 && !p.personal && !sp.hasPermissions(2)) {
            // The quota is checked only when a place turns personal, not when it already is, and
            // operators skip it. A quota of 0 or less disables personal places.
            int quota = SkyConfig.MAX_PERSONAL.get();
            // The quota is counted for whoever already holds the reservation. An unreserved place
            // counts against the clicking player.
            UUID target = p.reservedFor != null ? p.reservedFor : sp.getUUID();
            if (quota <= 0) {
                sp.sendSystemMessage(Txt.err("personal.disabled")); return;
            }
            // At or over the quota, the edit stops here, before the name, exit and type are set.
            if (data.personalHangars(target) >= quota) {
                sp.sendSystemMessage(Txt.err("personal.limit", quota)); return;
            }
        }
        p.name = clean(msg.name());
        // Only the four directions 0 to 3 are kept. Any other value, including the client's -1,
        // becomes -1, meaning unset.
        p.exitSet = msg.exit() >= 0 && msg.exit() <= 3 ? msg.exit() : -1;
        // The place type index is wrapped into the enum and then passed through `Loco.usable`,
        // which can substitute a different type.
        p.type = Loco.usable(
                PlaceType.values()[Math.floorMod(msg.placeType(), PlaceType.values().length)]);
        // access: 0 open, 1 reserved, 2 personal
        if (msg.access() >= 1) {
            // An existing holder keeps the reservation. Only an unreserved place is claimed for
            // the clicking player.
            if (p.reservedFor == null) {
                p.reservedFor = sp.getUUID();
                p.reservedName = sp.getGameProfile().getName();
            }
        } else {
            // Open access drops both the holder and the shown name.
            p.reservedFor = null;
            p.reservedName = "";
        }
        // The previous flag is kept so the personal message is sent only on the transition to
        // personal.
        boolean wasPersonal = p.personal;
        p.personal = msg.access() == 2;
        // The new settings are copied to the key's block entity after the access fields are final.
        PlaceBlockEntity.store(sp.serverLevel(), p);
        if (p.personal && !wasPersonal) {
            sp.sendSystemMessage(Txt.atc("personal.set", p.display()));
        }
        data.setDirty();
        sp.sendSystemMessage(Txt.atc("place.saved", p.display()));
    }

    private static void onPlaceAction(PlaceAction msg, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        if (!near(sp, msg.pos())) return;
        ServerLevel level = sp.serverLevel();
        SkyportData data = SkyportData.get(level);
        PlaceInfo p = data.places.get(msg.pos());
        if (p == null) return;
        // Only the owner or an operator may trigger recalculation. The place window is then resent
        // with the new result.
        if (msg.action() == 0) { // recalculate (owner/op)
            if (!canEdit(sp, p.owner)) { sp.sendSystemMessage(Txt.err("not_owner", "")); return; }
            ZoneDetector.apply(level, p, sp);
            openPlace(sp, level, msg.pos()); // rafraîchit
        } else if (msg.action() == 1) { // open the site's config UI
            SiteInfo site = data.siteOf(p);
            // Opening the site needs no ownership. The site window itself reports whether the
            // player can edit.
            if (site != null) openSite(sp, level, site.pos);
        } else if (msg.action() == 2) { // edit the LZ footprint on the ground (owner/op)
            if (!canEdit(sp, p.owner)) { sp.sendSystemMessage(Txt.err("not_owner", "")); return; }
            // Drawing is refused while any reservation holds this place, so a zone in use cannot
            // be reshaped.
            if (data.byPlace.containsKey(p.pos)) {
                sp.sendSystemMessage(Txt.err("place_busy")); return;
            }
            startZoneEdit(sp, level, p);
        }
    }

    /** on a ship: aboard it or within 8 blocks of its hull; otherwise the usual reach */
    private static boolean nearTransponder(ServerPlayer sp, BlockPos pos) {
        // A transponder that is not on a ship uses the normal 10-block reach.
        ServerSubLevel ship = SableBridge.shipAt(sp.serverLevel(), pos);
        if (ship == null) return near(sp, pos);
        // On a ship, the player may be aboard that same ship anywhere, or within 8 blocks of the
        // ship's world box.
        return ship.getUniqueId().equals(SableBridge.shipIdOf(sp))
                || SableBridge.worldBox(ship).inflate(8)
                        .contains(sp.position());
    }

    /** Ouvre la fenêtre transpondeur. */
    public static void openTransponder(ServerPlayer sp, ServerLevel level, BlockPos pos) {
        // Nothing is sent unless a transponder block entity sits at the position.
        if (!(level.getBlockEntity(pos) instanceof TransponderBlockEntity be)) return;
        ServerSubLevel ship = SableBridge.shipAt(level, pos);
        SkyportData sd = SkyportData.get(level);
        // The reservation is found through the ship id. A transponder with no ship always shows an
        // empty state.
        Reservation res = ship == null ? null : sd.byShip(ship.getUniqueId());
        // RAIL is only shown for an actual train
        VehicleKind vk = level.getBlockState(pos).getValue(TransponderBlock.KIND);
        // The block's stored kind shows RAIL only for an actual train. RAIL on a non-train is
        // shown as GROUND, and any train is shown as RAIL whatever the block says.
        if (vk == VehicleKind.RAIL) vk = VehicleKind.GROUND;
        if (Loco.isTrain(ship)) vk = VehicleKind.RAIL;
        // The crew is copied into a new list for the packet. Operators are reported as owners so
        // their window shows owner controls.
        PacketDistributor.sendToPlayer(sp, new TransponderView(pos,
                ship == null ? "" : SableBridge.name(ship), be.ownerName,
                be.registered(), be.isOwner(sp) || sp.hasPermissions(2),
                be.canFly(sp), ship != null, vk.ordinal(), new ArrayList<>(be.crew.values()),
                res == null ? "" : res.state.key()));
    }

    /**
     * An online player is found directly. Otherwise the server's profile cache is asked, and the
     * result is empty when there is no cache or no cached entry.
     */
    private static Optional<GameProfile> profile(ServerPlayer sp, String name) {
        ServerPlayer online = sp.server.getPlayerList().getPlayerByName(name);
        if (online != null) return Optional.of(online.getGameProfile());
        GameProfileCache cache = sp.server.getProfileCache();
        return cache == null ? Optional.empty() : cache.get(name);
    }

    private static void onTransponderAction(TransponderAction msg, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp) || !nearTransponder(sp, msg.pos())) return;
        ServerLevel level = sp.serverLevel();
        if (!(level.getBlockEntity(msg.pos()) instanceof TransponderBlockEntity be)) return;
        ServerSubLevel ship = SableBridge.shipAt(level, msg.pos());
        // Every action reads the same cleaned text, so names and numbers are limited to 32
        // characters without control codes.
        String text = clean(msg.text());
        switch (msg.action()) {
            case 0 -> { // renommer
                // Renaming needs management rights, a ship under the block and non-blank text.
                // Otherwise nothing happens and no message is sent.
                if (be.canManage(sp) && ship != null && !text.isBlank()) {
                    ship.setName(text);
                    sp.sendSystemMessage(Txt.atc("transponder.renamed", text));
                }
            }
            case 1 -> { // type de véhicule : index donné, sinon l'autre famille
                if (!be.canFly(sp)) {
                    sp.sendSystemMessage(Txt.err("transponder.not_crew", be.ownerName));
                } else {
                    BlockState state = level.getBlockState(msg.pos());
                    VehicleKind kind;
                    // Numeric text picks a kind by index modulo 3: "4" gives 1 and "-1" gives 2.
                    // Non-numeric text, including an empty string, flips to the other kind of the
                    // current state.
                    try { kind = VehicleKind.values()[Math.floorMod(Integer.parseInt(text), 3)]; }
                    catch (Exception e) {
                        // not a number: switch to the other kind
                        kind = state.getValue(TransponderBlock.KIND).other();
                    }
                    // UPDATE_ALL both updates neighbours and sends the new block state to clients.
                    level.setBlock(msg.pos(), state.setValue(TransponderBlock.KIND, kind), Block.UPDATE_ALL);
                }
            }
            case 2, 3, 4 -> { // add to crew / remove from crew / give the ship
                if (!be.canManage(sp)) {
                    sp.sendSystemMessage(Txt.err("transponder.not_owner", be.ownerName));
                    break;
                }
                // The name must resolve to a known profile before any crew or ownership change. An
                // unknown name stops here with an error.
                Optional<GameProfile> prof = profile(sp, text);
                if (prof.isEmpty()) {
                    sp.sendSystemMessage(Txt.err("transponder.unknown_player", text));
                    break;
                }
                GameProfile gp = prof.get();
                if (msg.action() == 2) {
                    // The owner is never added to the crew, but the confirmation is still sent.
                    if (!gp.getId().equals(be.owner)) be.crew.put(gp.getId(), gp.getName());
                    sp.sendSystemMessage(Txt.atc("transponder.crew_added", gp.getName()));
                } else if (msg.action() == 3) {
                    // Removal matches crew entries by name, ignoring case, rather than by the
                    // resolved id. Every entry with that name is removed.
                    be.crew.values().removeIf(n -> n.equalsIgnoreCase(text));
                    sp.sendSystemMessage(Txt.atc("transponder.crew_removed", text));
                } else {
                    // Giving the ship replaces the owner and drops the new owner from the crew,
                    // keeping owner and crew disjoint.
                    be.owner = gp.getId();
                    be.ownerName = gp.getName();
                    be.crew.remove(gp.getId());
                    sp.sendSystemMessage(Txt.atc("transponder.given",
                            ship == null ? "?" : SableBridge.name(ship),
                            gp.getName()));
                    // The recipient is told only if online. An offline recipient receives no
                    // message.
                    ServerPlayer online = sp.server.getPlayerList().getPlayer(gp.getId());
                    if (online != null) online.sendSystemMessage(Txt.atc("transponder.received",
                            ship == null ? "?" : SableBridge.name(ship),
                            sp.getGameProfile().getName()));
                }
                // Marks the block entity changed after any of the three crew or owner edits.
                be.setChanged();
            }
            case 5 -> { // transponder use
                if (!be.canFly(sp)) {
                    sp.sendSystemMessage(Txt.err("transponder.not_crew", be.ownerName));
                    break;
                }
                // Actions 5 and 6 make the same call and differ only in the last flag, which is
                // false here and true for action 6.
                Atc.transponderUse(level, msg.pos(),
                        level.getBlockState(msg.pos()), sp, false);
            }
            case 6 -> { // transponder use, alternate mode
                if (!be.canFly(sp)) {
                    sp.sendSystemMessage(Txt.err("transponder.not_crew", be.ownerName));
                    break;
                }
                Atc.transponderUse(level, msg.pos(),
                        level.getBlockState(msg.pos()), sp, true);
            }
            default -> {}
        }
        // The window is resent after every action, including refused ones, so it shows the current
        // owner and crew.
        openTransponder(sp, level, msg.pos()); // refresh
    }

    private static void onKeyRequest(KeyRequest msg, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        // anti-spam: 10-tick cooldown per player
        long now = sp.serverLevel().getGameTime();
        UUID id = sp.getUUID();
        Long last = KEY_COOLDOWN.get(id);
        // A request within 10 ticks of the last accepted one is dropped. With the last at tick
        // 100, tick 105 is dropped and tick 110 passes. If game time has gone backwards, the
        // request passes.
        if (last != null && now - last < 10 && now >= last) return;
        // The timestamp is updated only for accepted requests, so repeated spam does not push the
        // next allowed tick further out.
        KEY_COOLDOWN.put(id, now);
        Atc.keyRequest(sp);
    }

    private static void onAsopAction(AsopAction msg, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp) || !near(sp, msg.pos())) return;
        // The block at the position must still be an ASOP terminal. Otherwise the action and the
        // refresh are both skipped.
        if (!(sp.serverLevel().getBlockState(msg.pos()).getBlock()
                instanceof AsopTerminalBlock)) return;
        if (msg.action() == 0) {
            Asop.requestStore(sp.serverLevel(), sp, msg.pos());
        } else if (msg.action() == 1) {
            Asop.retrieve(sp.serverLevel(), sp, msg.pos(), msg.id(), msg.place());
        } else if (msg.action() == 2) {
            Asop.transfer(sp.serverLevel(), sp, msg.pos(), msg.id());
        }
        // The terminal menu is resent after any action code, even an unknown one.
        openAsop(sp, sp.serverLevel(), msg.pos());
    }

    // ---- Envois serveur → client --------------------------------------------------------------

    public static void zones(ServerPlayer sp, SkyportData data) {
        List<ZoneBox> boxes = new ArrayList<>();
        for (PlaceInfo p : data.places.values()) {
            // Only places with a zone, within 160 blocks horizontally and vertically of the
            // player, are sent.
            if (!p.hasZone() || p.pos.distSqr(sp.blockPosition()) > 160 * 160) continue;
            Reservation res = data.byPlace.get(p.pos);
            // A place with no reservation is shown as free. A reservation with its doors open and
            // one with them closed get the two other colours.
            int color = res == null ? 0x55FF55 // libre
                    : (res.state.doorsOpen ? 0xFFDD33 // porte ouverte
                    : 0xFF5555); // occupé
            // The label joins the place's display name with its size class in brackets.
            boxes.add(new ZoneBox(p.display() + " [" + p.size().name() + "]", p.aabb(), color));
            SiteInfo approachSite = data.siteOf(p);
            // When the place's site has auto-approach, a second unlabelled box extends the zone
            // sideways by the auto range on X and Z only.
            if (approachSite != null && approachSite.autoApproach) {
                boxes.add(new ZoneBox("", p.aabb().inflate(
                        approachSite.autoRange(), 0, approachSite.autoRange()), 0x3FA9F5));
            }
        }
        List<Circle> circles = new ArrayList<>();
        for (SiteInfo s : data.sites.values()) {
            // A site circle is sent when the player is within its range plus 64 blocks. A site of
            // range 100 appears within 164 blocks. The cast makes the product double.
            if (s.pos.distSqr(sp.blockPosition()) > (double) (s.range + 64) * (s.range + 64)) continue;
            // Circles are drawn at the player's current height, not at the site's. The armistice
            // circle sits 0.1 higher so the two rings stay distinct.
            circles.add(new Circle(s.pos.getX() + 0.5, sp.getY() + 0.1, s.pos.getZ() + 0.5,
                    s.range, 0x55CCFF));
            if (s.armistice) {
                circles.add(new Circle(s.pos.getX() + 0.5, sp.getY() + 0.2, s.pos.getZ() + 0.5,
                        s.armisticeRadius, 0x66FF88));
            }
        }
        PacketDistributor.sendToPlayer(sp, new Zones(boxes, circles));
    }

    /** Zones d'atterrissage (aire réelle) et cercles de compétence des sites à portée. */
    public record ZoneBox(String name, AABB box, int color) {}

    public record Circle(double x, double y, double z, double radius, int color) {}

    public record Zones(List<ZoneBox> zones, List<Circle> circles) implements CustomPacketPayload {
        public static final Type<Zones> TYPE = payloadType("zones");
        public static final StreamCodec<RegistryFriendlyByteBuf, Zones> CODEC = StreamCodec.ofMember(
                (m, b) -> {
                    b.writeVarInt(m.zones.size());
                    // Each box is written as name, six doubles, then colour. The reader below
                    // takes them in that order.
                    for (ZoneBox z : m.zones) { b.writeUtf(z.name); Net.box(b, z.box); b.writeInt(z.color); }
                    b.writeVarInt(m.circles.size());
                    for (Circle c : m.circles) { b.writeDouble(c.x); b.writeDouble(c.y); b.writeDouble(c.z);
                        b.writeDouble(c.radius); b.writeInt(c.color); }
                },
                b -> {
                    int n = b.readVarInt(); List<ZoneBox> zs = new ArrayList<>();
                    // Arguments are evaluated left to right, so name, box and colour are read in
                    // write order.
                    for (int i = 0; i < n; i++) zs.add(new ZoneBox(b.readUtf(), Net.box(b), b.readInt()));
                    n = b.readVarInt(); List<Circle> cs = new ArrayList<>();
                    // Each circle is four doubles then the colour, matching the writer above.
                    for (int i = 0; i < n; i++) cs.add(new Circle(b.readDouble(), b.readDouble(),
                            b.readDouble(), b.readDouble(), b.readInt()));
                    return new Zones(zs, cs);
                });
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public static void openPlace(ServerPlayer sp, ServerLevel level, BlockPos pos) {
        SkyportData data = SkyportData.get(level);
        PlaceInfo p = data.places.get(pos);
        if (p == null) {
            sp.sendSystemMessage(Txt.err("site.invalid")); return;
        }
        // The door panel count is read only when the linked door's chunk is loaded. A door driven
        // by a signal with no panel found reports -1.
        SiteInfo s = data.siteOf(p);
        // panneaux de la porte liée
        int doorPanels = p.door != null && level.isLoaded(p.door)
                ? HangarDoorBlock.group(level, p.door).size() : 0;
        // -1 : porte pilotée par signal, sans panneaux chargés
        if (doorPanels == 0 && p.doorSignal != null) doorPanels = -1;
        // A place without a zone shows empty dimensions and "-" for size. When the place has no
        // site, the key's own position is sent as the site position.
        PacketDistributor.sendToPlayer(sp, new PlaceView(pos, p.name, p.type.ordinal(),
                p.hasZone() ? p.sx() + "x" + p.sy() + "x" + p.sz() : "",
                p.hasZone() ? p.size().name() : "-",
                stateOf(data, level, p),
                s == null ? "" : s.display(),
                p.reservedFor == null ? "" : p.reservedName,
                p.enclosed,
                doorPanels,
                s != null && s.virtual, s == null ? pos : s.pos,
                s != null && data.terminalNear(s),
                canEdit(sp, p.owner), p.personal, p.lift != null,
                p.exitSet, p.exit()));
    }

    /**
     * State precedence: no zone, then a reservation's own state, then a live occupancy check, then
     * free.
     */
    private static String stateOf(SkyportData data, ServerLevel level, PlaceInfo p) {
        if (!p.hasZone()) return "state.nozone";
        Reservation r = data.byPlace.get(p.pos);
        if (r != null) return r.state.key();
        return Atc.occupied(level, p)
                ? "state.occupied" : "state.free";
    }

    /** Ouvre la fenêtre d'édition du site à distance. */
    public static void openSite(ServerPlayer sp, ServerLevel level, BlockPos sitePos) {
        SkyportData data = SkyportData.get(level);
        SiteInfo s = data.sites.get(sitePos);
        if (s == null) {
            sp.sendSystemMessage(Txt.err("site.invalid")); return;
        }
        // Each line uses the zone footprint when there is one. Otherwise all four coordinates
        // collapse onto the key position, so the map shows a point.
        List<PlaceLine> places = new ArrayList<>();
        for (PlaceInfo p : data.placesOf(s))
            places.add(new PlaceLine(p.display(), p.type.ordinal(),
                    p.hasZone() ? p.size().name() : "-",
                    p.hasZone() ? p.sx() + "x" + p.sy() + "x" + p.sz() : "-",
                    stateOf(data, level, p),
                    p.hasZone() ? p.min.getX() : p.pos.getX(),
                    p.hasZone() ? p.min.getZ() : p.pos.getZ(),
                    p.hasZone() ? p.max.getX() : p.pos.getX(),
                    p.hasZone() ? p.max.getZ() : p.pos.getZ(),
                    p.reservedFor == null ? "" : p.reservedName));
        // The configured maximum range is sent so the client can bound the range control.
        PacketDistributor.sendToPlayer(sp, new SiteView(sitePos, s.name,
                s.range, SkyConfig.MAX_RANGE.get(),
                s.armistice, s.armisticeRadius, s.autoApproach, s.autoRange(), s.strict, s.virtual,
                data.terminalNear(s), canEdit(sp, s.owner), places));
    }

    public static void openAsop(ServerPlayer sp, ServerLevel level, BlockPos pos) {
        SkyportData data = SkyportData.get(level);
        // The terminal is remembered on first use. `add` returns true only for a new position, so
        // data is marked dirty only then. The position is copied as immutable before storing.
        if (data.terminals.add(pos.immutable())) {
            data.setDirty(); // enregistre le terminal
        }
        // The site is taken as the nearest one to the terminal block's centre and may be null.
        SiteInfo site = data.nearestSite(pos.getX() + .5, pos.getY() + .5, pos.getZ() + .5);
        // The name of a ship that could be stored here right now, or empty when there is none.
        Reservation slot = Asop.storable(level, data, sp, pos);
        List<AsopEntry> entries = new ArrayList<>();
        boolean staff = sp.hasPermissions(2);
        for (StoredShip s : data.stored.values()) {
            // Players see ships they own or crew. Operators see every stored ship.
            boolean mine = sp.getUUID().equals(s.owner) || s.crew.containsKey(sp.getUUID());
            if (!mine && !staff) continue; // own or crew vehicles; staff sees all
            entries.add(new AsopEntry(s.id, s.shipName, s.ownerName,
                    s.sx + "x" + s.sy + "x" + s.sz, SizeClass.of(s.sx, s.sy, s.sz).name(),
                    s.blocks, s.siteName, s.impounded,
                    s.impounded ? Asop.feeText(s.fee) : Component.empty(), s.reason,
                    prep(level, data, s),
                    Asop.callableAt(data, s, site),
                    Asop.transferLeft(s), s.transferToName, s.kind.ordinal(), s.sx, s.sy, s.sz));
        }
        // Sorting on the negated flag puts ships callable here first. `List.sort` is stable, so
        // the order otherwise stays as iterated.
        entries.sort(Comparator.comparing((AsopEntry e) -> !e.here())); // local first
        // cartographie : les cales du site
        List<MapPlace> places = new ArrayList<>();
        if (site != null) {
            for (PlaceInfo p : data.placesOf(site)) {
                if (!p.hasZone()) continue;
                // A place counts as taken when reserved or when `Atc.occupied` finds something in
                // it.
                boolean taken = data.byPlace.containsKey(p.pos)
                        || Atc.occupied(level, p, null);
                // rail places: the long side is limited to the track length
                int ex = p.sx(), ez = p.sz();
                if (p.type == PlaceType.RAIL) {
                    // The track length is rounded with a 0.75 bias: 11.3 becomes 12 and 11.2
                    // becomes 11.
                    int track = (int) (Loco.track(level, p) + 0.75);
                    // The longer side is cut to the track length, but never below the shorter
                    // side. A 5 x 20 place with 12 of track reports 5 x 12, and with 3 of track
                    // reports 5 x 5.
                    if (ex > ez) ex = Math.min(ex, Math.max(ez, track));
                    else         ez = Math.min(ez, Math.max(ex, track));
                }
                // Map coordinates are the raw zone corners, while the reported size is the usable
                // one computed above.
                places.add(new MapPlace(p.pos, p.display(), p.min.getX(), p.min.getZ(),
                        p.max.getX(), p.max.getZ(), ex, p.sy(), ez, p.type.ordinal(),
                        taken, p.allows(sp.getUUID()), p.personal, p.lift != null));
            }
        }
        // The global flag comes from config and tells the client whether ships can be called from
        // any site.
        PacketDistributor.sendToPlayer(sp, new AsopView(pos,
                site == null ? "" : site.display(),
                slot == null ? "" : slot.shipName, entries, places,
                SkyConfig.ASOP_ANY_SITE.get()));
    }

    /** Guidage vers une cale : zone cible et point de départ optionnel. */
    public record Guidance(boolean active, String place, boolean ground, AABB zone,
            boolean hasStart, BlockPos start) implements CustomPacketPayload {
        public static final Type<Guidance> TYPE = payloadType("guidance");
        public static final StreamCodec<RegistryFriendlyByteBuf, Guidance> CODEC = StreamCodec.ofMember(
                (m, b) -> { b.writeBoolean(m.active); b.writeUtf(m.place); b.writeBoolean(m.ground);
                    // The start position is always written, even when `hasStart` is false, so the
                    // reader can read it unconditionally.
                    box(b, m.zone); b.writeBoolean(m.hasStart); b.writeBlockPos(m.start); },
                b -> new Guidance(b.readBoolean(), b.readUtf(), b.readBoolean(),
                        box(b), b.readBoolean(), b.readBlockPos()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Lignes du HUD. */
    public record HudLines(List<Component> lines) implements CustomPacketPayload {
        public static final Type<HudLines> TYPE = payloadType("hud");
        public static final StreamCodec<RegistryFriendlyByteBuf, HudLines> CODEC = StreamCodec.ofMember(
                (m, b) -> { b.writeVarInt(m.lines.size());
                    // Each line is encoded as a full text component, preceded by the line count.
                    for (Component c : m.lines) ComponentSerialization.TRUSTED_STREAM_CODEC.encode(b, c); },
                b -> { int n = b.readVarInt(); List<Component> l = new ArrayList<>();
                    for (int i = 0; i < n; i++) l.add(ComponentSerialization.TRUSTED_STREAM_CODEC.decode(b));
                    return new HudLines(l); });
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** avertissement : texte + durée d'affichage en secondes. */
    public record Warn(List<Component> lines, int seconds) implements CustomPacketPayload {
        public static final Type<Warn> TYPE = payloadType("warn");
        public static final StreamCodec<RegistryFriendlyByteBuf, Warn> CODEC = StreamCodec.ofMember(
                (m, b) -> { b.writeVarInt(m.lines.size());
                    for (Component c : m.lines) ComponentSerialization.TRUSTED_STREAM_CODEC.encode(b, c);
                    // The display time follows the lines and is read last.
                    b.writeVarInt(m.seconds); },
                b -> { int n = b.readVarInt(); List<Component> l = new ArrayList<>();
                    for (int i = 0; i < n; i++) l.add(ComponentSerialization.TRUSTED_STREAM_CODEC.decode(b));
                    return new Warn(l, b.readVarInt()); });
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public static void guidance(ServerPlayer sp, SkyportData data,
            Reservation res, PlaceInfo place) {
        // Ground guidance is used for any vehicle kind other than AIR. The kiosk, when set,
        // becomes the start point. Otherwise the origin is sent with `hasStart` false.
        PacketDistributor.sendToPlayer(sp, new Guidance(true,
                place.display(), res.kind != VehicleKind.AIR,
                place.aabb(), res.kiosk != null, res.kiosk == null ? BlockPos.ZERO : res.kiosk));
    }

    public static void clearGuidance(ServerPlayer sp) {
        // Inactive guidance still needs every field filled, so placeholders are sent for the name,
        // zone and start.
        PacketDistributor.sendToPlayer(sp, new Guidance(false, "", false,
                new AABB(0, 0, 0, 0, 0, 0), false, BlockPos.ZERO));
    }

    public static void hud(ServerPlayer sp, List<Component> lines) {
        PacketDistributor.sendToPlayer(sp, new HudLines(lines));
    }

    private static int prep(ServerLevel level, SkyportData data, StoredShip s) {
        Reservation r = Asop.preparing(data, s.id);
        // Remaining ticks are divided by 20 and floored at 0. With delivery at tick 1000 and now
        // 930, this gives 3 seconds. It returns -1 when no preparation exists.
        return r == null ? -1 : (int) Math.max(0, (r.deliverAt - level.getGameTime()) / 20);
    }

    public static void warn(ServerPlayer sp, List<Component> lines, int seconds) {
        PacketDistributor.sendToPlayer(sp, new Warn(lines, seconds));
    }

    /** Panneau de clé : 0 recalculer, 1 ouvrir le site, 2 tracer la zone. */
    public record PlaceAction(BlockPos pos, int action) implements CustomPacketPayload {
        public static final Type<PlaceAction> TYPE = payloadType("place_action");
        public static final StreamCodec<RegistryFriendlyByteBuf, PlaceAction> CODEC = StreamCodec.ofMember(
                (msg, buf) -> msg.write(buf), PlaceAction::read);

        /**
         * The position is followed by the action code: 0 recalculates, 1 opens the site, 2 draws
         * the zone.
         */
        void write(RegistryFriendlyByteBuf buf) { buf.writeBlockPos(pos); buf.writeVarInt(action); }

        static PlaceAction read(RegistryFriendlyByteBuf buf) {
            return new PlaceAction(buf.readBlockPos(), buf.readVarInt());
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // ---- Éditions -----------------------------------------------------------------------------

    /** Édition du site : nom + portée + options. */
    public record EditSite(BlockPos pos, String name, int range,
            boolean armistice, int radius, boolean auto, int autoRange, boolean strict) implements CustomPacketPayload {
        public static final Type<EditSite> TYPE = payloadType("edit_site");
        /**
         * The name is capped at 64 characters on the wire. The handler clamps every numeric field,
         * so the client may send any values.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, EditSite> CODEC = StreamCodec.ofMember(
                (m, b) -> { b.writeBlockPos(m.pos); b.writeUtf(m.name, 64); b.writeVarInt(m.range);
                    b.writeBoolean(m.armistice); b.writeVarInt(m.radius);
                    b.writeBoolean(m.auto); b.writeVarInt(m.autoRange); b.writeBoolean(m.strict); },
                b -> new EditSite(b.readBlockPos(), b.readUtf(64), b.readVarInt(),
                        b.readBoolean(), b.readVarInt(), b.readBoolean(), b.readVarInt(), b.readBoolean()));
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Édition de la cale : nom + type + accès + sortie. */
    public record EditPlace(BlockPos pos, String name, int placeType,
            /** 0 = open, 1 = reserved, 2 = personal */
            int access, int exit) implements CustomPacketPayload {
        public static final Type<EditPlace> TYPE = payloadType("edit_place");
        public static final StreamCodec<RegistryFriendlyByteBuf, EditPlace> CODEC = StreamCodec.ofMember(
                (m, b) -> { b.writeBlockPos(m.pos); b.writeUtf(m.name, 64); b.writeVarInt(m.placeType);
                    // The exit is shifted by one so the client's -1 (unset) travels as 0. The
                    // reader subtracts it again.
                    b.writeVarInt(m.access); b.writeVarInt(m.exit + 1); },
                b -> new EditPlace(b.readBlockPos(), b.readUtf(64), b.readVarInt(),
                        b.readVarInt(), b.readVarInt() - 1));
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

}

/*
 * Impounds vehicles from three triggers: overstay (real time since parking exceeds the configured
 * hours), an explicit order on a reservation or place, and a squatter scan. order marks a
 * reservation for impound and stores it at once if the vehicle is empty. adopt creates a PARKED
 * reservation for a vehicle that has none. tow evacuates and stores a known vehicle sitting on a
 * place, then gives the place back to its original reservation. scanSquatters keeps per-ship state
 * across calls in SQUAT_SINCE, SEEN_AT, WARNED and LAST_WARNING, and prunes all four each scan to
 * the ships still being tracked.
 */
package fr.cynolia.skyport.atc;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import fr.cynolia.skyport.SkyConfig;
import fr.cynolia.skyport.Txt;
import fr.cynolia.skyport.api.GarageEvent;
import fr.cynolia.skyport.block.TransponderBlockEntity;
import fr.cynolia.skyport.core.ResState;
import fr.cynolia.skyport.core.VehicleKind;
import fr.cynolia.skyport.data.PlaceInfo;
import fr.cynolia.skyport.data.Reservation;
import fr.cynolia.skyport.data.SiteInfo;
import fr.cynolia.skyport.data.SkyportData;
import fr.cynolia.skyport.net.Net;
import fr.cynolia.skyport.sable.Loco;
import fr.cynolia.skyport.sable.SableBridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Mise en fourrière : dépassement de durée, ordre explicite, squat
 * d'emplacements et remorquage des vaisseaux connus.
 */
public final class Impound {
    private Impound() {
    }

    /**
     * Returns the recorded pilot's id for the ship, or null when no pilot is recorded.
     */
    private static UUID pilot(SkyportData data, UUID ship) {
        SkyportData.Pilot p = data.pilots.get(ship);
        return p == null ? null : p.id();
    }

    /** Ordonne la fourrière d'une réservation garée depuis plus de impound_hours. */
    static void checkOverstay(ServerLevel level, SkyportData data, Reservation res) {
        // A reservation already flagged is skipped, so a single overstay triggers only one order.
        if (!SkyConfig.IMPOUND_ENABLED.get() || res.impoundWhenEmpty) {
            return;
        }
        int hours = SkyConfig.IMPOUND_HOURS.get();
        // hours ≤ 0 turns the check off, and parkedAtMillis 0 means no parking time was recorded.
        if (hours <= 0 || res.parkedAtMillis == 0L) {
            return;
        }
        // Durée réelle depuis le stationnement, en millisecondes.
        long max = hours * 3_600_000L;
        if (System.currentTimeMillis() - res.parkedAtMillis < max) {
            return;
        }
        order(level, data, res, "overstay");
    }

    /**
     * Marque la réservation pour la fourrière, prévient, la repasse en PARKED si
     * elle était en approche ou au départ, et la stocke tout de suite si le
     * vaisseau est vide.
     */
    public static void order(ServerLevel level, SkyportData data, Reservation res, String reason) {
        // This flag also stops checkOverstay from ordering the same reservation again.
        res.impoundWhenEmpty = true;
        res.impoundReason = reason;
        data.setDirty();
        PlaceInfo place = data.places.get(res.place);
        ServerSubLevel ship = SableBridge.find(level, res.ship);
        // reason serves as the suffix of a translation key, so "overstay" looks up
        // impound.reason.overstay.
        Atc.notify(level, res, ship, Txt.err("impound.ordered", res.shipName,
                place == null ? "?" : place.display(), Txt.t("impound.reason." + reason)));
        // A vehicle that is approaching or leaving is put back to PARKED, so its arrival or
        // departure is cancelled.
        if (res.state.incoming() || res.state == ResState.DEPARTING) {
            Atc.setState(level, data, res, ResState.PARKED, level.getGameTime());
        }
        // When the ship cannot be found, nothing is stored here and only the flag remains.
        if (ship != null && SableBridge.occupants(level, ship).isEmpty()) {
            Asop.store(level, data, res, true, reason); // vaisseau vide : stockage immédiat
        }
    }

    /** Met en fourrière la réservation de l'emplacement, ou adopte le premier vaisseau présent. */
    public static boolean orderPlace(ServerLevel level, SkyportData data, PlaceInfo place, String reason) {
        // An existing reservation takes precedence over any vehicle physically present.
        Reservation existing = data.byPlace.get(place.pos);
        if (existing != null) {
            order(level, data, existing, reason);
            return true;
        }
        // Shrinking the box by 0.25 on each side keeps vehicles that only touch the place's border
        // from being picked.
        List<ServerSubLevel> in = SableBridge.intersecting(level, place.aabb().deflate(0.25));
        if (in.isEmpty()) {
            return false;
        }
        // Only the first intersecting vehicle is adopted, even when several are present.
        order(level, data, adopt(level, data, place, in.get(0)), reason);
        return true;
    }

    /** Crée une réservation garée pour un vaisseau trouvé sur l'emplacement. */
    private static Reservation adopt(ServerLevel level, SkyportData data, PlaceInfo place, ServerSubLevel ship) {
        Reservation res = new Reservation();
        res.ship = ship.getUniqueId();
        res.shipName = SableBridge.name(ship);
        SkyportData.Pilot pilot = data.pilots.get(res.ship);
        if (pilot != null) {
            res.owner = pilot.id();
            res.ownerName = pilot.name();
        }
        VehicleKind kind = Atc.kindOf(level, ship);
        // When the vehicle's kind cannot be determined, it falls back to the usual kind for the
        // place's type.
        res.kind = kind != null ? kind : place.type.usual();
        res.place = place.pos;
        SiteInfo site = data.siteOf(place);
        res.site = site == null ? null : site.pos;
        // dims holds the sizes along x, y and z, in the order used by Reservation's sx, sy, sz.
        int[] dims = SableBridge.dims(ship);
        res.sx = dims[0];
        res.sy = dims[1];
        res.sz = dims[2];
        // Parking time starts at adoption, so an adopted vehicle's overstay is counted from this
        // moment.
        res.parkedAtMillis = System.currentTimeMillis();
        // This overwrites any reservation already mapped to the place; tow relies on restoring it
        // afterwards.
        data.byPlace.put(place.pos, res);
        Atc.setState(level, data, res, ResState.PARKED, level.getGameTime());
        return res;
    }

    /** Vaisseau connu : pilote enregistré ou transpondeur. */
    static boolean known(ServerLevel level, SkyportData data, ServerSubLevel ship) {
        // Vehicles with neither a recorded pilot nor a transponder are never towed or
        // auto-impounded.
        return data.pilots.containsKey(ship.getUniqueId())
                || Registration.of(level, ship) != null;
    }

    /**
     * Remorque un vaisseau connu vers la fourrière : les occupants sont évacués,
     * sa réservation ailleurs libérée, puis il est adopté et stocké. La
     * réservation d'origine de l'emplacement est ensuite rétablie.
     */
    static boolean tow(ServerLevel level, SkyportData data, PlaceInfo place, ServerSubLevel ship, String reason) {
        if (!SkyConfig.IMPOUND_ENABLED.get() || !known(level, data, ship)) {
            return false; // vaisseau inconnu : jamais remorqué
        }
        // If any occupant cannot be moved out, the method returns before touching any reservation,
        // but occupants handled earlier in the loop have already been moved and messaged.
        for (ServerPlayer p : SableBridge.occupants(level, ship)) {
            if (!Clearing.moveOut(level, place, p)) {
                return false; // occupant impossible à déplacer
            }
            p.sendSystemMessage(Txt.err("clear.towed", SableBridge.name(ship), place.display()));
        }
        Reservation own = data.byShip(ship.getUniqueId());
        Reservation prev = data.byPlace.get(place.pos);
        // A reservation this ship holds on another place is released, so the ship ends up with
        // only the adopted one.
        if (own != null && own != prev) {
            Atc.release(level, data, own, null); // réservation de ce vaisseau ailleurs
        }
        Reservation res = adopt(level, data, place, ship);
        boolean stored = false;
        try {
            // A non-null result from store counts as success.
            stored = Asop.store(level, data, res, true, reason, false) != null;
        } finally {
            // The finally block runs even if store throws, so the place is never left mapped to
            // the temporary adopted reservation when a previous one existed.
            if (prev != null && prev != res) {
                // Rend l'emplacement à sa réservation d'origine.
                data.byPlace.put(place.pos, prev);
                Atc.updatePlaceBlock(level, place.pos, prev.state.doorsOpen);
            } else if (!stored && data.byPlace.get(place.pos) == res) {
                Atc.release(level, data, res, null); // emplacement rendu libre
            }
            data.setDirty();
        }
        return stored;
    }

    /** Dernière position connue des vaisseaux scannés. */
    private static final Map<UUID, Vec3> SEEN_AT = new HashMap<>();

    /**
     * Repère les vaisseaux posés sans droit sur un emplacement, affiche le
     * bandeau d'avertissement, prévient à mi-délai puis met en fourrière ou
     * remorque une fois le délai squat_minutes écoulé.
     */
    static void scanSquatters(ServerLevel level, SkyportData data, long nowTick) {
        if (data.places.isEmpty()) {
            return;
        }
        boolean auto = SkyConfig.IMPOUND_ENABLED.get();
        int minutes = SkyConfig.SQUAT_MINUTES.get();
        Set<UUID> alive = new HashSet<>();
        for (PlaceInfo place : data.places.values()) {
            // Places with no zone, unloaded places and places outside any site are skipped.
            if (!place.hasZone() || !level.isLoaded(place.pos) || data.siteOf(place) == null) {
                continue;
            }
            Reservation resHere = data.byPlace.get(place.pos);
            for (ServerSubLevel ship : SableBridge.intersecting(level, place.aabb().deflate(0.25))) {
                UUID id = ship.getUniqueId();
                boolean reservedHere = resHere != null && id.equals(resHere.ship);
                // Skipped entirely: the ship reserved here, ships busy with Lift, ships scheduled
                // by Loco, and ships not fully inside the place. None of these are added to alive,
                // so their tracking entries are cleared at the end.
                if (reservedHere || Lift.busy(id) || Loco.scheduled(ship)
                        || !Atc.inPlace(place, ship)) {
                    continue;
                }
                Vec3 at = SableBridge.worldBox(ship).getCenter();
                // put records the current centre and returns the one from the previous scan.
                Vec3 prev = SEEN_AT.put(id, at);
                // Vaisseau encore en mouvement : pas de squat tant qu'il n'est pas déjà compté.
                boolean moving = prev == null ? SableBridge.speed(ship) > 1.0 : prev.distanceTo(at) > 1.5;
                // Movement only delays the start of timing; once SQUAT_SINCE holds the ship,
                // moving no longer resets the timer.
                if (moving && !SQUAT_SINCE.containsKey(id)) {
                    alive.add(id);
                    continue;
                }
                if (Clearing.blocking(id)) {
                    alive.add(id);
                    continue;
                }
                for (ServerPlayer driver : SableBridge.drivers(level, ship)) {
                    // Current drivers are recorded for the ship on every scan, before the
                    // ownership check.
                    data.driven(id, driver.getUUID(), driver.getGameProfile().getName());
                }
                Reservation owned = data.byShip(id);
                // A ship reserved on another place is timed but never impounded here. The
                // wrong-place banner shows only while it is incoming and has been timed for at
                // least 100 ticks.
                if (owned != null) {
                    // Vaisseau réservé ailleurs : bandeau s'il est en approche, jamais de fourrière ici.
                    if (owned.state.incoming() && SQUAT_SINCE.containsKey(id)
                            && nowTick - SQUAT_SINCE.get(id) >= 100L) {
                        PlaceInfo assigned = data.places.get(owned.place);
                        banner(level, ship, Txt.t("warn.wrong_place", place.display(),
                                assigned == null ? "?" : assigned.display()),
                                Txt.t("warn.help_follow"), -1L);
                    }
                    alive.add(id);
                    SQUAT_SINCE.putIfAbsent(id, nowTick);
                    continue;
                }
                alive.add(id);
                long since = SQUAT_SINCE.computeIfAbsent(id, k -> nowTick);
                // The limit is in game ticks: 10 minutes gives 10 × 60 × 20 = 12,000 ticks.
                long limit = minutes * 60L * 20L;
                // Unknown ships, or a disabled setting, still get the banner, but with -1 for the
                // time, which hides the countdown.
                boolean impoundable = auto && minutes > 0 && known(level, data, ship);
                // Bandeau après 5 s de squat : raison, conseil et compte à rebours.
                if (nowTick - since >= 100L) {
                    Component[] lines = why(level, data, place, ship);
                    banner(level, ship, lines[0], lines[1],
                            impoundable ? limit - (nowTick - since) : -1L);
                }
                if (!impoundable) {
                    continue;
                }
                // Avertissement unique à mi-délai.
                if (nowTick - since >= limit / 2L && WARNED.add(id)) {
                    for (ServerPlayer p : SableBridge.occupants(level, ship)) {
                        p.sendSystemMessage(Txt.err("impound.warn", place.display(), Math.max(1, minutes / 2)));
                    }
                    UUID pilot = pilot(data, id); // le pilote connu est prévenu même hors du vaisseau
                    ServerPlayer owner = pilot == null ? null : level.getServer().getPlayerList().getPlayer(pilot);
                    if (owner != null) {
                        owner.sendSystemMessage(Txt.err("impound.warn", place.display(), Math.max(1, minutes / 2)));
                    }
                    // The event is posted even when no pilot is known, in which case pilot is
                    // null.
                    GarageEvent.post(GarageEvent.Kind.IMPOUND_WARNING, pilot,
                            SableBridge.name(ship), place.display());
                }
                if (nowTick - since >= limit) {
                    // With no reservation on the place, the squatter is adopted and ordered. With
                    // another vehicle's reservation there, the squatter is towed instead, but only
                    // when it has no occupants.
                    if (resHere == null) {
                        order(level, data, adopt(level, data, place, ship), "squat");
                    } else if (!SableBridge.occupants(level, ship).isEmpty()
                            || !tow(level, data, place, ship, "squat")) {
                        continue; // remorquage impossible, nouvel essai au prochain passage
                    }
                    // After success the timers reset, so any later squat by the same ship starts
                    // from zero.
                    SQUAT_SINCE.remove(id);
                    WARNED.remove(id);
                }
            }
        }
        // alive holds only ships that were timed or deliberately held this scan, so every other
        // entry in the four maps is discarded.
        SQUAT_SINCE.keySet().retainAll(alive); // un vaisseau parti repart à zéro
        SEEN_AT.keySet().retainAll(alive);
        WARNED.retainAll(alive);
        LAST_WARNING.keySet().retainAll(alive);
    }

    /** Clé de traduction (ou texte) du dernier avertissement envoyé, par vaisseau. */
    public static final Map<UUID, String> LAST_WARNING = new HashMap<>();

    /** Vaisseaux déjà prévenus à mi-délai. */
    private static final Set<UUID> WARNED = new HashSet<>();

    /**
     * Destinataires du bandeau : les occupants, plus le pilote connu et le
     * propriétaire du transpondeur s'ils sont à moins de 96 blocs.
     */
    static Set<ServerPlayer> warnAudience(ServerLevel level, ServerSubLevel ship) {
        // The insertion-ordered set lists occupants first and removes duplicates when the pilot or
        // transponder owner is also aboard.
        Set<ServerPlayer> audience = new LinkedHashSet<>(SableBridge.occupants(level, ship));
        UUID pilot = pilot(SkyportData.get(level), ship.getUniqueId());
        ServerPlayer pilotPlayer = pilot == null ? null : level.getServer().getPlayerList().getPlayer(pilot);
        // The pilot is included only when in the same level and within 96 blocks of the ship's box
        // centre.
        if (pilotPlayer != null && pilotPlayer.level() == level
                && SableBridge.worldBox(ship).getCenter().distanceTo(pilotPlayer.position()) < 96) {
            audience.add(pilotPlayer);
        }
        TransponderBlockEntity be = Registration.of(level, ship);
        // The transponder owner gets the same level and distance test as the pilot.
        ServerPlayer host = be == null ? null : level.getServer().getPlayerList().getPlayer(be.owner);
        if (host != null && host.level() == level
                && SableBridge.worldBox(ship).getCenter().distanceTo(host.position()) < 96) {
            audience.add(host);
        }
        return audience;
    }

    /**
     * Envoie le bandeau d'avertissement, avec compte à rebours si
     * {@code remainingTicks} est positif ou nul, et retient sa raison.
     */
    private static void banner(ServerLevel level, ServerSubLevel ship,
            Component reason, Component tip,
            long remainingTicks) {
        List<Component> lines = new ArrayList<>();
        lines.add(Txt.t("warn.title"));
        lines.add(reason);
        if (remainingTicks >= 0L) {
            // Ticks are turned into minutes and zero-padded seconds: 2,450 ticks gives 122 s,
            // shown as 2 and "02".
            long sec = Math.max(0L, remainingTicks / 20L);
            lines.add(Txt.t("warn.countdown", sec / 60L, String.format("%02d", sec % 60L)));
        }
        if (tip != null) {
            lines.add(tip);
        }
        for (ServerPlayer rider : warnAudience(level, ship)) {
            Net.warn(rider, lines, 7);
        }
        // The key is stored rather than the rendered text when possible, so it does not depend on
        // the display language.
        LAST_WARNING.put(ship.getUniqueId(), reason.getContents() instanceof TranslatableContents ct
                ? ct.getKey() : reason.getString());
    }

    /** Raison et conseil affichés pour un vaisseau sans droit sur l'emplacement. */
    private static Component[] why(ServerLevel level, SkyportData data,
            PlaceInfo place, ServerSubLevel ship) {
        // Reasons are tested in order: reserved by another vehicle, private place not allowing
        // this pilot, wrong type, wrong size. The first match wins, and the default invites the
        // player to request a place.
        Reservation theirs = data.byPlace.get(place.pos);
        if (theirs != null) {
            return new Component[]{
                    Txt.t("warn.reserved", place.display(), theirs.shipName, theirs.ownerName),
                    Txt.t("warn.help_leave")};
        }
        UUID uuid = pilot(SkyportData.get(level), ship.getUniqueId());
        // Without a recorded pilot, the private-place check is skipped.
        if (uuid != null && !place.allows(uuid)) {
            return new Component[]{
                    Txt.t("warn.private", place.display(), place.reservedName),
                    Txt.t("warn.help_leave")};
        }
        VehicleKind kind = Atc.kindOf(level, ship);
        // A vehicle of undeterminable kind never fails the type check.
        if (kind != null && !place.type.accepts(kind)) {
            return new Component[]{
                    Txt.t("warn.type", place.display(), Txt.t(place.type.key())),
                    Txt.t("warn.help_leave")};
        }
        int[] d = SableBridge.dims(ship);
        if (!place.fits(d[0], d[1], d[2])) {
            return new Component[]{
                    Txt.t("warn.size", place.display(), place.size().name()),
                    Txt.t("warn.help_leave")};
        }
        return new Component[]{
                Txt.t("warn.no_reservation", place.display()),
                Txt.t("warn.help_request", Component
                        .keybind("key.create_garage.request"))};
    }

    /** Tick de début du squat en cours, par vaisseau. */
    private static final Map<UUID, Long> SQUAT_SINCE = new HashMap<>();
}

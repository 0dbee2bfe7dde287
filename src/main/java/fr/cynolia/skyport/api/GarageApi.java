/*
 * Builds read-only snapshots of the garage for other code. The vehicle listing walks every server
 * level, reads that level's SkyportData, and turns stored ships and occupied landing places into
 * Vehicle records, keeping only those the player owns or crews. Sites are listed the same way,
 * level by level. Transfer time and transfer orders are passed on to Asop; an order first resolves
 * the target site by dimension and exact position. Nothing here writes to the data except through
 * Asop.transfer.
 */
package fr.cynolia.skyport.api;

import fr.cynolia.skyport.SkyConfig;
import fr.cynolia.skyport.atc.Asop;
import fr.cynolia.skyport.core.SizeClass;
import fr.cynolia.skyport.data.PlaceInfo;
import fr.cynolia.skyport.data.Reservation;
import fr.cynolia.skyport.data.SiteInfo;
import fr.cynolia.skyport.data.SkyportData;
import fr.cynolia.skyport.data.StoredShip;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Read access to the garage : ships sitting in the vaults and ships on landing places, as plain
 * records.
 */
public final class GarageApi {

    private GarageApi() {}

    /** Where a vehicle stands at the moment of the listing. */
    public enum State {
        STORED,
        TRANSFER,
        IMPOUNDED,
        PREPARING,
        READY,
        ARRIVING,
        PARKED,
        DEPARTING
    }

    /**
     * @param seconds time before the summoned ship is there (PREPARING), before the ticket expires
     *                (READY), the transfer remainder for stored ships, or {@code -1} when not applicable
     * @param crew    the crew names of the vehicle
     */
    public record Vehicle(
            UUID id,
            String name,
            String owner,
            int kind,
            String size,
            int x,
            int y,
            int z,
            int blocks,
            ResourceKey<Level> dimension,
            State state,
            String where,
            BlockPos site,
            String transferTo,
            int seconds,
            int fee,
            String feeItem,
            List<String> crew
    ) {}

    /** A landing site. */
    public record Site(ResourceKey<Level> dimension, BlockPos pos, String name, int range) {}

    /** True when the garage can move ships between sites for its players. */
    public static boolean transfersEnabled() {
        // Transfers are offered only when the config allows them and ASOP_ANY_SITE is off; with
        // any-site on, this reports false even if transfers() is true.
        return SkyConfig.transfers() && !SkyConfig.ASOP_ANY_SITE.get();
    }

    /** Every vehicle sitting in a vault or on a landing place that the player owns or crews. */
    public static List<Vehicle> vehicles(ServerPlayer player) {
        List<Vehicle> out = new ArrayList<>();

        // Vehicles from every dimension are listed, not only the player's own; each level has its
        // own data and clock, so now is taken per level.
        for (ServerLevel level : player.server.getAllLevels()) {
            SkyportData data = SkyportData.get(level);
            long now = level.getGameTime();

            for (StoredShip ship : data.stored.values()) {
                if (!mine(player, ship.owner, ship.crew)) {
                    continue;
                }

                // The state is chosen in a fixed order: a pending Asop delivery wins over the
                // impound flag, which wins over a pending transfer.
                Reservation inbound = Asop.preparing(data, ship.id);
                State state = inbound != null
                        ? State.PREPARING
                        : ship.impounded ? State.IMPOUNDED : ship.transferTo != null ? State.TRANSFER : State.STORED;
                // Ticks become seconds by dividing by 20, clamped at zero and truncated: deliverAt
                // 1000 with now 870 gives 130 / 20 = 6 seconds; without a delivery the remainder
                // comes from Asop.transferLeft.
                int seconds = inbound != null
                        ? (int) Math.max(0, (inbound.deliverAt - now) / 20)
                        : Asop.transferLeft(ship);
                // During a delivery the location shown is the destination place; if that place is
                // missing from the map, the ship's own site name is used instead.
                PlaceInfo dest = inbound == null ? null : data.places.get(inbound.place);

                // A fee is reported only for impounded ships and is 0 otherwise; the crew names
                // are copied into an unmodifiable list.
                out.add(new Vehicle(
                        ship.id,
                        ship.shipName,
                        ship.ownerName,
                        ship.kind.ordinal(),
                        SizeClass.of(ship.sx, ship.sy, ship.sz).name(),
                        ship.sx, ship.sy, ship.sz,
                        ship.blocks,
                        level.dimension(),
                        state,
                        dest != null ? dest.display() : ship.siteName,
                        ship.site,
                        ship.transferToName,
                        seconds,
                        ship.impounded ? ship.fee : 0,
                        Asop.feeItem().getDescriptionId(),
                        List.copyOf(ship.crew.values())
                ));
            }

            for (Reservation parked : data.byPlace.values()) {
                // Only reservations that hold a ship id and no stored link are listed from the
                // places, and only for their owner or crew.
                if (parked.stored != null || parked.ship == null || !mine(player, parked.owner, parked.crew)) {
                    continue;
                }

                PlaceInfo place = data.places.get(parked.place);
                // ASSIGNED and APPROACH both show as ARRIVING; every reservation state not named
                // here is shown as PARKED.
                State state = switch (parked.state) {
                    case ASSIGNED, APPROACH -> State.ARRIVING;
                    case READY -> State.READY;
                    case DEPARTING -> State.DEPARTING;
                    default -> State.PARKED;
                };
                // Place entries carry no block count, transfer target, fee or fee item; seconds
                // counts down to the deadline only in READY and is -1 otherwise.
                out.add(new Vehicle(
                        parked.ship,
                        parked.shipName,
                        parked.ownerName,
                        parked.kind.ordinal(),
                        SizeClass.of(parked.sx, parked.sy, parked.sz).name(),
                        parked.sx, parked.sy, parked.sz,
                        0,
                        level.dimension(),
                        state,
                        place == null ? "" : place.display(),
                        parked.site,
                        "",
                        state == State.READY ? (int) Math.max(0, (parked.deadline - now) / 20) : -1,
                        0,
                        "",
                        List.copyOf(parked.crew.values())
                ));
            }
        }

        return out;
    }

    /**
     * Owner match or crew membership by UUID key; a null owner never equals the player's UUID, so
     * then only the crew map decides.
     */
    private static boolean mine(ServerPlayer player, UUID owner, Map<UUID, String> crew) {
        return player.getUUID().equals(owner) || crew.containsKey(player.getUUID());
    }

    /** Every landing site, every dimension. */
    public static List<Site> sites(MinecraftServer server) {
        List<Site> out = new ArrayList<>();
        // Each site is tagged with its level's dimension, so sites sharing a position in different
        // dimensions are all listed.
        for (ServerLevel level : server.getAllLevels()) {
            for (SiteInfo site : SkyportData.get(level).sites.values()) {
                out.add(new Site(level.dimension(), site.pos, site.display(), site.range));
            }
        }
        return out;
    }

    /** Transfer time between two sites, in seconds. */
    public static int transferSeconds(BlockPos from, BlockPos to) {
        // Whatever Asop.transferTime returns is cast to int.
        return (int) Asop.transferTime(from, to);
    }

    /** Order a transfer of a stored vehicle to the site at {@code pos} in {@code dimension}. False on refusal. */
    public static boolean transfer(ServerPlayer player, ResourceKey<Level> dimension, UUID vehicle, BlockPos pos) {
        ServerLevel level = player.server.getLevel(dimension);
        // An unknown dimension is a refusal.
        if (level == null) {
            return false;
        }

        // The site must be registered at exactly this position in that level; otherwise false is
        // returned without calling Asop.
        SiteInfo to = SkyportData.get(level).sites.get(pos);
        return to != null && Asop.transfer(level, player, to, vehicle);
    }
}

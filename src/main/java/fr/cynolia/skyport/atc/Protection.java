/*
 * Listens to NeoForge block, interaction, explosion and damage events, and cancels those that
 * would harm protected things. Each handler reads the level's SkyportData and checks, in turn,
 * registered transponder cards, blocks of vehicles parked under a standing reservation, place and
 * site blocks of other owners, and armistice zones. When a check refuses an action, the event is
 * cancelled and the player gets an error on the action bar. Most handlers run at high priority.
 */
package fr.cynolia.skyport.atc;

import fr.cynolia.skyport.SkyConfig;
import fr.cynolia.skyport.Txt;
import fr.cynolia.skyport.block.TransponderBlock;
import fr.cynolia.skyport.block.TransponderBlockEntity;
import fr.cynolia.skyport.data.PlaceInfo;
import fr.cynolia.skyport.data.Reservation;
import fr.cynolia.skyport.data.SiteInfo;
import fr.cynolia.skyport.data.SkyportData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * Protections:
 * - registered transponder cards: breaking by others, explosions;
 * - blocks and entities of a PARKED vehicle (= linked to a standing reservation);
 * - place and site blocks of other owners;
 * - "armistice" zones of the sites: explosions and combat between players.
 *
 * <p>Bypassed by operator level (2) and by the owner (or crew) of the vehicle/place/site.
 */
public final class Protection {

    private Protection() {
    }

    // ─── shared ────────────────────────────────────────────────────────────────

    /**
     * Operator or owner/crew of the reservation.
     */
    private static boolean allowed(Player player, Reservation r) {
        // Because && binds tighter than ||, this reads as operator, or (owner set and (owner or
        // crew)). A reservation with no owner can only be bypassed by operators.
        return player.hasPermissions(2) || r.owner != null
                && (r.owner.equals(player.getUUID()) || r.crew.containsKey(player.getUUID()));
    }

    /**
     * Registration card at this position, if any.
     */
    private static TransponderBlockEntity card(ServerLevel level, BlockPos pos) {
        // Unregistered cards return null and get no card protection.
        return level.getBlockEntity(pos) instanceof TransponderBlockEntity te && te.registered() ? te : null;
    }

    /**
     * Standing reservation of the vehicle whose plot holds this position, when protection of
     * parked vehicles is on; otherwise null.
     */
    private static Reservation parkedAt(ServerLevel level, SkyportData data, BlockPos pos) {
        // The cheap checks come first: with protection off, or with no reservation at all, the
        // plot lookup is skipped.
        if (!SkyConfig.PROTECT_PARKED.get() || data.byPlace.isEmpty()) return null;
        if (!fr.cynolia.skyport.sable.SableBridge.inPlot(level, pos)) return null;
        dev.ryanhcode.sable.sublevel.ServerSubLevel sl
                = fr.cynolia.skyport.sable.SableBridge.shipAt(level, pos);
        if (sl == null) return null;
        Reservation r = data.byShip(sl.getUniqueId());
        // Only reservations whose state is standing count as parked.
        return r != null && r.state.standing() ? r : null;
    }

    // ─── blocks ────────────────────────────────────────────────────────────────

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onBreak(BlockEvent.BreakEvent event) {
        // Events on the client side are ignored.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Player player = event.getPlayer();
        SkyportData data = SkyportData.get(level);
        BlockPos pos = event.getPos();
        // registered card: only its owner or an operator may break it
        TransponderBlockEntity te = card(level, pos);
        if (te != null && !te.isOwner(player) && !player.hasPermissions(2)) {
            event.setCanceled(true);
            player.displayClientMessage(Txt.err("transponder.protected", te.ownerName), true);
            return;
        }
        // PARKED vehicle: standing reservation
        Reservation r = parkedAt(level, data, pos);
        if (r != null && !allowed(player, r)) {
            event.setCanceled(true);
            player.displayClientMessage(Txt.err("protected", r.ownerName), true);
            return;
        }
        // place/site blocks: owner only, and no place while a reservation holds it
        var block = event.getState().getBlock();
        if (block instanceof fr.cynolia.skyport.block.PlaceBlock) {
            PlaceInfo info = data.places.get(pos);
            Reservation held = data.byPlace.get(pos);
            // A place held by a reservation cannot be broken even by its owner; only operators
            // may.
            if (held != null && !player.hasPermissions(2)) {
                event.setCanceled(true);
                player.displayClientMessage(Txt.err("place_busy"), true);
            } else if (info != null && info.owner != null && !info.owner.equals(player.getUUID())
                    && !player.hasPermissions(2)) {
                event.setCanceled(true);
                player.displayClientMessage(Txt.err("not_owner", ""), true);
            }
        } else if (block instanceof fr.cynolia.skyport.block.SiteControlBlock) {
            // Site blocks have no reservation check; only ownership counts.
            SiteInfo site = data.sites.get(pos);
            if (site != null && site.owner != null && !site.owner.equals(player.getUUID())
                    && !player.hasPermissions(2)) {
                event.setCanceled(true);
                player.displayClientMessage(Txt.err("not_owner", ""), true);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onUse(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Only right-clicks on blocks of a parked vehicle are checked; everywhere else, the event
        // is left alone.
        Reservation r = parkedAt(level, SkyportData.get(level), event.getPos());
        if (r == null || allowed(event.getEntity(), r)) return;
        // the card itself stays usable
        if (level.getBlockState(event.getPos()).getBlock() instanceof TransponderBlock) return;
        event.setCanceled(true);
        event.getEntity().displayClientMessage(Txt.err("protected", r.ownerName), true);
    }

    // ─── entities ──────────────────────────────────────────────────────────────

    private static boolean entityProtected(Player player, Entity target) {
        // Players are left to the armistice handlers. Other entities are protected when their
        // block position lies on a parked vehicle, and the message is sent here, so callers only
        // cancel.
        if (!(target.level() instanceof ServerLevel level) || target instanceof Player) return false;
        Reservation r = parkedAt(level, SkyportData.get(level), target.blockPosition());
        if (r == null || allowed(player, r)) return false;
        player.displayClientMessage(Txt.err("protected", r.ownerName), true);
        return true;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onUseEntity(PlayerInteractEvent.EntityInteract event) {
        if (entityProtected(event.getEntity(), event.getTarget())) event.setCanceled(true);
    }

    /**
     * Both forms of entity interaction are covered, so a click on a specific part of an entity is
     * refused as well.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onUseEntityAt(PlayerInteractEvent.EntityInteractSpecific event) {
        if (entityProtected(event.getEntity(), event.getTarget())) event.setCanceled(true);
    }

    /**
     * Players are skipped by entityProtected(), so this handler does not overlap with onAttack()
     * on the same event.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onHitEntity(AttackEntityEvent event) {
        if (entityProtected(event.getEntity(), event.getTarget())) event.setCanceled(true);
    }

    // ─── explosions ────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        SkyportData data = SkyportData.get(level);
        // Both flags are worked out once, so the per-block filter does not repeat config and data
        // checks for every affected block.
        boolean park = SkyConfig.PROTECT_PARKED.get() && !data.byPlace.isEmpty();
        boolean arm = SkyConfig.ARMISTICE_EXPLOSIONS.get()
                && data.sites.values().stream().anyMatch(s -> s.armistice);
        // registered cards are always protected
        event.getAffectedBlocks().removeIf(pos -> card(level, pos) != null);
        if (!park && !arm) return;
        // Armistice zones are tested at the centre of each block.
        event.getAffectedBlocks().removeIf(pos ->
                park && parkedAt(level, data, pos) != null
                        || arm && Hud.inArmistice(data, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5));
    }

    // ─── armistice: no combat between players ──────────────────────────────────

    /**
     * Attacking player, even indirectly (projectile shot).
     */
    private static Player attacker(Entity direct) {
        if (direct instanceof Player p) return p;
        // A projectile counts as an attack by the player who owns it; any other source yields null
        // and the damage is allowed.
        if (direct instanceof Projectile proj && proj.getOwner() instanceof Player p) return p;
        return null;
    }

    /**
     * Cancels a player's damage if either of the two is inside an armistice zone.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer victim)) return;
        Player attacker = attacker(event.getSource().getEntity());
        // Damage a player deals to himself is never blocked.
        if (attacker == null || attacker == victim) return;
        SkyportData data = SkyportData.get(victim.serverLevel());
        // The damage is cancelled if either the victim or the attacker stands in an armistice
        // zone.
        if (Hud.inArmistice(data, victim.getX(), victim.getY(), victim.getZ())
                || Hud.inArmistice(data, attacker.getX(), attacker.getY(), attacker.getZ())) {
            event.setCanceled(true);
            attacker.displayClientMessage(Txt.err("armistice.no_pvp"), true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttack(AttackEntityEvent event) {
        // This stops melee hits on players before they land, while onDamage() also covers
        // projectiles; both use the same either-side zone rule.
        if (!(event.getTarget() instanceof Player target)) return;
        if (!(event.getEntity().level() instanceof ServerLevel level)) return;
        SkyportData data = SkyportData.get(level);
        if (Hud.inArmistice(data, target.getX(), target.getY(), target.getZ())
                || Hud.inArmistice(data, event.getEntity().getX(), event.getEntity().getY(), event.getEntity().getZ())) {
            event.setCanceled(true);
            event.getEntity().displayClientMessage(Txt.err("armistice.no_pvp"), true);
        }
    }
}

/*
 * Checks, through a simulated server and several players, who may break or use ship blocks, ship
 * cards, entities aboard, places and sites, and how a site's armistice stops explosions and fights
 * inside its radius. Both tests first build a world with the ImpoundTest helpers (world, pad,
 * ship, land): a site control block at SITE, pads, then one or more ships. They then act as each
 * player and read the refusal key through bar. The order of steps matters: a ship's protection
 * changes once it is landed, and crew rights only apply after the card request has been handled.
 */
package fr.cynolia.skyport;

import static fr.cynolia.skyport.ImpoundTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import fr.cynolia.skyport.data.PlaceInfo;
import fr.cynolia.skyport.data.SkyportData;
import fr.cynolia.skyport.net.Net;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 10 job 6: protected blocks, explosions and fighting in an armistice. */
class ProtectionTest {
    /**
     * Site control block shared by both tests. The armistice distances below are worked out from
     * this spot.
     */
    static final BlockPos SITE = new BlockPos(-10, 64, 0);

    /**
     * Reads only the latest action bar message, so each check has to follow the action that
     * produced it.
     */
    static String bar(ServerPlayer p) {
        return key(p.actionBar.getLast());
    }

    @Test
    void cardsParkedShipsPlacesAndSitesAreKeptFromOthers(@TempDir Path dir) throws Exception {
        Game g = world(dir, "[parking]\nautoStoreSeconds = 0\n");
        // Owner is the client player, so the PacketDistributor.sendToServer calls below go out as
        // him. Warden, made with 2 instead of 0, is the one later allowed to break a held place.
        ServerPlayer owner = g.client("Sentinel", 0), other = g.join("Intruder", 0), op = g.join("Warden", 2);
        g.place(owner, SITE, Reg.SITE_CONTROL_ITEM.get());
        PlaceInfo h1 = pad(g, owner, 0, 0), h2 = pad(g, owner, 20, 0);
        ServerSubLevel ship = ship(g, 3, 3, owner);
        // The card sits one block up and one in from the plot centre. The armistice test finds the
        // transponder at the same offset.
        BlockPos o = ship.getPlot().getCenterBlock(), card = o.offset(1, 1, 1);
        // Before landing the ship is not parked: only its card is protected.
        assertFalse(other.gameMode.destroyBlock(card));
        assertEquals("transponder.protected", bar(other));
        // Before landing, only the card is guarded: any other hull block can be broken by a
        // stranger.
        assertTrue(other.gameMode.destroyBlock(o.offset(2, 0, 0)));
        land(g, owner, ship, 30, 30);

        // Parked: its blocks can be neither broken nor used by others; its card stays usable.
        assertFalse(other.gameMode.destroyBlock(o));
        assertEquals("protected", bar(other));
        assertEquals(InteractionResult.FAIL, g.use(other, o));
        // Using the card still works for a stranger and sends him the transponder view payload.
        // Breaking it does not.
        assertNotEquals(InteractionResult.FAIL, g.use(other, card));
        assertTrue(other.payloads.stream().anyMatch(Net.TransponderView.class::isInstance));
        assertFalse(other.gameMode.destroyBlock(card));
        // Entities aboard too.
        LivingEntity pig = EntityType.PIG.create(g.level);
        // Stands the pig on the deck above the hull cell two blocks in along Z, so it counts as
        // aboard.
        pig.setPos(o.getX() + 0.5, o.getY() + 1, o.getZ() + 2.5);
        g.level.addFreshEntity(pig);
        assertEquals(InteractionResult.FAIL, other.gameMode.interact(pig, InteractionHand.MAIN_HAND, Vec3.ZERO));
        assertFalse(other.gameMode.attack(pig));
        // 20 is the pig's full health, so the refused hit did no damage at all.
        assertEquals(20f, pig.getHealth());
        assertTrue(owner.gameMode.attack(pig));
        // The owner may still break his ship's blocks, and his crew may use them.
        assertTrue(owner.gameMode.destroyBlock(o.offset(2, 0, 2)));
        ServerPlayer mate = g.join("Mate", 0);
        owner.teleportTo(4.5, 65, 4.5);
        // Action 2 with the name Mate is what turns Mate into crew here, as the two use checks
        // after the ticks show.
        PacketDistributor.sendToServer(new Net.TransponderAction(card, 2, "Mate"));
        owner.teleportTo(30, 64, 30);
        // Gives the server ticks to handle the packet before crew rights are checked.
        g.ticks(10);
        assertEquals(InteractionResult.FAIL, g.use(other, o));
        assertNotEquals(InteractionResult.FAIL, g.use(mate, o));

        // Places: another's free place is refused; a held place even to its owner; an operator may.
        assertFalse(other.gameMode.destroyBlock(h2.pos));
        assertEquals("not_owner", bar(other));
        // H1 is held by the landed ship's reservation, so even its owner gets place_busy. H2 is
        // free, and its owner may remove it.
        assertFalse(owner.gameMode.destroyBlock(h1.pos));
        assertEquals("place_busy", bar(owner));
        assertTrue(owner.gameMode.destroyBlock(h2.pos));
        // Breaking the place block also drops its entry from the world data.
        assertFalse(SkyportData.get(g.level).places.containsKey(h2.pos));
        // The operator gets through where the owner was refused on the same held place.
        assertTrue(op.gameMode.destroyBlock(h1.pos));
        // Sites: owner only.
        assertFalse(other.gameMode.destroyBlock(SITE));
        assertEquals("not_owner", bar(other));
        assertTrue(owner.gameMode.destroyBlock(SITE));
        // Breaking the site block also drops its entry from the world data.
        assertFalse(SkyportData.get(g.level).sites.containsKey(SITE));
    }

    @Test
    void explosionsAndFightingAreStoppedInAnArmistice(@TempDir Path dir) throws Exception {
        Game g = world(dir, "[parking]\nautoStoreSeconds = 0\n");
        ServerPlayer owner = g.client("Peacemaker", 0), other = g.join("Brawler", 0);
        g.place(owner, SITE, Reg.SITE_CONTROL_ITEM.get());
        pad(g, owner, 0, 0);
        ServerSubLevel parked = ship(g, 3, 3, owner);
        // This ship is landed and parked near the site. The second one, at 200, 200, is never
        // landed.
        land(g, owner, parked, -8, 2);
        ServerSubLevel loose = ship(g, 200, 200, owner);

        // Armistice off (the default): an explosion near the site breaks blocks; cards are always kept.
        BlockPos near = new BlockPos(10, 64, 20), far = new BlockPos(80, 64, 0);
        g.level.setBlock(near, Blocks.STONE.defaultBlockState(), 3);
        g.level.explode(null, 10.5, 64.5, 20.5, 1f, Level.ExplosionInteraction.TNT);
        assertTrue(g.level.getBlockState(near).isAir());
        BlockPos lo = loose.getPlot().getCenterBlock();
        // A blast of power 1.2 placed in the middle of the loose hull.
        g.level.explode(null, lo.getX() + 1.5, lo.getY() + 1.5, lo.getZ() + 1.5, 1.2f, Level.ExplosionInteraction.TNT);
        assertSame(Reg.TRANSPONDER.get(), g.level.getBlockState(lo.offset(1, 1, 1)).getBlock());
        // The card is kept while the deck block next to it goes.
        assertTrue(g.level.getBlockState(lo.offset(1, 0, 1)).isAir(), "a ship that is not parked is not protected");
        // A parked ship's blocks are kept.
        BlockPos po = parked.getPlot().getCenterBlock();
        // The same blast on the parked hull removes nothing.
        g.level.explode(null, po.getX() + 1.5, po.getY() + 0.5, po.getZ() + 1.5, 1.2f, Level.ExplosionInteraction.TNT);
        assertSame(Blocks.STONE, g.level.getBlockState(po.offset(1, 0, 1)).getBlock());

        // The owner turns the armistice on (radius 40) from the site screen.
        PacketDistributor.sendToServer(new Net.EditSite(SITE, "Port", 256, true, 40, false, 24, false));
        // Checked straight after sending, with no ticks in between: the edit has already been
        // applied by then.
        assertTrue(SkyportData.get(g.level).sites.get(SITE).armistice);
        g.level.setBlock(near, Blocks.STONE.defaultBlockState(), 3);
        g.level.setBlock(far, Blocks.STONE.defaultBlockState(), 3);
        // Near lies about 28 blocks from SITE (20 along X and 20 along Z) and far lies 90. With
        // radius 40, only the near stone is inside the zone.
        g.level.explode(null, 10.5, 64.5, 20.5, 1f, Level.ExplosionInteraction.TNT);
        g.level.explode(null, 80.5, 64.5, 0.5, 1f, Level.ExplosionInteraction.TNT);
        assertSame(Blocks.STONE, g.level.getBlockState(near).getBlock());
        assertTrue(g.level.getBlockState(far).isAir());

        // Fighting: refused when either player stands in the zone, by hand or by arrow; allowed outside.
        owner.teleportTo(-8, 64, 2);
        other.teleportTo(60, 64, 0);
        assertFalse(other.gameMode.attack(owner));
        assertEquals("armistice.no_pvp", bar(other));
        Projectile arrow = EntityType.ARROW.create(g.level);
        arrow.setOwner(owner);
        // The arrow's owner decides the case: the shooter is in the zone, so the hit on the
        // brawler is refused and the shooter gets the message.
        assertFalse(other.hurt(new DamageSource(arrow), 2f), "the shooter stands in the zone");
        assertEquals("armistice.no_pvp", bar(owner));
        assertEquals(20f, owner.getHealth());
        assertEquals(20f, other.getHealth());
        // Moved to about 80 blocks from SITE, so both players are now outside the radius of 40.
        owner.teleportTo(70, 64, 0);
        assertTrue(other.gameMode.attack(owner));
        assertTrue(other.hurt(new DamageSource(arrow), 2f));
        // A bare-hand punch costs the owner 1 health, and the arrow hit of 2 leaves the brawler at
        // 18.
        assertEquals(19f, owner.getHealth());
        assertEquals(18f, other.getHealth());
    }
}

/*
 * Builds each player's HUD every tick from their reservation (site title, place, state with
 * countdown, distance) and their armistice status, then sends it. When the player holds the zone
 * tool in either hand, it also sends the known zones. Two static maps carry state between ticks.
 * SHOWN lets exactly one empty update clear a HUD that was showing lines. ARMISTICE makes the
 * entry and exit messages fire only on transitions. reservationOf picks which reservation a player
 * sees, and inArmistice is a standalone query using the same per-site test.
 */
package fr.cynolia.skyport.atc;

import fr.cynolia.skyport.Reg;
import fr.cynolia.skyport.Txt;
import fr.cynolia.skyport.core.ResState;
import fr.cynolia.skyport.data.PlaceInfo;
import fr.cynolia.skyport.data.Reservation;
import fr.cynolia.skyport.data.SiteInfo;
import fr.cynolia.skyport.data.SkyportData;
import fr.cynolia.skyport.net.Net;
import fr.cynolia.skyport.sable.SableBridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** HUD de chaque joueur : état de sa réservation, distance à l'emplacement et armistice. */
public final class Hud {
    private Hud() {
    }

    /** Joueurs dont le HUD affichait des lignes au dernier tick (pour l'effacer ensuite). */
    private static final Set<UUID> SHOWN = new HashSet<>();

    /** Nom du site d'armistice où se trouvait chaque joueur au dernier tick. */
    private static final Map<UUID, String> ARMISTICE = new HashMap<>();

    /**
     * Only players in the given level are handled. A player's previous HUD and armistice state
     * survive until that player is ticked again.
     */
    static void tick(ServerLevel level, SkyportData data) {
        long now = level.getGameTime();
        for (ServerPlayer player : level.players()) {
            List<Component> lines = new ArrayList<>();
            Reservation res = reservationOf(data, player);
            if (res != null) {
                PlaceInfo place = data.places.get(res.place);
                // A reservation without a site still shows, with "?" as its title.
                SiteInfo site = res.site == null ? null : data.sites.get(res.site);
                // When the place is no longer known, all reservation lines are skipped, but the
                // armistice handling below still runs.
                if (place != null) {
                    lines.add(Txt.t("hud.title", site == null ? "?" : site.display()).withStyle(ChatFormatting.AQUA));
                    lines.add(Txt.t("hud.place", place.display(), place.size().name(),
                            Txt.t(res.kindGuessed ? "kind.any" : res.kind.key()))
                            .withStyle(ChatFormatting.WHITE));
                    // Yellow marks states whose doorsOpen flag is set; green marks all the others.
                    MutableComponent state = Txt.t(res.state.key()).withStyle(res.state.doorsOpen ? ChatFormatting.YELLOW : ChatFormatting.GREEN);
                    if (res.state.incoming() || res.state == ResState.DEPARTING
                            || res.state == ResState.READY || res.state == ResState.PREPARING) {
                        // deadline is in game ticks, so dividing by 20 gives seconds, truncated
                        // and clamped at 0; a deadline 610 ticks away shows "30 s".
                        long remain = Math.max(0L, (res.deadline - now) / 20L);
                        state.append(Component.literal("  " + remain + " s").withStyle(ChatFormatting.GRAY));
                    }
                    lines.add(state);
                    if (res.state.incoming() || res.state == ResState.READY || res.state == ResState.PREPARING) {
                        // This is the straight-line distance to the place centre in blocks,
                        // rounded; it is shown only while the vehicle still has to reach the
                        // place.
                        int dist = (int) Math.round(player.position().distanceTo(place.center()));
                        lines.add(Txt.t("hud.distance", dist).withStyle(ChatFormatting.GRAY));
                    }
                }
            }
            // Armistice : message à l'entrée et à la sortie de la zone d'un site.
            String arena = null;
            // The first matching site in map iteration order wins, so with overlapping sites only
            // one name is used.
            for (SiteInfo s : data.sites.values()) {
                if (s.inArmistice(player.getX(), player.getY(), player.getZ())) {
                    arena = s.display();
                    break;
                }
            }
            String prev = ARMISTICE.get(player.getUUID());
            // Entry also fires when moving straight from one site into another whose display name
            // differs.
            if (arena != null && !arena.equals(prev)) {
                // Passing true sends the message to the action bar instead of the chat.
                player.displayClientMessage(Txt.t("armistice.enter", arena).withStyle(ChatFormatting.GREEN), true);
            }
            // The exit message names the site remembered from the previous tick, since arena is
            // null by then.
            if (arena == null && prev != null) {
                player.displayClientMessage(Txt.t("armistice.leave", prev).withStyle(ChatFormatting.GOLD), true);
            }
            if (arena == null) {
                ARMISTICE.remove(player.getUUID());
            } else {
                ARMISTICE.put(player.getUUID(), arena);
            }
            if (arena != null) {
                lines.add(Txt.t("hud.armistice").withStyle(ChatFormatting.GREEN));
            }
            // Envoi si des lignes existent, ou une fois vide pour effacer le HUD affiché.
            if (!lines.isEmpty() || SHOWN.contains(player.getUUID())) {
                Net.hud(player, lines);
                if (lines.isEmpty()) {
                    SHOWN.remove(player.getUUID());
                } else {
                    SHOWN.add(player.getUUID());
                }
            }
            // Outil de zone en main : envoi des zones connues.
            if (player.getMainHandItem().is(Reg.ZONE_TOOL.get())
                    || player.getOffhandItem().is(Reg.ZONE_TOOL.get())) {
                Net.zones(player, data);
            }
        }
    }

    /**
     * Priority order: first the reservation of the ship carrying the player. Otherwise, the first
     * owned reservation in an active state (incoming, departing, ready, preparing). Otherwise, the
     * first owned reservation whose place lies within 96 blocks. Returns null when none apply.
     * Ties follow byPlace iteration order.
     */
    public static Reservation reservationOf(SkyportData data, ServerPlayer player) {
        // D'abord la réservation du vaisseau qui porte le joueur, sinon celles dont il est propriétaire.
        Reservation res = data.byShip(SableBridge.shipIdOf(player));
        if (res != null) {
            return res;
        }
        Reservation hit = null;
        for (Reservation other : data.byPlace.values()) {
            if (player.getUUID().equals(other.owner)) {
                if (other.state.incoming() || other.state == ResState.DEPARTING
                        || other.state == ResState.READY || other.state == ResState.PREPARING) {
                    // An active reservation returns at once, even if a nearby inactive one was
                    // already recorded in hit.
                    return other;
                }
                // Squared distances avoid a square root: a place 90 blocks away gives 8100 < 9216
                // and qualifies, while one 100 blocks away does not.
                if (hit == null && other.place.distSqr(player.blockPosition()) < 96.0 * 96.0) {
                    hit = other;
                }
            }
        }
        return hit;
    }

    /** Vrai si la position est dans la zone d'armistice d'un site. */
    public static boolean inArmistice(SkyportData data, double x, double y, double z) {
        for (SiteInfo site : data.sites.values()) {
            if (site.inArmistice(x, y, z)) {
                return true;
            }
        }
        return false;
    }
}

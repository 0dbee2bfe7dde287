/*
 * Routes decoded server packets into client state: some open or refresh screens, others store data
 * in static fields that HUD layers, renderers and previews read each frame. Screens with a block
 * position are reused only when the open one belongs to the same position, so a refresh keeps
 * scroll and view state.
 */
package fr.cynolia.skyport.client;

import fr.cynolia.skyport.net.Net;
import fr.cynolia.skyport.net.Preview;

import net.minecraft.client.Minecraft;

/** Client-side packet handlers. */
public final class ClientHooks {

    private ClientHooks() {
    }

    public static void siteView(Net.SiteView view) {
        Minecraft.getInstance().setScreen(new SiteScreen(view));
    }

    public static void placeView(Net.PlaceView view) {
        Minecraft.getInstance().setScreen(new PlaceScreen(view));
    }

    public static void transponderView(Net.TransponderView view) {
        // A different position, or any other open screen, opens a fresh screen in place of the
        // current one.
        if (Minecraft.getInstance().screen instanceof TransponderScreen scr && scr.pos().equals(view.pos())) {
            scr.update(view);
        } else {
            Minecraft.getInstance().setScreen(new TransponderScreen(view));
        }
    }

    public static void asopView(Net.AsopView view) {
        if (Minecraft.getInstance().screen instanceof AsopScreen scr && scr.pos().equals(view.pos())) {
            scr.update(view);
        } else {
            Minecraft.getInstance().setScreen(new AsopScreen(view));
        }
    }

    public static void preview(Preview.Model model) {
        ShipPreview.receive(model);
    }

    public static void guidance(Net.Guidance guidance) {
        // An inactive guidance packet clears the shared guidance instead of being stored.
        GuidanceClient.current = guidance.active() ? guidance : null;
    }

    public static void hud(Net.HudLines lines) {
        HudLayer.lines = lines.lines();
    }

    public static void warn(Net.Warn warn) {
        WarnLayer.show(warn.lines(), warn.seconds());
    }

    public static void zoneEdit(Net.ZoneEditStart begin) {
        ZoneEditor.start(begin);
    }

    public static void adminView(Net.AdminView view) {
        // Unlike the other screens, any open AdminScreen is refreshed, with no position check.
        if (Minecraft.getInstance().screen instanceof AdminScreen scr) {
            scr.update(view);
        } else {
            Minecraft.getInstance().setScreen(new AdminScreen(view));
        }
    }

    public static void zones(Net.Zones zones) {
        ZoneRenderer.zones = zones.zones();
        ZoneRenderer.circles = zones.circles();
        // Records the arrival time together with the new zone and circle lists.
        ZoneRenderer.zonesAt = System.currentTimeMillis();
    }
}

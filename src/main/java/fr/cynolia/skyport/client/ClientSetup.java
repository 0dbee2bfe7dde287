/*
 * Wires the client side at mod start: GUI layers and the request key on the mod bus, and tick,
 * world-render, logout and zone-editor input handlers on the game bus. Each client tick advances
 * guidance and the zone editor, then turns key presses into request packets. World rendering draws
 * zones once per frame at one stage, and logout wipes the static client state other classes hold,
 * so nothing carries over to the next server.
 */
package fr.cynolia.skyport.client;

import com.mojang.blaze3d.platform.InputConstants;

import fr.cynolia.skyport.net.Net;

import java.util.List;

import net.createmod.ponder.foundation.PonderIndex;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

public final class ClientSetup {

    private ClientSetup() {
    }

    public static final KeyMapping REQUEST_KEY = new KeyMapping(
            "key.create_garage.request", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_L, "key.categories.create_garage");

    public static void init(IEventBus modBus) {
        modBus.addListener(ClientSetup::layers);
        modBus.addListener(ClientSetup::keys);
        // enqueueWork defers the Ponder plugin registration to the main thread after the parallel
        // setup phase.
        modBus.addListener((FMLClientSetupEvent e) -> e.enqueueWork(() -> PonderIndex.addPlugin(new SkyportPonder())));
        NeoForge.EVENT_BUS.addListener(ClientSetup::tick);
        NeoForge.EVENT_BUS.addListener(ClientSetup::render);
        NeoForge.EVENT_BUS.addListener(ClientSetup::logout);
        NeoForge.EVENT_BUS.addListener(ZoneEditor::scroll);
        NeoForge.EVENT_BUS.addListener(ZoneEditor::use);
        NeoForge.EVENT_BUS.addListener(ZoneEditor::key);
    }

    private static void layers(RegisterGuiLayersEvent e) {
        // All three overlays are registered above every vanilla layer, in this order, so later
        // ones draw on top.
        e.registerAboveAll(ResourceLocation.fromNamespaceAndPath("create_garage", "hud"), HudLayer::render);
        e.registerAboveAll(ResourceLocation.fromNamespaceAndPath("create_garage", "parking_warning"), WarnLayer::render);
        e.registerAboveAll(ResourceLocation.fromNamespaceAndPath("create_garage", "zone_editor"), ZoneEditor::hud);
    }

    private static void keys(RegisterKeyMappingsEvent e) {
        e.register(REQUEST_KEY);
    }

    private static void tick(ClientTickEvent.Post e) {
        GuidanceClient.tick();
        ZoneEditor.tick();
        // The loop drains every press queued since the last tick; presses made with no player
        // present are used up without sending anything.
        while (REQUEST_KEY.consumeClick()) {
            if (Minecraft.getInstance().player != null) {
                PacketDistributor.sendToServer(new Net.KeyRequest());
            }
        }
    }

    private static void render(RenderLevelStageEvent e) {
        // The stage filter matters because this event fires once for each render stage; without
        // it, zones would be drawn several times per frame.
        if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            ZoneRenderer.render(e);
            ZoneEditor.render(e);
        }
    }

    private static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        GuidanceClient.current = null;
        HudLayer.lines = List.of();
        WarnLayer.clear();
        ShipPreview.clear();
        ZoneEditor.stop();
        ZoneRenderer.zones = List.of();
    }
}

/* Stand-in for Minecraft's client (net.minecraft.client.Minecraft): one client mirroring a server player, with a
   screen, a GUI that records what it draws, a tick, a frame and input as the game passes it on. */
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.color.block.BlockColors;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.lwjgl.glfw.GLFW;

public class Minecraft {
    public static final boolean ON_OSX = false;
    private static final Minecraft INSTANCE = new Minecraft();

    public Screen screen;
    public LocalPlayer player;
    public ClientLevel level;
    public final Font font = new Font();
    public final Options options = new Options();
    /** Host: the GUI layers registered through RegisterGuiLayersEvent, in drawing order. */
    public final Map<ResourceLocation, LayeredDraw.Layer> guiLayers = new LinkedHashMap<>();
    /** Host: the GuiGraphics of the last frame, to read what was drawn. */
    public GuiGraphics lastFrame;
    /** Host: the mouse position in GUI pixels, moved by the input members. */
    public double mouseX, mouseY;
    public final Window window = new Window(1280, 720, 2);
    private final SoundManager soundManager = new SoundManager();
    private final DebugScreenOverlay debugOverlay = new DebugScreenOverlay();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final BlockColors blockColors = new BlockColors();
    private final RenderTarget mainRenderTarget = new TextureTarget(1280, 720, true, ON_OSX);

    public static Minecraft getInstance() { return INSTANCE; }

    public SoundManager getSoundManager() { return soundManager; }
    public DebugScreenOverlay getDebugOverlay() { return debugOverlay; }
    public User getUser() { return new User(player != null ? player.getGameProfile().getName() : "Player"); }
    public Window getWindow() { return window; }
    public RenderBuffers renderBuffers() { return renderBuffers; }
    public BlockRenderDispatcher getBlockRenderer() { return blockRenderer; }
    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() { return blockEntityRenderDispatcher; }
    public BlockColors getBlockColors() { return blockColors; }
    public RenderTarget getMainRenderTarget() { return mainRenderTarget; }

    public boolean isPaused() { return screen != null && screen.isPauseScreen(); }

    /** The old screen is told it is removed; the new one is laid out at the window's GUI size. */
    public void setScreen(Screen next) {
        Screen old = screen;
        screen = next;
        if (old != null && old != next) old.removed();
        if (next != null && screen == next)
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** Host: join as the client of this server player (a LocalPlayer mirroring it, a ClientLevel reading its level). */
    public void attach(ServerPlayer serverPlayer) {
        if (player != null) detach();
        level = new ClientLevel(serverPlayer.level());
        player = new LocalPlayer(level, serverPlayer);
        serverPlayer.clientAttached = true;
    }

    /** Host: log out, as leaving the server does: LoggingOut is posted, then the screen, player and level go. */
    public void detach() {
        if (player == null) return;
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(player));
        setScreen(null);
        player.serverPlayer.clientAttached = false;
        player = null;
        level = null;
    }

    /** Host: one client tick. */
    public void tick() {
        if (player != null && player.serverPlayer.level() != level.source) {
            level = new ClientLevel(player.serverPlayer.level()); // the player changed dimension
            player.setLevel(level);
        }
        if (screen != null) screen.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** Host: one frame: the level's render stages, then the GUI layers, then the open screen. */
    public GuiGraphics renderFrame() {
        if (level != null && player != null) {
            Camera camera = new Camera(player.getEyePosition(), player.getYRot(), player.getXRot());
            for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values())
                NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, new PoseStack(), camera));
            renderBuffers.bufferSource().endBatch();
        }
        GuiGraphics g = new GuiGraphics(this, renderBuffers.bufferSource());
        if (level != null)
            for (LayeredDraw.Layer layer : guiLayers.values()) layer.render(g, DeltaTracker.ZERO);
        if (screen != null) screen.render(g, (int) mouseX, (int) mouseY, 0f);
        g.flush();
        lastFrame = g;
        return g;
    }

    // Host input, in GUI pixels, passed on as the game does.

    public boolean mouseClicked(double x, double y, int button) {
        mouseX = x;
        mouseY = y;
        return screen != null && screen.mouseClicked(x, y, button);
    }

    public boolean mouseReleased(double x, double y, int button) {
        mouseX = x;
        mouseY = y;
        return screen != null && screen.mouseReleased(x, y, button);
    }

    public boolean mouseDragged(double x, double y, int button) {
        double dx = x - mouseX, dy = y - mouseY;
        mouseX = x;
        mouseY = y;
        return screen != null && screen.mouseDragged(x, y, button, dx, dy);
    }

    /** The wheel: to the open screen, else as an InputEvent that may be cancelled. */
    public boolean mouseScrolled(double x, double y, double deltaY) {
        mouseX = x;
        mouseY = y;
        if (screen != null) return screen.mouseScrolled(x, y, 0, deltaY);
        return NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(deltaY)).isCanceled();
    }

    /** A key press: to the open screen; in game, an InputEvent.Key and a click of the key mappings bound to it. */
    public boolean keyPressed(int key) {
        if (screen != null) return screen.keyPressed(key, 0, 0);
        NeoForge.EVENT_BUS.post(new InputEvent.Key(key, GLFW.GLFW_PRESS));
        boolean bound = false;
        for (KeyMapping k : options.keyMappings)
            if (k.key == key) { k.click(); bound = true; }
        return bound;
    }

    public boolean charTyped(char c) { return screen != null && screen.charTyped(c, 0); }

    /** Host: type a string into the open screen, character by character. */
    public void type(String text) { text.chars().forEach(c -> charTyped((char) c)); }
}

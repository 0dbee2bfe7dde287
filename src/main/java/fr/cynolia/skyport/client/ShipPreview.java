/*
 * Caches one entry per vehicle id and renders each stored model into an offscreen framebuffer only
 * when its size or view changes; the screens then blit that texture as a quad. A missing model is
 * requested from the server through get, at most once every five seconds. When the model arrives,
 * receive stores it and prepare builds its block entities once. thumb and big both call draw and
 * then blit, and clear releases every framebuffer. A throw while drawing marks that entry failed
 * for good, and a renderer type that throws is skipped for every entry.
 */
package fr.cynolia.skyport.client;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;
import com.simibubi.create.content.decoration.copycat.CopycatModel;

import fr.cynolia.skyport.Skyport;
import fr.cynolia.skyport.net.Preview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.createmod.catnip.levelWrappers.SchematicLevel;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.client.RenderTypeHelper;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

/**
 * Draws stored vehicles, sent by the server as blocks and their data
 * ({@link Preview.Model}), into cached textures that the screens blit.
 */
final class ShipPreview {
	/** Most blocks a stored model may have to count as light (see {@link #light}). */
	private static final int LIVE = 6000;

	/** The view the small cards are drawn at. */
	private static final float YAW = 215, PITCH = 28;

	private ShipPreview() {}

	/** One framebuffer, exactly the size it is shown at. */
	private static final class Pic {
		TextureTarget tex;
		int w, h;
		/**
		 * yaw starts as NaN, which is unequal to every float, so no view counts as already drawn
		 * before the first render.
		 */
		float yaw = Float.NaN, pitch, zoom;

		/**
		 * A second call finds tex null and does nothing; draw sees the null and allocates a new
		 * framebuffer.
		 */
		void free() {
			if (tex != null) {
				tex.destroyBuffers();
				tex = null;
			}
		}
	}

	/** One vehicle's model, its block entities and its two pictures. */
	private static final class Entry {
		/**
		 * Milliseconds of the last request sent; it starts at 0, so the first get always sends
		 * one.
		 */
		long asked;
		Preview.Model model;
		/**
		 * Empty until prepare runs, then replaced by a new list rather than appended to.
		 */
		List<BlockEntity> entities = List.of();
		/**
		 * Filled by prepare and read by entity, which places each block entity with its body's
		 * offset and rotation.
		 */
		final Map<BlockEntity, Preview.Body> bodyOf = new HashMap<>();
		final Pic small = new Pic(), big = new Pic();
		/** The renderer threw once; never try again, never crash a second time. */
		boolean failed;

		/**
		 * Sums the dots of every body, so model must be set; light checks that before calling.
		 */
		int blocks() {
			int n = 0;
			for (var b : model.bodies())
				n += b.dots().size();
			return n;
		}
	}

	/**
	 * Entries are created by get or receive and are removed only by clear.
	 */
	private static final Map<UUID, Entry> ALL = new HashMap<>();

	/** Renderers that threw once: asking again would throw again, every frame. */
	private static final Set<BlockEntityType<?>> BROKEN = new HashSet<>();

	/** A model just arrived. */
	static void receive(Preview.Model model) {
		// Reusing the entry that get may already have made keeps its textures and its request
		// time.
		var e = ALL.computeIfAbsent(model.id(), k -> new Entry());
		e.model = model;
		prepare(e);
	}

	/** Frees every picture and forgets all models. */
	static void clear() {
		for (var e : ALL.values()) {
			e.small.free();
			e.big.free();
		}
		ALL.clear();
	}

	/** The entry for a spot, asked for (at most once per 5s while unknown). */
	private static Entry get(BlockPos terminal, UUID id) {
		var e = ALL.computeIfAbsent(id, k -> new Entry());
		long now = System.currentTimeMillis();
		// Example: a request sent at 10000 ms suppresses calls at 14000 ms; a call at 15001 ms
		// sends again. Once a model is stored, nothing more is sent.
		if (e.model == null && now - e.asked > 5000) {
			e.asked = now;
			PacketDistributor.sendToServer(new Preview.Ask(terminal, id));
		}
		return e;
	}

	private static void prepare(Entry e) {
		var level = Minecraft.getInstance().level;
		// Without a client level no block entities are built, but the blocks themselves still
		// draw.
		if (level == null)
			return;
		List<BlockEntity> actors = new ArrayList<>();
		for (var body : e.model.bodies()) {
			// block entities that have a renderer, each body in its own shadow level
			var shadow = new SchematicLevel(level);
			for (var dot : body.dots()) {
				// Only entity blocks that carry saved data become actors; all other blocks draw
				// through block alone.
				if (!(dot.state().getBlock() instanceof EntityBlock b) || dot.tag() == null)
					continue;
				try {
					var be = b.newBlockEntity(new BlockPos(dot.x(), dot.y(), dot.z()), dot.state());
					// Entities without a renderer are dropped before their data is loaded.
					if (be == null || Minecraft.getInstance().getBlockEntityRenderDispatcher().getRenderer(be) == null)
						continue;
					be.setLevel(shadow);
					be.loadWithComponents(dot.tag(), level.registryAccess());
					actors.add(be);
					e.bodyOf.put(be, body);
				} catch (Throwable t) {
					Skyport.LOG.debug("preview of {}: {}", dot.state(), t.toString());
				}
			}
		}
		e.entities = actors;
	}

	/**
	 * One vehicle's card: the stored model, small, from a cached texture.
	 *
	 * @return whether a picture was drawn
	 */
	static boolean thumb(Ui ui, BlockPos terminal, UUID id, int x, int y, int s) {
		var e = get(terminal, id);
		if (e.model == null || e.failed)
			return false;
		// Flushes pending gui draws to the screen before draw switches the bound framebuffer.
		ui.g.flush();
		// rendered at the size it is shown at (times the window scale, doubled), at most 256
		int res = (int) Math.min(256, s * Minecraft.getInstance().getWindow().getGuiScale() * 2);
		if (!draw(e, e.small, res, res, YAW, PITCH, 1f))
			return false;
		blit(ui.g, e.small, x, y, s, s);
		return true;
	}

	/** Whether the small card WILL have a picture (a model is stored), for callers to lay out around it. */
	static boolean ready(BlockPos terminal, UUID id) {
		var e = get(terminal, id);
		return e.model != null && !e.failed;
	}

	/** Whether a stored model is on hand and has at most {@link #LIVE} blocks. */
	static boolean light(UUID id) {
		// Uses get rather than computeIfAbsent, so it never creates an entry or asks the server.
		var e = ALL.get(id);
		return e != null && e.model != null && e.blocks() <= LIVE;
	}

	/**
	 * The vehicle, drawn at the given size, yaw, pitch and zoom.
	 *
	 * @return whether a picture was drawn
	 */
	static boolean big(Ui ui, BlockPos terminal, UUID id, int x, int y, int w, int h, float yaw, float pitch, float zoom) {
		var e = get(terminal, id);
		if (e.model == null || e.failed)
			return false;
		ui.g.flush();
		// rendered at the window scale, at most three times the shown size
		double res = Math.min(3, Minecraft.getInstance().getWindow().getGuiScale());
		if (!draw(e, e.big, (int) (w * res), (int) (h * res), yaw, pitch, zoom))
			return false;
		blit(ui.g, e.big, x, y, w, h);
		return true;
	}

	/** Renders one picture (once per distinct view) and returns whether it is ready. */
	private static boolean draw(Entry e, Pic p, int w, int h, float yaw, float pitch, float zoom) {
		// already drawn this view: the GPU keeps it
		if (p.tex != null && p.w == w && p.h == h
				&& p.yaw == yaw && p.pitch == pitch && p.zoom == zoom)
			return true;
		var mc = Minecraft.getInstance();
		// Only a size change reallocates the framebuffer; a new view reuses it and just clears it.
		if (p.tex == null || p.w != w || p.h != h) {
			p.free();
			p.tex = new TextureTarget(w, h, true, Minecraft.ON_OSX);
			p.tex.setFilterMode(GL11.GL_LINEAR);
			p.w = w;
			p.h = h;
		}
		p.yaw = yaw;
		p.pitch = pitch;
		p.zoom = zoom;

		final var model = e.model;
		// Alpha zero, so the blending in blit lets the screen show around the model.
		p.tex.setClearColor(0, 0, 0, 0); // transparent background
		p.tex.clear(Minecraft.ON_OSX);
		// Passing true also sets the viewport to w by h.
		p.tex.bindWrite(true);

		RenderSystem.backupProjectionMatrix();
		float aspect = (float) w / h;
		// One unit is half the picture height, and the box spans ±aspect across; fit scales the
		// model into this box.
		RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(-aspect, aspect, -1, 1, -100, 100),
				VertexSorting.ORTHOGRAPHIC_Z);
		var view = RenderSystem.getModelViewStack();
		view.pushMatrix();
		view.identity();
		RenderSystem.applyModelViewMatrix();
		RenderSystem.enableDepthTest();
		RenderSystem.setShaderLights(
				new Vector3f(0.35f, 0.8f, 0.6f).normalize(), new Vector3f(-0.7f, 0.35f, 0.7f).normalize());

		var buffers = mc.renderBuffers().bufferSource();
		try {
			// fit: the rotated bounding disc must stay inside, then scale to it
			double rh = Math.sqrt(model.sx() * model.sx() + model.sz() * model.sz()) / 2;
			double pr = Math.toRadians(Math.abs(pitch));
			float fit = (float) (0.95
					/ Math.max(0.5, Math.max(rh / aspect, model.sy() / 2.0 * Math.cos(pr) + rh * Math.sin(pr))))
					* zoom;
			// turn the nose to the view; a negative nose means none is known
			float heading = model.nose() < 0 ? 0 : model.nose() * -90 + 180;

			PoseStack ps = new PoseStack();
			ps.scale(fit, fit, fit);
			ps.mulPose(Axis.XP.rotationDegrees(pitch));
			ps.mulPose(Axis.YP.rotationDegrees(yaw + heading));
			// Vertices are transformed in reverse order: centred on the origin, turned, tilted,
			// then scaled.
			ps.translate(-model.sx() / 2f, -model.sy() / 2f, -model.sz() / 2f);

			// blocks, body by body
			for (var body : model.bodies()) {
				// Push and pop keep one body's offset and rotation from reaching the next body.
				ps.pushPose();
				ps.translate(body.at().x(), body.at().y(), body.at().z());
				ps.mulPose(body.rot());
				for (var dot : body.dots())
					block(ps, buffers, dot);
				ps.popPose();
			}
			// Blocks are flushed into this framebuffer before entities draw; the second endBatch
			// does the same before finally rebinds the main target.
			buffers.endBatch();

			// block entities ride in with their body
			for (var be : e.entities)
				entity(e, be, ps, buffers);
			buffers.endBatch();
		} catch (Throwable t) {
			Skyport.LOG.warn("Cannot draw stored vehicle {}", model.id(), t);
			// After this, thumb and big return false for this vehicle without trying again.
			e.failed = true;
		} finally {
			// Runs whether or not drawing threw; the lighting setup replaces the lights set above.
			Lighting.setupFor3DItems();
			view.popMatrix();
			RenderSystem.applyModelViewMatrix();
			RenderSystem.restoreProjectionMatrix();
			// Rebinds the screen and its viewport for the rest of the gui.
			mc.getMainRenderTarget().bindWrite(true);
		}
		return !e.failed;
	}

	private static void block(PoseStack ps, MultiBufferSource buffers, Preview.Dot d) {
		var st = d.state();
		if (st.getRenderShape() == RenderShape.INVISIBLE)
			return;
		var mc = Minecraft.getInstance();
		ps.pushPose();
		ps.translate(d.x(), d.y(), d.z());
		// Non-model shapes draw through renderSingleBlock only for the minecraft namespace; in
		// other namespaces they draw nothing here.
		if (st.getRenderShape() != RenderShape.MODEL
				&& "minecraft".equals(BuiltInRegistries.BLOCK.getKey(st.getBlock()).getNamespace())) {
			mc.getBlockRenderer().renderSingleBlock(st, ps, buffers, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
		} else if (st.getRenderShape() == RenderShape.MODEL) {
			// copycat blocks wear their material
			var bm = mc.getBlockRenderer().getBlockModel(st);
			var data = d.material() == null ? ModelData.EMPTY
					: ModelData.builder()
					.with(CopycatModel.MATERIAL_PROPERTY, d.material()).build();
			// tint keyed on the material
			int c = mc.getBlockColors().getColor(d.material() != null ? d.material() : st, null, null, 0);
			// Render types come from the material's model when one is set. The fixed seed 42
			// yields the same choice every render.
			for (var rt : d.material() == null ? bm.getRenderTypes(st, RandomSource.create(42), data)
					: mc.getBlockRenderer().getBlockModel(d.material())
					.getRenderTypes(d.material(), RandomSource.create(42), ModelData.EMPTY))
				mc.getBlockRenderer().getModelRenderer().renderModel(ps.last(),
						buffers.getBuffer(RenderTypeHelper.getEntityRenderType(rt, false)),
						st, bm, ((c >> 16) & 0xff) / 255f, ((c >> 8) & 0xff) / 255f, (c & 0xff) / 255f,
						LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, data, rt);
		}
		ps.popPose();
	}

	private static <T extends BlockEntity> void entity(Entry owner, T be, PoseStack ps, MultiBufferSource buffers) {
		// Checked first, so a type that threw is never called again, for any vehicle.
		if (BROKEN.contains(be.getType()))
			return;
		var r = Minecraft.getInstance().getBlockEntityRenderDispatcher().getRenderer(be);
		if (r == null)
			return;
		var local = owner.bodyOf.get(be);
		// A copy of the current pose, so the body transform is not pushed onto the shared stack.
		var pose = new PoseStack();
		pose.last().pose().set(ps.last().pose());
		pose.last().normal().set(ps.last().normal());
		// Same order as the blocks: body offset, body rotation, then the block position within the
		// body.
		pose.translate(local.at().x(), local.at().y(), local.at().z());
		pose.mulPose(local.rot());
		pose.translate(be.getBlockPos().getX(), be.getBlockPos().getY(), be.getBlockPos().getZ());
		// one renderer must not blank the picture; a type that threw is skipped from then on
		try {
			// Partial tick 0.
			r.render(be, 0, pose, buffers, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
		} catch (Throwable t) {
			BROKEN.add(be.getType());
			Skyport.LOG.debug("preview renderer of {}: {}", be.getType(), t.toString());
		}
	}

	/** A cached picture, blitted as a textured quad: GPU to GPU, no scene re-walk. */
	private static void blit(GuiGraphics g, Pic p, int x, int y, int w, int h) {
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		RenderSystem.setShader(GameRenderer::getPositionTexShader);
		RenderSystem.setShaderColor(1, 1, 1, 1);
		RenderSystem.setShaderTexture(0, p.tex.getColorTextureId());
		// positions are in y-down gui space, so v runs bottom to top
		var m = g.pose().last().pose();
		var bb = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
		// The framebuffer's origin is at the bottom, so the bottom-left corner takes v = 0 to keep
		// the image upright.
		bb.addVertex(m, x, y + h, 0).setUv(0, 0);
		bb.addVertex(m, x + w, y + h, 0).setUv(1, 0);
		bb.addVertex(m, x + w, y, 0).setUv(1, 1);
		bb.addVertex(m, x, y, 0).setUv(0, 1);
		BufferUploader.drawWithShader(bb.buildOrThrow());
		RenderSystem.disableBlend();
	}
}

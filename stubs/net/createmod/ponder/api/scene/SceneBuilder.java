/* Stand-in for Ponder's SceneBuilder (net.createmod.ponder.api.scene): scripting calls that record each
   instruction into the scene and keep its blocks, sections and timing. */
package net.createmod.ponder.api.scene;

import java.util.function.UnaryOperator;
import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.element.ElementLink;
import net.createmod.ponder.foundation.PonderScene;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class SceneBuilder {
    public final PonderScene scene;
    private final WorldInstructions world;
    private final OverlayInstructions overlay = new OverlayInstructions();
    private final EffectInstructions effects = new EffectInstructions();

    public SceneBuilder(PonderScene scene) {
        this.scene = scene;
        this.world = new WorldInstructions();
    }

    public WorldInstructions world() { return world; }
    public OverlayInstructions overlay() { return overlay; }
    public EffectInstructions effects() { return effects; }

    public void title(String id, String title) {
        scene.id = id;
        scene.title = title;
        scene.record("title", id, title);
    }

    public void configureBasePlate(int xOffset, int zOffset, int size) {
        scene.basePlateX = xOffset;
        scene.basePlateZ = zOffset;
        scene.basePlateSize = size;
        scene.record("configureBasePlate", xOffset, zOffset, size);
    }

    public void showBasePlate() {
        scene.basePlateShown = true;
        scene.record("showBasePlate");
    }

    public void idle(int ticks) {
        scene.record("idle", ticks);
        scene.ticks += ticks;
    }

    public void markAsFinished() {
        scene.finished = true;
        scene.record("markAsFinished");
    }

    public class WorldInstructions {
        public void setBlock(BlockPos pos, BlockState state, boolean particles) {
            // In this stub the block is placed in the scene world at once and the particles flag
            // is ignored, whereas Ponder schedules the change to happen during playback and can
            // show breaking particles.
            scene.world.setBlock(pos, state, 3);
            scene.record("setBlock", pos, state);
        }

        public void setBlocks(Selection sel, BlockState state, boolean particles) {
            for (BlockPos p : sel) scene.world.setBlock(p, state, 3);
            scene.record("setBlocks", sel, state);
        }

        /** The operator is applied to the block there (air is left alone). */
        public void modifyBlock(BlockPos pos, UnaryOperator<BlockState> op, boolean particles) {
            modify(pos, op);
            scene.record("modifyBlock", pos);
        }

        public void modifyBlocks(Selection sel, UnaryOperator<BlockState> op, boolean particles) {
            for (BlockPos p : sel) modify(p, op);
            scene.record("modifyBlocks", sel);
        }

        private void modify(BlockPos pos, UnaryOperator<BlockState> op) {
            BlockState s = scene.world.getBlockState(pos);
            if (!s.isAir()) scene.world.setBlock(pos, op.apply(s), 3);
        }

        public void showSection(Selection sel, Direction fadeFrom) {
            for (BlockPos p : sel) scene.shown.add(p);
            scene.record("showSection", sel, fadeFrom);
        }

        public ElementLink showIndependentSection(Selection sel, Direction fadeFrom) {
            ElementLink link = new ElementLink(scene.links.size(), sel);
            scene.links.add(link);
            scene.record("showIndependentSection", sel, fadeFrom, link);
            return link;
        }

        public void hideIndependentSection(ElementLink link, Direction fadeTo) {
            link.visible = false;
            scene.record("hideIndependentSection", link, fadeTo);
        }

        public void moveSection(ElementLink link, Vec3 offset, int duration) {
            // In this stub the offset is applied at once and the duration is only recorded,
            // whereas Ponder animates the move over that many ticks.
            link.offset = link.offset.add(offset);
            scene.record("moveSection", link, offset, duration);
        }

        public void rotateSection(ElementLink link, double xRot, double yRot, double zRot, int duration) {
            // In this stub the rotation is also added at once and the duration is only recorded,
            // whereas Ponder turns the section gradually over that many ticks.
            link.rotation = link.rotation.add(xRot, yRot, zRot);
            scene.record("rotateSection", link, new Vec3(xRot, yRot, zRot), duration);
        }

        public void configureCenterOfRotation(ElementLink link, Vec3 anchor) {
            link.centerOfRotation = anchor;
            scene.record("configureCenterOfRotation", link, anchor);
        }
    }

    public class OverlayInstructions {
        public TextElementBuilder showText(int duration) {
            TextElementBuilder b = new TextElementBuilder(duration);
            scene.record("showText", b);
            return b;
        }

        public InputElementBuilder showControls(Vec3 at, Pointing pointing, int duration) {
            InputElementBuilder b = new InputElementBuilder(at, pointing, duration);
            scene.record("showControls", b);
            return b;
        }

        public void chaseBoundingBoxOutline(PonderPalette color, Object slot, AABB box, int duration) {
            scene.record("chaseBoundingBoxOutline", color, slot, box, duration);
        }
    }

    public class EffectInstructions {
        /**
         * In this stub these effects are only recorded, whereas Ponder shows particles at the
         * position.
         */
        public void indicateSuccess(BlockPos pos) { scene.record("indicateSuccess", pos); }
        public void indicateRedstone(BlockPos pos) { scene.record("indicateRedstone", pos); }
    }

    /** A caption: its text, where it points, whether it sits near the target and marks a key frame. */
    public class TextElementBuilder {
        public final int duration;
        public String text;
        public Vec3 pointAt;
        public boolean nearTarget, keyFrame;

        TextElementBuilder(int duration) { this.duration = duration; }

        public TextElementBuilder text(String t) { text = t; return this; }
        public TextElementBuilder pointAt(Vec3 v) { pointAt = v; return this; }
        public TextElementBuilder placeNearTarget() { nearTarget = true; return this; }

        public TextElementBuilder attachKeyFrame() {
            keyFrame = true;
            scene.keyFrames.add(scene.ticks);
            return this;
        }

        @Override public String toString() { return text; }
    }

    /** A control hint: where, which way, which click and item. */
    public static class InputElementBuilder {
        public final Vec3 at;
        public final Pointing pointing;
        public final int duration;
        public boolean rightClick, leftClick;
        public ItemStack item = ItemStack.EMPTY;

        InputElementBuilder(Vec3 at, Pointing pointing, int duration) {
            this.at = at;
            this.pointing = pointing;
            this.duration = duration;
        }

        public InputElementBuilder rightClick() { rightClick = true; return this; }
        public InputElementBuilder leftClick() { leftClick = true; return this; }
        public InputElementBuilder withItem(ItemStack stack) { item = stack; return this; }
    }
}

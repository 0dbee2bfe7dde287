/* Stand-in for Ponder's PonderScene (net.createmod.ponder.foundation): the state a storyboard builds: the
   instructions in order with the tick they start at, the scene's blocks and sections, key frames. */
package net.createmod.ponder.foundation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.createmod.catnip.levelWrappers.SchematicLevel;
import net.createmod.ponder.api.element.ElementLink;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public class PonderScene {
    /** One instruction: its name, its arguments and the scene tick it starts at. */
    public record Instruction(int tick, String name, List<Object> args) {}

    public final ResourceLocation component;
    public final String schematic;
    public String id, title;
    public int basePlateX, basePlateZ, basePlateSize;
    public boolean basePlateShown, finished;
    /** Scene time so far, in ticks (the idles). */
    public int ticks;
    public final List<Instruction> instructions = new ArrayList<>();
    public final List<Integer> keyFrames = new ArrayList<>();
    public final SchematicLevel world = new SchematicLevel(null);
    /** Positions revealed with showSection. */
    public final Set<BlockPos> shown = new LinkedHashSet<>();
    public final List<ElementLink> links = new ArrayList<>();

    public PonderScene(ResourceLocation component, String schematic) {
        this.component = component;
        this.schematic = schematic;
    }

    public void record(String name, Object... args) { instructions.add(new Instruction(ticks, name, Arrays.asList(args))); }

    public List<String> names() { return instructions.stream().map(Instruction::name).toList(); }
}

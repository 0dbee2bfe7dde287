/* Stand-in for Ponder's PonderIndex (net.createmod.ponder.foundation): the plugins, the storyboards they register
   per component, and running a component's storyboards into scenes. */
package net.createmod.ponder.foundation;

import java.util.ArrayList;
import java.util.List;
import net.createmod.ponder.api.registration.PonderPlugin;
import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.minecraft.resources.ResourceLocation;

public final class PonderIndex {
    private PonderIndex() {}

    private static final List<PonderPlugin> PLUGINS = new ArrayList<>();
    private static PonderSceneRegistrationHelper<ResourceLocation> helper;

    public static void addPlugin(PonderPlugin plugin) {
        PLUGINS.add(plugin);
        helper = null;
    }

    public static List<PonderPlugin> plugins() { return List.copyOf(PLUGINS); }

    /** Host: every plugin's registerScenes into one helper (done once, again after a new plugin). */
    public static PonderSceneRegistrationHelper<ResourceLocation> registerAll() {
        if (helper == null) {
            helper = new PonderSceneRegistrationHelper<>();
            for (PonderPlugin p : PLUGINS) p.registerScenes(helper);
        }
        return helper;
    }

    /** Host: opening the Ponder of a component: each of its storyboards run into a new scene, in order. */
    public static List<PonderScene> scenes(ResourceLocation component) {
        List<PonderScene> out = new ArrayList<>();
        for (var entry : registerAll().storyBoards.getOrDefault(component, List.of())) {
            PonderScene scene = new PonderScene(component, entry.schematic());
            entry.board().program(new SceneBuilder(scene), new SceneBuildingUtil());
            out.add(scene);
        }
        return out;
    }
}

/* Stand-in for Ponder's PonderSceneRegistrationHelper (net.createmod.ponder.api.registration): records the
   storyboards given for each component id, in order. */
package net.createmod.ponder.api.registration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.createmod.ponder.api.scene.PonderStoryBoard;

public class PonderSceneRegistrationHelper<T> {
    /** One storyboard: the schematic it starts from and the script. */
    public record StoryBoardEntry(String schematic, PonderStoryBoard board) {}

    public final Map<T, List<StoryBoardEntry>> storyBoards = new LinkedHashMap<>();

    @SafeVarargs
    public final MultiSceneBuilder forComponents(T... components) { return new MultiSceneBuilder(List.of(components)); }

    public class MultiSceneBuilder {
        private final List<T> components;

        MultiSceneBuilder(List<T> components) { this.components = components; }

        public MultiSceneBuilder addStoryBoard(String schematic, PonderStoryBoard board) {
            for (T c : components) storyBoards.computeIfAbsent(c, k -> new ArrayList<>()).add(new StoryBoardEntry(schematic, board));
            return this;
        }
    }
}

/* Stand-in for Ponder's PonderStoryBoard (net.createmod.ponder.api.scene): the script of one scene. */
package net.createmod.ponder.api.scene;

@FunctionalInterface
public interface PonderStoryBoard {
    void program(SceneBuilder scene, SceneBuildingUtil util);
}

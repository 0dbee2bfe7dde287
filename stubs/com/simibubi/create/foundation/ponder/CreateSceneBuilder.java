/* Stand-in for Create's CreateSceneBuilder (com.simibubi.create.foundation.ponder): the Ponder scene builder with
   Create's kinetic instructions, writing into the same scene. */
package com.simibubi.create.foundation.ponder;

import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.Selection;

public class CreateSceneBuilder extends SceneBuilder {
    private final CreateWorldInstructions world = new CreateWorldInstructions();

    public CreateSceneBuilder(SceneBuilder base) { super(base.scene); }

    @Override public CreateWorldInstructions world() { return world; }

    public class CreateWorldInstructions extends WorldInstructions {
        public void setKineticSpeed(Selection sel, float rpm) { scene.record("setKineticSpeed", sel, rpm); }
    }
}

/* Stand-in for FML's FMLClientSetupEvent (net.neoforged.fml.event.lifecycle): client setup on the mod bus. */
package net.neoforged.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;
import net.neoforged.bus.api.Event;

public class FMLClientSetupEvent extends Event {
    /** Runs the task at once (the stand-in loader has a single thread). */
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}

// Stand-in for NeoForge 21.1 (not the real loader): only what soldarel calls.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class FMLCommonSetupEvent extends Event implements IModBusEvent {
    /** Work queued for the main thread; the stand-in loader runs it at once. */
    public void enqueueWork(Runnable work) {
        // An exception from work reaches the caller here; NeoForge returns it through a
        // CompletableFuture.
        work.run();
    }
}

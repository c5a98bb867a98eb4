// Stand-in for NeoForge 21.1 (not the real loader): only what soldarel calls.
package net.neoforged.neoforge.event.entity.living;

import java.util.List;

import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted when a mob (slime, magma cube) splits into children; cancelling stops the split. */
public class MobSplitEvent extends Event implements ICancellableEvent {
    private final Mob parent;

    /**
     * Children are dropped here; NeoForge keeps them.
     */
    public MobSplitEvent(Mob parent, List<Mob> children) {
        this.parent = parent;
    }

    public Mob getParent() {
        return parent;
    }
}

// Stand-in for NeoForge 21.1 (not the real loader): only what soldarel calls.
package net.neoforged.neoforge.event.entity.player;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.living.LivingEvent;

/** Posted each tick while an entity sleeps; whether it may go on sleeping can be changed. */
public class CanContinueSleepingEvent extends LivingEvent {
    private boolean mayContinueSleeping;

    /**
     * The problem is not kept; NeoForge's getProblem returns it.
     */
    public CanContinueSleepingEvent(LivingEntity entity, @Nullable Player.BedSleepingProblem problem) {
        super(entity);
        this.mayContinueSleeping = problem == null;
    }

    public boolean mayContinueSleeping() {
        return mayContinueSleeping;
    }

    public void setContinueSleeping(boolean sleep) {
        this.mayContinueSleeping = sleep;
    }
}

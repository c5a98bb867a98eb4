// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.entity.ai.goal;

/** A goal with its priority, as a selector holds it. */
public class WrappedGoal extends Goal {
    private final Goal goal;
    private final int priority;

    public WrappedGoal(int priority, Goal goal) {
        this.priority = priority;
        this.goal = goal;
    }

    @Override
    public boolean canUse() {
        return goal.canUse();
    }

    /** Goals never run in the stand-in. */
    public boolean isRunning() {
        return false;
    }

    public Goal getGoal() {
        return goal;
    }
}

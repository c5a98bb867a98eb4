// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.entity.ai.targeting;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;

/** Which entities a seeker may target: within range; line of sight is not checked in the stand-in. */
public class TargetingConditions {
    private double range = -1.0;
    private boolean checkLineOfSight = true;

    private TargetingConditions() {
    }

    public static TargetingConditions forNonCombat() {
        return new TargetingConditions();
    }

    public TargetingConditions range(double range) {
        this.range = range;
        return this;
    }

    public TargetingConditions ignoreLineOfSight() {
        this.checkLineOfSight = false;
        return this;
    }

    public boolean test(@Nullable LivingEntity seeker, LivingEntity target) {
        if (seeker == target || !target.canBeSeenByAnyone()) {
            return false;
        }
        return seeker == null || range <= 0.0 || seeker.distanceToSqr(target) <= range * range;
    }
}

/*
 * Steers an owned projection toward a target it was ordered to attack. order writes the target's
 * UUID and an expiry 200 game ticks ahead into the mob's persistent "soldarel:projection" tag,
 * then makes sure the goal is installed. Each tick, target() reads that tag back and returns null
 * when the order has expired, the target is gone, dead, unattackable or allied, or the mob has no
 * owning controller. While a target resolves, tick makes it the mob's attack target and repaths
 * through a loaded corridor. Once the target is within follow range and in sight, the order is
 * cleared.
 */
package com.soldarel.content.projector.illager;

import com.soldarel.content.projector.ProjectionEvents;

import java.util.EnumSet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.pathfinder.Path;

public final class ProjectionGuidanceGoal extends Goal {
    private final Mob mob;

    private ProjectionGuidanceGoal(Mob mob) {
        this.mob = mob;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    public static void restore(Mob mob) {
        // The goal is added at priority 1 only when no instance is present, so repeated orders or
        // restores never stack duplicate goals.
        if (mob.goalSelector.getAvailableGoals().stream().noneMatch(goal -> goal.getGoal() instanceof ProjectionGuidanceGoal))
            mob.goalSelector.addGoal(1, new ProjectionGuidanceGoal(mob));
    }

    public static void order(Mob mob, LivingEntity target) {
        if (!(mob.level() instanceof ServerLevel level) || ProjectionEvents.ownedController(mob) == null) return;
        CompoundTag data = mob.getPersistentData().getCompound("soldarel:projection");
        data.putUUID("GuidanceTarget", target.getUUID());
        // The order lasts 200 game ticks from now; after that target() returns null and the goal
        // ends, even though the keys stay in the tag.
        data.putLong("GuidanceUntil", level.getGameTime() + 200L);
        restore(mob);
    }

    private CompoundTag data() {
        return mob.getPersistentData().getCompound("soldarel:projection");
    }

    private LivingEntity target() {
        if (!(mob.level() instanceof ServerLevel level)
                || ProjectionEvents.ownedController(mob) == null) return null;
        CompoundTag data = data();
        if (!data.hasUUID("GuidanceTarget") || data.getLong("GuidanceUntil") < level.getGameTime()) return null;
        return level.getEntity(data.getUUID("GuidanceTarget")) instanceof LivingEntity target
                && target.isAlive() && mob.canAttack(target) && !mob.isAlliedTo(target)
                ? target : null;
    }

    @Override public boolean canUse() { return target() != null; }

    @Override public boolean canContinueToUse() { return canUse(); }

    @Override public boolean requiresUpdateEveryTick() { return true; }

    @Override public void start() { mob.getNavigation().stop(); }

    @Override public void tick() {
        LivingEntity target = target();
        if (target == null) return;
        mob.setTarget(target);
        mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
        // Follow range is clamped to 4..48 blocks, and mobs without the attribute use 16. For
        // example, a follow range of 64 gives 48, so arrival means a squared distance of at most
        // 2304.
        double range = mob.getAttribute(Attributes.FOLLOW_RANGE) == null ? 16.0
                : Math.clamp(mob.getAttributeValue(Attributes.FOLLOW_RANGE), 4.0, 48.0);
        // On arrival both keys are removed, so the next canContinueToUse fails while the attack
        // target set above remains.
        if (mob.distanceToSqr(target) <= range * range && mob.getSensing().hasLineOfSight(target)) {
            data().remove("GuidanceTarget");
            data().remove("GuidanceUntil");
            return;
        }
        // Repathing happens only every fifth tick, and only when the swept corridor to the target
        // is loaded and inside the border. A current path that cannot reach is stopped before the
        // new one is requested at speed 1.1.
        if (mob.tickCount % 5 == 0 && ProjectionSpawnPool.loadedPath(mob, target.position())) {
            PathNavigation nav = mob.getNavigation();
            Path current = nav.getPath();
            if (current != null && !current.canReach()) nav.stop();
            nav.moveTo(nav.createPath(target.blockPosition(), 1, 48), 1.1);
        }
    }

    @Override public void stop() {
        // Navigation is stopped only when neither an order nor an attack target remains, so a mob
        // that arrived keeps its movement for its combat goals.
        if (target() == null && mob.getTarget() == null) mob.getNavigation().stop();
    }
}

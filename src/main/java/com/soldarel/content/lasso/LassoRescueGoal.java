/*
 * A mob goal that scans within 8 blocks for the nearest visible bound mob of the same family,
 * zombies helping zombies and skeletons helping skeletons. The helper walks to within 2.4 blocks,
 * and after 40 ticks in range it calls LassoManager.release on the victim. The helper must stay
 * idle the whole time: no target, not hurt, not lassoed and not using an item. Untie starts and
 * cancels are broadcast through LassoPayloads.sendMobUntie. The static helpers let other code read
 * the running untie or stop it for dead or AI-less mobs.
 */
package com.soldarel.content.lasso;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Zombie;

/** Lets zombies and skeletons walk to a nearby bound mob of their own kind and untie it. */
public final class LassoRescueGoal extends Goal {
    public static final int UNTIE_TICKS = 40;
    public static final double SEARCH_RANGE = 8.0;

    private final Mob helper;
    private Mob victim;
    /**
     * Game time before which canUse will not scan.
     */
    private long nextSearch;
    /**
     * Game time when the untie animation began, or -1 while approaching or not untying.
     */
    private long started = -1L;
    /**
     * Counts ticks spent out of range, and the goal gives up once this reaches 200.
     */
    private int approaching;

    public LassoRescueGoal(Mob helper) {
        this.helper = helper;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    private boolean idle() {
        return helper.isAlive() && !helper.isRemoved() && !helper.isNoAi()
                && helper.getTarget() == null && helper.hurtTime == 0
                && LassoManager.phase(helper) == 0 && !helper.isUsingItem();
    }

    private boolean eligible(Mob candidate) {
        return candidate != null && candidate != helper && candidate.isAlive()
                && !candidate.isRemoved() && candidate.level() == helper.level()
                && LassoManager.isBound(candidate) && !(helper.distanceToSqr(candidate) > SEARCH_RANGE * SEARCH_RANGE)
                && (helper instanceof Zombie && candidate instanceof Zombie
                || helper instanceof AbstractSkeleton && candidate instanceof AbstractSkeleton);
    }

    private boolean visible(Mob candidate) {
        return helper.level() instanceof ServerLevel level
                && LassoManager.loadedRopePath(level, helper.getBoundingBox().minmax(candidate.getBoundingBox()))
                && helper.hasLineOfSight(candidate);
    }

    @Override
    public boolean canUse() {
        if (!idle() || !(helper.level() instanceof ServerLevel level)) {
            return false;
        }
        long time = level.getGameTime();
        if (time < nextSearch) {
            return false;
        }
        // Staggers scans by the entity id modulo 5, so an id of 13 waits 23 ticks before scanning
        // again.
        nextSearch = time + 20L + Math.floorMod(helper.getId(), 5);
        victim = null;
        double nearest = Double.MAX_VALUE;
        for (Mob candidate : level.getEntitiesOfClass(Mob.class,
                helper.getBoundingBox().inflate(SEARCH_RANGE), this::eligible)) {
            double distance = helper.distanceToSqr(candidate);
            // Because the test is <=, a later candidate at equal distance wins. The visibility
            // check runs only for candidates at least as close as the best one so far.
            if (distance <= nearest && visible(candidate)) {
                victim = candidate;
                nearest = distance;
            }
        }
        return victim != null;
    }

    @Override
    public boolean canContinueToUse() {
        return idle() && eligible(victim) && visible(victim) && approaching < 200;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void start() {
        approaching = 0;
        started = -1L;
    }

    @Override
    public void tick() {
        if (!canContinueToUse()) {
            stop();
            return;
        }
        helper.getLookControl().setLookAt(victim, 30.0F, 30.0F);
        long time = helper.level().getGameTime();
        // 5.76 is 2.4 squared. Leaving range cancels a started animation, so the 40-tick timer
        // starts over on return. Pathing is recomputed on the first out-of-range tick and then
        // every 10th.
        if (helper.distanceToSqr(victim) > 5.76) {
            cancelAnimation();
            if (approaching++ % 10 == 0) {
                CowboyMobs.navigate(helper, victim, 1.05);
            }
            return;
        }
        CowboyMobs.stopNavigation(helper);
        // The first tick in range starts the timer and broadcasts the animation to trackers.
        if (started < 0L) {
            started = time;
            LassoPayloads.sendMobUntie(helper, victim.getId());
        }
        if (time - started >= UNTIE_TICKS) {
            // After the release, stop broadcasts the cancel and pushes the next search back 20
            // ticks.
            LassoManager.release(victim);
            stop();
        }
    }

    private void cancelAnimation() {
        if (started >= 0L) {
            started = -1L;
            LassoPayloads.sendMobUntie(helper, -1);
        }
    }

    @Override
    public void stop() {
        cancelAnimation();
        victim = null;
        CowboyMobs.stopNavigation(helper);
        nextSearch = helper.level().getGameTime() + 20L;
    }

    /** Id of the mob this helper is currently untying, or -1 when it isn't untying anyone. */
    public static int untieTarget(Mob helper) {
        for (WrappedGoal goal : helper.goalSelector.getAvailableGoals()) {
            // Only a running goal whose animation has started, and whose victim is still valid,
            // reports an id.
            if (goal.isRunning() && goal.getGoal() instanceof LassoRescueGoal rescue
                    && rescue.started >= 0L && rescue.idle() && rescue.eligible(rescue.victim)) {
                return rescue.victim.getId();
            }
        }
        return -1;
    }

    /** Stops any untie in progress once the mob is dead or has no AI. */
    public static void cancelInactive(Mob helper) {
        // Live mobs with AI are left alone. Otherwise each rescue goal whose animation has started
        // is stopped, which also broadcasts the cancel.
        if (helper.isAlive() && !helper.isNoAi()) {
            return;
        }
        for (WrappedGoal goal : helper.goalSelector.getAvailableGoals()) {
            if (goal.getGoal() instanceof LassoRescueGoal rescue && rescue.started >= 0L) {
                rescue.stop();
            }
        }
    }
}

/*
 * A MOVE and LOOK goal that draws an adult pig in love toward the nearest tempting piggy furnace.
 * A furnace is tempting when its block entity says canBreedWithPig. canUse scans a box around the
 * pig at most once every 21 calls. Once started, the goal keeps walking the pig toward the furnace
 * until the pig is close enough, is no longer in love, or the furnace stops tempting.
 */
package com.soldarel.content.piggyfurnace;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.phys.Vec3;

/**
 * An adult pig in love is drawn to a nearby adult piggy furnace that burns food, until it is close enough for the
 * furnace to breed with it (within 3 blocks).
 */
public final class PiggyFurnaceTemptGoal extends Goal {
    private static final int RANGE = 8;
    /**
     * This is a squared distance: 4.0 means within 2 blocks of the furnace block's centre.
     */
    private static final double CLOSE_ENOUGH = 4.0D;
    private static final double SPEED = 1.1D;
    private final Pig pig;
    private BlockPos target;
    private int cooldown;

    public PiggyFurnaceTemptGoal(Pig pig) {
        this.pig = pig;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // While the cooldown runs, no scan happens. After each scan, the next 20 calls return
        // false, so the 21st call scans again.
        if (cooldown > 0) {
            cooldown--;
            return false;
        }
        cooldown = 20;
        // getAge is negative for babies and positive during breeding cooldown, so only a pig at
        // age 0 is tempted.
        if (!pig.isInLove() || pig.getAge() != 0) {
            return false;
        }
        target = nearestFurnace();
        // The goal starts only if the pig is still farther than the close range. Otherwise there
        // is nothing to walk to.
        return target != null && pig.distanceToSqr(target.getCenter()) > CLOSE_ENOUGH;
    }

    @Override
    public boolean canContinueToUse() {
        return target != null && pig.isInLove() && tempting(target) && pig.distanceToSqr(target.getCenter()) > CLOSE_ENOUGH;
    }

    @Override
    public void start() {
        moveTo();
    }

    @Override
    public void stop() {
        target = null;
        pig.getNavigation().stop();
    }

    @Override
    public void tick() {
        // target is non-null here, because the goal runs only after canUse or canContinueToUse has
        // confirmed it.
        Vec3 center = target.getCenter();
        pig.getLookControl().setLookAt(center.x, center.y, center.z);
        // When the path finishes or fails short of the close range, a new path is requested.
        if (pig.getNavigation().isDone()) {
            moveTo();
        }
    }

    private void moveTo() {
        Vec3 center = target.getCenter();
        // The pig aims at the centre in x and z, but at the block's own Y rather than centre.y,
        // which is Y plus 0.5.
        pig.getNavigation().moveTo(center.x, target.getY(), center.z, SPEED);
    }

    private boolean tempting(BlockPos pos) {
        return pig.level().getBlockEntity(pos) instanceof PiggyFurnaceBlockEntity furnace && furnace.canBreedWithPig();
    }

    private BlockPos nearestFurnace() {
        BlockPos origin = pig.blockPosition();
        BlockPos nearest = null;
        double distance = Double.MAX_VALUE;
        // The box spans 17 by 5 by 17, or 1445 positions. betweenClosed reuses one mutable
        // position, so the chosen one is made immutable.
        for (BlockPos pos : BlockPos.betweenClosed(origin.offset(-RANGE, -2, -RANGE), origin.offset(RANGE, 2, RANGE))) {
            double d = pos.distSqr(origin);
            // The cheap distance test runs first. hasChunkAt keeps unloaded chunks out of the
            // block entity lookup, and strict less-than keeps the first position found among equal
            // distances.
            if (d < distance && pig.level().hasChunkAt(pos) && tempting(pos)) {
                nearest = pos.immutable();
                distance = d;
            }
        }
        return nearest;
    }
}

/*
 * Traces a water jet from a point beside the hand holding the gun. It first finds what the eye
 * aims at within 12 blocks, then checks that a line from the muzzle reaches that point with no
 * block or nearer entity in between. The result gives the jet's start and end, the struck living
 * entity if there is one, and whether anything was hit.
 */
package com.soldarel.content.watergun;

import java.util.Optional;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class WaterJetTrace {
    public record Trace(Vec3 start, Vec3 end, LivingEntity target, boolean hit) {
    }

    public static Trace trace(LivingEntity user, float partialTick) {
        Vec3 eye = user.getEyePosition(partialTick);
        Vec3 look = user.getViewVector(partialTick);
        double yaw = Math.toRadians(user.getYRot());
        // Horizontal sideways vector taken from yaw alone, so looking up or down does not move the
        // muzzle sideways.
        Vec3 right = new Vec3(-Math.cos(yaw), 0.0D, -Math.sin(yaw));
        // The right side is used when the main arm is right and the main hand is in use, or when
        // the main arm is left and the off hand is in use.
        boolean rightHand = (user.getMainArm() == HumanoidArm.RIGHT)
                == (user.getUsedItemHand() == InteractionHand.MAIN_HAND);
        Vec3 muzzle = eye.add(look.scale(0.55D)).add(right.scale(rightHand ? 0.25D : -0.25D)).add(0.0D, -0.2D, 0.0D);
        // A block between the eye and the muzzle collapses the jet to that hit point, with no
        // target.
        BlockHitResult obstruction = clip(user, eye, muzzle);
        if (obstruction.getType() != HitResult.Type.MISS) {
            return new Trace(obstruction.getLocation(), obstruction.getLocation(), null, true);
        }
        Vec3 aim = eye.add(look.scale(12.0D));
        BlockHitResult eyeHit = clip(user, eye, aim);
        if (eyeHit.getType() != HitResult.Type.MISS) {
            aim = eyeHit.getLocation();
        }
        Trace aimTrace = hitEntities(user, eye, aim);
        Vec3 destination = aimTrace.target() == null
                ? aimTrace.end() : aimTrace.end().add(aimTrace.end().subtract(muzzle).normalize().scale(0.02D));
        BlockHitResult gunBlock = clip(user, muzzle, destination);
        Vec3 end = gunBlock.getType() == HitResult.Type.MISS ? destination : gunBlock.getLocation();
        // Searching again from the muzzle lets a nearer entity on the gun's line take the hit
        // instead.
        Trace result = hitEntities(user, muzzle, end);
        // hit also counts a block struck only by the eye ray.
        return new Trace(result.start(), result.end(), result.target(),
                result.target() != null || gunBlock.getType() != HitResult.Type.MISS
                        || eyeHit.getType() != HitResult.Type.MISS);
    }

    private static BlockHitResult clip(LivingEntity user, Vec3 start, Vec3 end) {
        return user.level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, user));
    }

    private static Trace hitEntities(LivingEntity user, Vec3 start, Vec3 end) {
        LivingEntity closest = null;
        // Starts at the full ray length, so only entities met before the end count.
        double distance = start.distanceToSqr(end);
        Vec3 endpoint = end;
        // The box around the ray is widened by 0.25 for the broad search and each entity's box by
        // 0.15 for the exact clip; the 1.0E-6 tolerance lets a hit at the current best distance
        // replace it, so of two equal candidates the later one wins.
        for (LivingEntity candidate : user.level().getEntitiesOfClass(
                LivingEntity.class, new AABB(start, end).inflate(0.25D),
                entity -> entity != user && entity.isAlive() && !entity.isSpectator() && entity.isPickable())) {
            Optional<Vec3> hit = candidate.getBoundingBox().inflate(0.15D).clip(start, end);
            if (hit.isPresent() && start.distanceToSqr(hit.get()) <= distance + 1.0E-6D) {
                distance = start.distanceToSqr(hit.get());
                closest = candidate;
                endpoint = hit.get();
            }
        }
        // Without a hit, the end stays at the point that was passed in.
        return new Trace(start, endpoint, closest, closest != null);
    }
}

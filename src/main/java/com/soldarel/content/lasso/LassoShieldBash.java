/*
 * Keeps at most one horizontal push per bound entity on the server, stored in a weak map, and a
 * new push replaces the old one. tick moves the entity through LassoLeadDrag.moveBound and shrinks
 * the velocity by 0.78 after each successful move. A push ends after 8 successful moves or 20 game
 * ticks, or when the target is dead, unbound or riding.
 */
package com.soldarel.content.lasso;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Short, decaying horizontal shove applied to bound entities. */
public final class LassoShieldBash {
    private record Push(Vec3 velocity, int ticks, long expires) {
    }

    private static final Map<LivingEntity, Push> PUSHES = new WeakHashMap<>();

    public static void push(LivingEntity target, Vec3 horizontal) {
        if (target.level().isClientSide || !LassoManager.isBound(target) || !Double.isFinite(horizontal.lengthSqr())) {
            return;
        }
        Vec3 flat = horizontal.multiply(1.0, 0.0, 1.0);
        // Pushes with a squared length of 1.0E-4 or less are ignored. Otherwise the direction is
        // kept and the length is capped at 0.8, so (3, 0, 4) becomes a push of length 0.8.
        if (flat.lengthSqr() > 1.0E-4) {
            PUSHES.put(target, new Push(flat.normalize().scale(Math.min(0.8, flat.length())), 8,
                    target.level().getGameTime() + 20L));
        }
    }

    /** @return true while a push is active for this target. */
    public static boolean tick(LivingEntity target) {
        Push push = PUSHES.get(target);
        if (push == null) {
            return false;
        }
        if (!target.isAlive() || !LassoManager.isBound(target) || target.isPassenger()
                || push.ticks <= 0 || target.level().getGameTime() >= push.expires
                || push.velocity.lengthSqr() < 4.0E-4) {
            PUSHES.remove(target);
            return false;
        }
        // When moveBound refuses the move, the push is left unchanged and retried next tick until
        // it expires, and the method still reports it as active.
        if (LassoLeadDrag.moveBound(target, push.velocity)) {
            PUSHES.put(target, new Push(push.velocity.scale(0.78), push.ticks - 1, push.expires));
        }
        return true;
    }

    public static void clear() {
        PUSHES.clear();
    }

    public static void release(LivingEntity entity) {
        PUSHES.remove(entity);
    }

    private LassoShieldBash() {
    }
}

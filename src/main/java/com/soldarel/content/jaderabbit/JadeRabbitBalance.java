/*
 * Every member is a constant or a stateless function of health ratio, difficulty, roll or claw
 * count, so callers pass values in and nothing here touches the world.
 */
package com.soldarel.content.jaderabbit;

/** Pure timing and damage rules for the Rabbit. */
public final class JadeRabbitBalance {
    public static final int SLAM_COOLDOWN = 200;
    public static final int ALERT_COOLDOWN = 1_800;
    public static final int CAKE_LIFETIME = 400;
    public static final int MIN_SLAM_COOLDOWN = 120;
    public static final int PUSH_BOOST_MIN_TICKS = 200;
    public static final int PUSH_BOOST_MAX_TICKS = 600;
    public static final int PUSH_THROW_TICKS = 1_200;
    public static final double PUSH_BOOST_MULTIPLIER = 2.75;
    public static final double PUSH_THROW_DISTANCE = 24.0;
    public static final double THROWN_CAKE_SPEED = 2.4;
    public static final int THROWN_CAKE_LIFETIME = 200;
    public static final int WINDUP_TICKS = 15;
    public static final int SHOVE_TICKS = 40;
    public static final int DEATH_TICKS = 60;
    public static final int HOVER_TICKS = 8;
    public static final int SLAM_ASCENT_TICKS = HOVER_TICKS;
    /**
     * Derived from the ascent length: with 8 ticks, 0.98^8 ≈ 0.851, so this is about 0.85 + 0.02 /
     * 0.149 ≈ 0.984.
     */
    public static final double SLAM_JUMP_SPEED = 0.85 + 0.02 / (1.0 - Math.pow(0.98, SLAM_ASCENT_TICKS));
    public static final int SHOVE_CHECK_COOLDOWN = 60;
    public static final float SHOVE_CHANCE = 0.35f;

    private JadeRabbitBalance() { }

    public static boolean shouldRunWithCake(float healthRatio) {
        return healthRatio < 0.33f;
    }

    /** Cooldown shrinks from the full slam cooldown to the minimum as health falls to a third. */
    public static int slamCooldown(float healthRatio) {
        // Non-finite input counts as full health, giving 200; health 0.665 gives panic (0.665 −
        // 0.33) / 0.67 = 0.5 and 120 + round(80 × 0.5) = 160, and any ratio at or below 0.33 gives
        // 120.
        float clean = Float.isFinite(healthRatio) ? Math.clamp(healthRatio, 0f, 1f) : 1f;
        float panic = Math.clamp((clean - 0.33f) / 0.67f, 0f, 1f);
        return MIN_SLAM_COOLDOWN + Math.round((SLAM_COOLDOWN - MIN_SLAM_COOLDOWN) * panic);
    }

    /** Roll is expected in [0,1); rolls below the shove chance shove. */
    public static boolean shouldShove(float roll) {
        // Negative and NaN rolls fail the first test, so they never shove.
        return roll >= 0 && roll < SHOVE_CHANCE;
    }

    /** Launch speed whose hop reaches one block higher than the original speed's hop. */
    public static float higherHopPower(float original) {
        if (!Float.isFinite(original) || original <= 0) return original;
        // Bisection over [original, original + 1]: 24 halvings shrink the bracket to about one
        // sixteen-millionth, and the result never leaves that range.
        double target = hopHeight(original) + 1.0, low = original, high = original + 1f;
        for (int i = 0; i < 24; i++) {
            double middle = (low + high) * 0.5;
            if (hopHeight(middle) < target) low = middle;
            else high = middle;
        }
        return (float) ((low + high) * 0.5);
    }

    private static double hopHeight(double vertical) {
        double height = 0.0;
        // Each tick adds the current speed to the height, then subtracts 0.08 and multiplies by
        // 0.98; the 512-tick cap bounds the loop.
        for (int i = 0; i < 512 && vertical > 0; i++, vertical = (vertical - 0.08) * 0.98) height += vertical;
        return height;
    }

    public static int slamCount(float healthRatio) {
        // A ratio of 0.5 gives 2 slams and 0.2 gives 3; NaN fails both tests and gives 1.
        return healthRatio < 0.33f ? 3 : healthRatio < 0.66f ? 2 : 1;
    }

    public static float slamDamage(int difficulty) {
        return difficulty == 3 ? 12f : difficulty == 2 ? 9f : difficulty == 1 ? 6f : 0f;
    }

    /** Claws are lighter than slams. */
    public static float clawDamage(int difficulty) {
        return difficulty == 3 ? 8f : difficulty == 2 ? 6f : difficulty == 1 ? 4f : 0f;
    }

    public static int clawTicks(int consecutiveClaws) {
        // A fourth consecutive claw lasts 23 ticks and hits at tick 18; every other claw lasts 15
        // and hits at 10.
        return consecutiveClaws == 4 ? 23 : 15;
    }

    public static int clawHitTicks(int consecutiveClaws) {
        return clawTicks(consecutiveClaws) - 5;
    }
}

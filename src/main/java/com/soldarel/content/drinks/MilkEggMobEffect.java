/*
 * Declares a neutral status effect with a fixed colour and a one-minute duration.
 */
package com.soldarel.content.drinks;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class MilkEggMobEffect extends MobEffect {
    /**
     * 20 ticks × 60 = 1200 ticks, one minute.
     */
    public static final int DURATION_TICKS = 20 * 60;

    public MilkEggMobEffect() {
        super(MobEffectCategory.NEUTRAL, 0xFFF1CE);
    }
}

/*
 * Defines a harmful status effect with a fixed display color and no behavior of its own.
 */
package com.soldarel.content;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class NumbHandMobEffect extends MobEffect
{
    public NumbHandMobEffect()
    {
        super(MobEffectCategory.HARMFUL, 0x8598A8);
    }
}

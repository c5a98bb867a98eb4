/*
 * Defines a harmful status effect that slows movement. While the effect is active, its modifier
 * multiplies the holder's final movement speed by 0.88.
 */
package com.soldarel.content;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class StiffNeckMobEffect extends MobEffect {
    public StiffNeckMobEffect() {
        super(MobEffectCategory.HARMFUL, 0x8F6B5C);
        // ADD_MULTIPLIED_TOTAL scales the final value by (1 + amount), so -0.12 takes a base speed
        // of 0.1 down to 0.088.
        addAttributeModifier(
                Attributes.MOVEMENT_SPEED,
                ResourceLocation.fromNamespaceAndPath("soldarel", "effect.stiff_neck_slowdown"),
                -0.12D,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        );
    }
}

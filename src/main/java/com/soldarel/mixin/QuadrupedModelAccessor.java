/*
 * Generates a getter for QuadrupedModel's head part, so code outside the model can read or
 * transform the head.
 */
package com.soldarel.mixin;

import net.minecraft.client.model.QuadrupedModel;
import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(QuadrupedModel.class)
public interface QuadrupedModelAccessor {
    @Accessor("head")
    ModelPart soldarel$getHead();
}

/*
 * Generates a getter for WolfModel's head part, in the same way QuadrupedModelAccessor does for
 * quadruped models.
 */
package com.soldarel.mixin;

import net.minecraft.client.model.WolfModel;
import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(WolfModel.class)
public interface WolfModelAccessor {
    @Accessor("head")
    ModelPart soldarel$getHead();
}

/*
 * Invokers that expose AgeableListModel's protected head and body part lists, so other code can
 * cast a model to this interface and iterate its parts.
 */
package com.soldarel.mixin;

import net.minecraft.client.model.AgeableListModel;
import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(AgeableListModel.class)
public interface VerminAgeableModelAccess {
    @Invoker("headParts")
    Iterable<ModelPart> soldarel$verminHeadParts();

    @Invoker("bodyParts")
    Iterable<ModelPart> soldarel$verminBodyParts();
}

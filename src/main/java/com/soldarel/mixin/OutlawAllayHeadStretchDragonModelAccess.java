/*
 * Accessor exposing the dragon model's private head part, so the dragon render scope can hand it
 * to OutlawAllayHeadlessClient.
 */
package com.soldarel.mixin;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.EnderDragonRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(EnderDragonRenderer.DragonModel.class)
public interface OutlawAllayHeadStretchDragonModelAccess {
    @Accessor("head")
    ModelPart soldarel$outlawHeadStretchHead();
}

/*
 * Exposes the composite state held by a composite render type; the class is named by string
 * because it is not public.
 */
package com.soldarel.mixin;

import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net.minecraft.client.renderer.RenderType$CompositeRenderType")
public interface ForgettingRenderTypeAccessor {
    @Accessor("state")
    RenderType.CompositeState soldarel$state();
}

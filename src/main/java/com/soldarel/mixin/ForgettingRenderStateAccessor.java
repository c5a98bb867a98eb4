/*
 * Exposes a composite render state's texture shard, typed as EmptyTextureStateShard, for the
 * forgetting render code.
 */
package com.soldarel.mixin;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderType.CompositeState.class)
public interface ForgettingRenderStateAccessor {
    @Accessor("textureState")
    RenderStateShard.EmptyTextureStateShard soldarel$texture();
}

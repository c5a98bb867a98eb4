/*
 * Calls a texture shard's cutoutTexture method to read its texture location, which comes back as
 * an empty Optional when the shard reports none.
 */
package com.soldarel.mixin;

import java.util.Optional;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(RenderStateShard.EmptyTextureStateShard.class)
public interface ForgettingTextureAccessor {
    @Invoker("cutoutTexture")
    Optional<ResourceLocation> soldarel$textureLocation();
}

// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.core;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/** A registry whose lookups by id fall back to its default entry (air, pig, ...). */
public interface DefaultedRegistry<T> extends Registry<T> {
    @Override
    T get(@Nullable ResourceLocation id);
}

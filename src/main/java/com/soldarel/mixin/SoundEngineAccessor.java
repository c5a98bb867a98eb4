/*
 * Exposes three private SoundEngine fields: its executor, its channel access, and the map from
 * each playing SoundInstance to its channel handle. Together they let code reach individual sound
 * channels directly.
 */
package com.soldarel.mixin;

import java.util.Map;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundEngineExecutor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SoundEngine.class)
public interface SoundEngineAccessor {
    @Accessor("executor")
    SoundEngineExecutor soldarel$getExecutor();

    @Accessor("channelAccess")
    ChannelAccess soldarel$getChannelAccess();

    @Accessor("instanceToChannel")
    Map<SoundInstance, ChannelAccess.ChannelHandle> soldarel$getActiveSounds();
}

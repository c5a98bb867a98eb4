/*
 * Lets the harmonica code unbind the static buffer from a sound channel by setting the OpenAL
 * source's AL_BUFFER to 0, which OpenAL treats as no buffer.
 */
package com.soldarel.mixin;

import com.soldarel.client.ManagedHarmonicaChannel;
import com.mojang.blaze3d.audio.Channel;

import org.lwjgl.openal.AL10;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(Channel.class)
public abstract class ChannelMixin implements ManagedHarmonicaChannel {
    @Shadow @Final private int source;

    @Override
    public void soldarel$detachStaticBuffer() {
        AL10.alSourcei(this.source, AL10.AL_BUFFER, 0);
    }
}

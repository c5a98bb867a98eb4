// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** The song a disc plays, by key (the real component holds it as an EitherHolder). */
public record JukeboxPlayable(ResourceKey<JukeboxSong> song, boolean showInTooltip) {
    public static final Codec<JukeboxPlayable> CODEC = ResourceLocation.CODEC.xmap(
            id -> new JukeboxPlayable(ResourceKey.create(Registries.JUKEBOX_SONG, id), true), playable -> playable.song().location());
    public static final StreamCodec<ByteBuf, JukeboxPlayable> STREAM_CODEC = ResourceLocation.STREAM_CODEC.map(
            id -> new JukeboxPlayable(ResourceKey.create(Registries.JUKEBOX_SONG, id), true), playable -> playable.song().location());
}

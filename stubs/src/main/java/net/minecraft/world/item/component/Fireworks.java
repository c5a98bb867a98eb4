// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.item.component;

import java.util.List;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record Fireworks(int flightDuration, List<FireworkExplosion> explosions) {
    /** Saves the flight duration; no explosions are ever made here, so none are saved. */
    public static final Codec<Fireworks> CODEC = Codec.INT.optionalFieldOf("flight_duration", 0)
            .xmap(duration -> new Fireworks(duration, List.of()), Fireworks::flightDuration).codec();
    /**
     * Sends only the flight duration, unlike the game, whose codec also sends the explosions.
     */
    public static final StreamCodec<ByteBuf, Fireworks> STREAM_CODEC = ByteBufCodecs.VAR_INT
            .map(duration -> new Fireworks(duration, List.of()), Fireworks::flightDuration);
}

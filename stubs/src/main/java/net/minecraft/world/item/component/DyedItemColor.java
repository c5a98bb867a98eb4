// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record DyedItemColor(int rgb, boolean showInTooltip) {
    /**
     * Keeps only the colour; the game also saves show_in_tooltip.
     */
    public static final Codec<DyedItemColor> CODEC = Codec.INT.xmap(rgb -> new DyedItemColor(rgb, true), DyedItemColor::rgb);
    public static final StreamCodec<ByteBuf, DyedItemColor> STREAM_CODEC = StreamCodec.of((buf, color) -> {
        buf.writeInt(color.rgb);
        buf.writeBoolean(color.showInTooltip);
    }, buf -> new DyedItemColor(buf.readInt(), buf.readBoolean()));
}

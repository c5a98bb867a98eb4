/*
 * Carries a night value, an ominous flag, a countdown and a landing block position from server to
 * client. register forwards each received payload with its context to ClientPayloadDispatcher
 * under the "mid_autumn" key, so the handling lives there.
 */
package com.soldarel.network;

import com.soldarel.Soldarel;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public record MidAutumnPayload(long night, boolean ominous, int countdown, BlockPos landing) implements CustomPacketPayload {
    public static final Type<MidAutumnPayload> TYPE = new Type<>(Soldarel.id("mid_autumn"));
    public static final StreamCodec<RegistryFriendlyByteBuf, MidAutumnPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public MidAutumnPayload decode(final RegistryFriendlyByteBuf buffer) {
                    // Countdown is clamped on decode only: a received 900 becomes 600 and -5
                    // becomes 0, whatever encode wrote.
                    return new MidAutumnPayload(buffer.readLong(), buffer.readBoolean(), Math.clamp(buffer.readVarInt(), 0, 600), buffer.readBlockPos());
                }

                @Override
                public void encode(final RegistryFriendlyByteBuf buffer, final MidAutumnPayload payload) {
                    buffer.writeLong(payload.night);
                    buffer.writeBoolean(payload.ominous);
                    buffer.writeVarInt(payload.countdown);
                    buffer.writeBlockPos(payload.landing);
                }
            };

    @Override
    public Type<MidAutumnPayload> type() {
        return TYPE;
    }

    public static void register(final PayloadRegistrar registrar) {
        // Unlike the award handlers, no enqueueWork is done here; the dispatcher gets the raw
        // context.
        registrar.playToClient(TYPE, CODEC, (payload, context) -> ClientPayloadDispatcher.dispatch("mid_autumn", payload, context));
    }
}

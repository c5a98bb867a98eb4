/*
 * Sends an entity's network id and UUID to the client. There the payload is handed unchanged to
 * the ClientPayloadDispatcher handler registered as forgetting_activation, and nothing happens if
 * no such handler exists.
 */
package com.soldarel.network;

import com.soldarel.Soldarel;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public record ForgettingActivationPayload(int id, UUID uuid) implements CustomPacketPayload {
    public static final Type<ForgettingActivationPayload> TYPE = new Type<>(Soldarel.id("forgetting_activation"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ForgettingActivationPayload> CODEC =
            StreamCodec.of((b, p) -> {
                b.writeVarInt(p.id);
                b.writeUUID(p.uuid);
            }, b -> new ForgettingActivationPayload(b.readVarInt(), b.readUUID()));

    @Override
    public Type<ForgettingActivationPayload> type() {
        return TYPE;
    }

    public static void register(PayloadRegistrar registrar) {
        registrar.playToClient(
                TYPE,
                CODEC,
                (payload, context) -> ClientPayloadDispatcher.dispatch("forgetting_activation", payload, context)
        );
    }
}

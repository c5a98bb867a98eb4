/*
 * Sends a fade level and an unobserved flag for one entity to the client. The client stores them
 * in that entity's persistent data and then passes the payload to the handler registered as
 * forgetting_state. The entity is found by network id and is accepted only if its UUID also
 * matches.
 */
package com.soldarel.network;

import com.soldarel.Soldarel;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public record ForgettingPayload(int id, UUID uuid, int fade, boolean unobserved) implements CustomPacketPayload {
    public static final Type<ForgettingPayload> TYPE = new Type<>(Soldarel.id("forgetting"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ForgettingPayload> CODEC =
            StreamCodec.of((b, p) -> {
                b.writeVarInt(p.id);
                b.writeUUID(p.uuid);
                b.writeVarInt(p.fade);
                b.writeBoolean(p.unobserved);
            }, b -> new ForgettingPayload(b.readVarInt(), b.readUUID(), b.readVarInt(), b.readBoolean()));

    public ForgettingPayload(int id, UUID uuid, int fade) {
        // The short constructor sets unobserved to false.
        this(id, uuid, fade, false);
    }

    @Override
    public Type<ForgettingPayload> type() {
        return TYPE;
    }

    public static void register(PayloadRegistrar registrar) {
        // versioned("2") gives this payload its own protocol version string, separate from the
        // registrar passed in.
        registrar.versioned("2").playToClient(
                TYPE,
                CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    var entity = context.player().level().getEntity(payload.id);
                    // The UUID check skips the write when the network id now belongs to a
                    // different entity than the one the server named.
                    if (entity != null && entity.getUUID().equals(payload.uuid)) {
                        // Fade is clamped to 0..100, so 140 is stored as 100 and -5 as 0.
                        entity.getPersistentData().putInt("soldarel_forgetting_fade", Math.clamp(payload.fade, 0, 100));
                        entity.getPersistentData().putBoolean("soldarel_forgetting_unobserved", payload.unobserved);
                    }
                    // Dispatch still runs when the entity was not found or its UUID did not match.
                    ClientPayloadDispatcher.dispatch("forgetting_state", payload, context);
                })
        );
    }
}

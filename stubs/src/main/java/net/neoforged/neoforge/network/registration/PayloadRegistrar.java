// Stand-in for NeoForge 21.1 (not the real loader): only what soldarel calls.
package net.neoforged.neoforge.network.registration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Registers a mod's payload types with their codecs and handlers; every registration is kept, to be listed. */
public class PayloadRegistrar {
    private static final List<Registration<?>> REGISTRATIONS = new ArrayList<>();
    private final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    /** Every payload registered so far, in order. */
    public static List<Registration<?>> registrations() {
        return Collections.unmodifiableList(REGISTRATIONS);
    }

    public PayloadRegistrar versioned(String version) {
        return new PayloadRegistrar(version);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> reader, IPayloadHandler<T> handler) {
        return register(type, reader, handler, true, false);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> reader, IPayloadHandler<T> handler) {
        return register(type, reader, handler, false, true);
    }

    private <T extends CustomPacketPayload> PayloadRegistrar register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, boolean toClient, boolean toServer) {
        if (REGISTRATIONS.stream().anyMatch(each -> each.type().id().equals(type.id()))) {
            throw new IllegalStateException("Payload " + type.id() + " is already registered");
        }
        REGISTRATIONS.add(new Registration<>(type, codec, handler, version, toClient, toServer));
        return this;
    }

    /** One registered payload type: its codec, its handler, the version it was registered under and where it may go. */
    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, String version,
            boolean toClient, boolean toServer) {
    }
}

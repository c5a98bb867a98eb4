/*
 * Holds client-side payload handlers by string id so network code can reach them through dispatch
 * with only the id. register wraps each handler in a cast to its payload class, and a later
 * register with the same id replaces the earlier one.
 */
package com.soldarel.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class ClientPayloadDispatcher {
    private static final Map<String, BiConsumer<CustomPacketPayload, IPayloadContext>> HANDLERS = new ConcurrentHashMap<>();

    private ClientPayloadDispatcher() {
    }

    public static <T extends CustomPacketPayload> void register(String id, Class<T> payloadType, BiConsumer<T, IPayloadContext> handler) {
        HANDLERS.put(id, (payload, context) -> handler.accept(payloadType.cast(payload), context));
    }

    public static void dispatch(String id, CustomPacketPayload payload, IPayloadContext context) {
        BiConsumer<CustomPacketPayload, IPayloadContext> handler = HANDLERS.get(id);
        // An id with no registered handler is silently ignored, and a payload of the wrong class
        // makes the wrapped cast throw ClassCastException.
        if (handler != null) handler.accept(payload, context);
    }
}

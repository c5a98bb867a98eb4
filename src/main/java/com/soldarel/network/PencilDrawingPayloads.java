/*
 * Defines the three payloads of a pencil drawing session. The server sends Open to the client, and
 * the client sends Page and Finish back, each carrying the same UUID token. register hands Open to
 * the client dispatcher, Page to PencilDrawingEdits.stage and Finish to PencilDrawingEdits.finish,
 * and drops server-bound packets whose sender is not a ServerPlayer. The Open wire layout depends
 * on the surface: a banner adds a position and side, a map adds an id and a fixed terrain block,
 * and a book leaves out the image.
 */
package com.soldarel.network;

import com.soldarel.Soldarel;
import com.soldarel.content.pencil.DrawingSurface;
import com.soldarel.content.pencil.PencilDrawingEdits;
import com.soldarel.content.pencil.SignDrawing;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Session payloads for pencil drawing on books, banners and maps. */
@EventBusSubscriber(modid = "soldarel", bus = EventBusSubscriber.Bus.MOD)
public final class PencilDrawingPayloads {
    /**
     * Serves both as the Open payload id and as the key passed to ClientPayloadDispatcher, so the
     * two always match.
     */
    public static final String OPEN_ID = "pencil_surface_open";

    private PencilDrawingPayloads() {
    }

    public record Open(UUID token, DrawingSurface surface, InteractionHand hand, BlockPos pos, boolean front,
            int mapId, byte[] terrain, SignDrawing image) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Open> TYPE =
                new CustomPacketPayload.Type<>(Soldarel.id(OPEN_ID));
        public static final StreamCodec<RegistryFriendlyByteBuf, Open> CODEC = StreamCodec.ofMember(Open::write, Open::read);

        /**
         * Surface is written before the fields that depend on it so read can branch on it, and
         * every field must appear here in the same order that read consumes it.
         */
        private void write(RegistryFriendlyByteBuf b) {
            b.writeUUID(token);
            b.writeEnum(surface);
            b.writeEnum(hand);
            if (surface == DrawingSurface.BANNER) {
                b.writeBlockPos(pos);
                b.writeBoolean(front);
            } else if (surface == DrawingSurface.MAP) {
                b.writeVarInt(mapId);
                // No length prefix is written: read always takes exactly 16384 bytes, so terrain
                // must be that long or later fields decode from the wrong offset.
                b.writeBytes(terrain);
            }
            // A book sends no image with the open; every other surface does.
            if (surface != DrawingSurface.BOOK) b.writeBytes(image.bytes());
        }

        /**
         * Fields a surface does not send keep these defaults. A book open, for example, arrives
         * with pos ZERO, front true, mapId 0 and an empty terrain array.
         */
        private static Open read(RegistryFriendlyByteBuf b) {
            UUID token = b.readUUID();
            DrawingSurface surface = b.readEnum(DrawingSurface.class);
            InteractionHand hand = b.readEnum(InteractionHand.class);
            BlockPos pos = BlockPos.ZERO;
            boolean front = true;
            int mapId = 0;
            byte[] terrain = new byte[0];
            if (surface == DrawingSurface.BANNER) {
                pos = b.readBlockPos();
                front = b.readBoolean();
            } else if (surface == DrawingSurface.MAP) {
                mapId = b.readVarInt();
                terrain = new byte[16384];
                b.readBytes(terrain);
            }
            // This mirrors the write side: a book reads no image bytes and takes the surface's
            // empty value instead.
            return new Open(token, surface, hand, pos, front, mapId, terrain,
                    surface == DrawingSurface.BOOK ? surface.empty : surface.read(b));
        }

        @Override
        public CustomPacketPayload.Type<Open> type() {
            return TYPE;
        }
    }

    /** One staged page of pixels for a drawing session. */
    public record Page(UUID token, int page, byte[] pixels) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Page> TYPE =
                new CustomPacketPayload.Type<>(Soldarel.id("pencil_surface_page"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Page> CODEC =
                StreamCodec.of((b, p) -> {
                    b.writeUUID(p.token);
                    b.writeByte(p.page);
                    b.writeByteArray(p.pixels);
                }, b -> new Page(b.readUUID(), b.readUnsignedByte(),
                        b.readByteArray(DrawingSurface.MAP.maxByteCount)));

        @Override
        public CustomPacketPayload.Type<Page> type() {
            return TYPE;
        }
    }

    /**
     * The token ties the finish to its Open, and save is passed unchanged to
     * PencilDrawingEdits.finish.
     */
    public record Finish(UUID token, boolean save) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Finish> TYPE =
                new CustomPacketPayload.Type<>(Soldarel.id("pencil_surface_finish"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Finish> CODEC = StreamCodec.of(
                (b, p) -> {
                    b.writeUUID(p.token);
                    b.writeBoolean(p.save);
                },
                b -> new Finish(b.readUUID(), b.readBoolean()));

        @Override
        public CustomPacketPayload.Type<Finish> type() {
            return TYPE;
        }
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Both sides must register the same version string for these payloads to be accepted.
        PayloadRegistrar r = event.registrar("2");
        r.playToClient(Open.TYPE, Open.CODEC,
                (msg, ctx) -> ClientPayloadDispatcher.dispatch(OPEN_ID, msg, ctx));
        r.playToServer(Page.TYPE, Page.CODEC, (msg, ctx) -> {
            Player p = ctx.player();
            // A packet whose context player is not a ServerPlayer is ignored without any reply.
            if (p instanceof ServerPlayer sp) PencilDrawingEdits.stage(sp, msg);
        });
        r.playToServer(Finish.TYPE, Finish.CODEC, (msg, ctx) -> {
            Player p = ctx.player();
            if (p instanceof ServerPlayer sp) PencilDrawingEdits.finish(sp, msg);
        });
    }
}

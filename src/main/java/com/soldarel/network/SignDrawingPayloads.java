/*
 * Defines the sign drawing session payloads. Open goes from server to client with the sign
 * position, side, session token and current image. Finish comes back with an optional new image
 * and a textFollows flag, and register passes it to SignDrawingEdits.finish, turning a missing
 * image into null. Images carry no length prefix and are sized from the bytes left in the buffer,
 * so each layout places the image where that count can be worked out.
 */
package com.soldarel.network;

import com.soldarel.Soldarel;
import com.soldarel.content.pencil.SignDrawing;
import com.soldarel.content.pencil.SignDrawingEdits;

import io.netty.buffer.ByteBuf;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "soldarel", bus = EventBusSubscriber.Bus.MOD)
public final class SignDrawingPayloads {
    public static final String OPEN_ID = "sign_pencil_open";

    private SignDrawingPayloads() {
    }

    /**
     * Decoding consumes every remaining readable byte, so this codec works only as the last field
     * of a packet.
     */
    private static final StreamCodec<ByteBuf, SignDrawing> IMAGE = StreamCodec.of(
            (buf, image) -> buf.writeBytes(image.bytes()),
            buf -> readImage(buf, buf.readableBytes()));

    /**
     * Any size other than 480 or 960 throws, so the whole packet fails to decode rather than
     * yielding a partial image.
     */
    private static SignDrawing readImage(ByteBuf buf, int size) {
        if (size != 480 && size != 960) {
            throw new IllegalArgumentException("Invalid sign drawing size");
        }
        byte[] bytes = new byte[size];
        buf.readBytes(bytes);
        return SignDrawing.fromBytes(bytes);
    }

    public record Open(BlockPos pos, boolean front, UUID token, SignDrawing original) implements CustomPacketPayload {
        public static final Type<Open> TYPE = new Type<>(Soldarel.id(OPEN_ID));
        /**
         * original is listed last because IMAGE reads to the end of the buffer.
         */
        public static final StreamCodec<ByteBuf, Open> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, Open::pos,
                ByteBufCodecs.BOOL, Open::front,
                UUIDUtil.STREAM_CODEC, Open::token,
                IMAGE, Open::original,
                Open::new);

        @Override
        public Type<Open> type() {
            return TYPE;
        }
    }

    public record Finish(BlockPos pos, UUID token, Optional<SignDrawing> drawing,
                         boolean textFollows) implements CustomPacketPayload {
        public static final Type<Finish> TYPE = new Type<>(Soldarel.id("sign_pencil_finish"));
        public static final StreamCodec<ByteBuf, Finish> CODEC = StreamCodec.ofMember(Finish::write, Finish::read);

        /**
         * Layout: position, token, a presence flag, the image if present, and then textFollows as
         * the single final byte.
         */
        private void write(ByteBuf buf) {
            BlockPos.STREAM_CODEC.encode(buf, pos);
            UUIDUtil.STREAM_CODEC.encode(buf, token);
            buf.writeBoolean(drawing.isPresent());
            drawing.ifPresent(image -> IMAGE.encode(buf, image));
            buf.writeBoolean(textFollows);
        }

        private static Finish read(ByteBuf buf) {
            BlockPos pos = BlockPos.STREAM_CODEC.decode(buf);
            UUID token = UUIDUtil.STREAM_CODEC.decode(buf);
            // The drawing fills everything but the trailing textFollows flag.
            Optional<SignDrawing> drawing = buf.readBoolean()
                    ? Optional.of(readImage(buf, buf.readableBytes() - 1)) : Optional.empty();
            return new Finish(pos, token, drawing, buf.readBoolean());
        }

        @Override
        public Type<Finish> type() {
            return TYPE;
        }
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Both sides must use the same version string for these payloads to be accepted.
        PayloadRegistrar r = event.registrar("2");
        r.playToClient(Open.TYPE, Open.CODEC, (msg, ctx) -> ClientPayloadDispatcher.dispatch(OPEN_ID, msg, ctx));
        r.playToServer(Finish.TYPE, Finish.CODEC, (msg, ctx) -> {
            Player p = ctx.player();
            // Senders that are not a ServerPlayer are ignored, and an absent drawing reaches
            // SignDrawingEdits.finish as null.
            if (p instanceof ServerPlayer sp)
                SignDrawingEdits.finish(sp, msg.pos(), msg.token(), msg.drawing().orElse(null), msg.textFollows());
        });
    }
}

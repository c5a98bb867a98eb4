/*
 * Registers the pegboard network messages and defines three of them: Search and Action go from
 * client to server, and State goes from server to client. Every handler runs on the game thread
 * through enqueueWork. Each one acts only when the player's open menu is of the expected kind and
 * its container id equals the payload's menu field, so a packet for a menu that has since closed
 * is dropped. Action carries a tool action with a sequence number, and State copies the whole
 * board back into the client menu along with the sequence it reports.
 */
package com.soldarel.network;

import com.soldarel.Soldarel;
import com.soldarel.content.pegboard.BeadSearchMenu;
import com.soldarel.content.pegboard.PegboardCanvas;
import com.soldarel.content.pegboard.PegboardMenu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PegboardPayloads {
    public static void register(PayloadRegistrar registrar) {
        // Bead speaker and decoration payloads are registered through the same registrar, so one
        // call to this method covers them too.
        BeadSpeakerPayloads.register(registrar);
        BeadDecorationPayload.register(registrar);
        registrar.playToServer(Search.TYPE, Search.CODEC, (payload, context) -> context.enqueueWork(() -> {
            if (context.player().containerMenu instanceof BeadSearchMenu menu && menu.containerId == payload.menu()) menu.search(payload.code());
        }));
        registrar.playToServer(Action.TYPE, Action.CODEC, (payload, context) -> context.enqueueWork(() -> {
            // Action, sequence and grid coordinates are passed to the menu as received; this
            // handler does no range checking on them.
            if (context.player().containerMenu instanceof PegboardMenu menu && menu.containerId == payload.menu()) menu.action(payload.action(), payload.sequence(), payload.x(), payload.y());
        }));
        registrar.playToClient(State.TYPE, State.CODEC, (payload, context) -> context.enqueueWork(() -> {
            if (context.player().containerMenu instanceof PegboardMenu menu && menu.containerId == payload.menu()) {
                // Replaces the client menu's board fields wholesale with the server's values; no
                // field is merged with local state.
                menu.size = payload.size(); menu.box = payload.box(); menu.paper = payload.paper(); menu.busy = payload.busy();
                menu.acknowledgedSequence = payload.sequence(); menu.reservedColor = payload.reserved(); menu.pixels = payload.pixels();
                menu.colors = payload.colors(); menu.counts = payload.counts(); menu.penTool = payload.penTool();
                menu.pen = payload.pen(); menu.minutes = payload.minutes();
            }
        }));
    }

    private PegboardPayloads() {
    }

    public record Action(int menu, int action, int sequence, int x, int y) implements CustomPacketPayload {
        public static final Type<Action> TYPE = new Type<>(Soldarel.id("pegboard_action_v3"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = StreamCodec.of((b, p) -> {
            // All five fields are VarInts in declaration order, and the reader consumes them in
            // the same order.
            b.writeVarInt(p.menu); b.writeVarInt(p.action); b.writeVarInt(p.sequence); b.writeVarInt(p.x); b.writeVarInt(p.y);
        }, b -> new Action(b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readVarInt()));
        @Override public Type<Action> type() { return TYPE; }
    }

    public record State(int menu, int size, boolean box, boolean paper, boolean busy, int sequence, int reserved,
                        int[] pixels, int[] colors, int[] counts, boolean penTool, int[] pen, int minutes) implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(Soldarel.id("pegboard_state_v3"));
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.of((b, p) -> {
            b.writeVarInt(p.menu); b.writeVarInt(p.size); b.writeBoolean(p.box); b.writeBoolean(p.paper); b.writeBoolean(p.busy);
            b.writeVarInt(p.sequence); b.writeVarInt(p.reserved); b.writeVarIntArray(p.pixels);
            // Colors and counts are written with no length prefix, so the decoder's fixed 24-entry
            // reads only line up when both arrays hold exactly 24 values.
            for (int color : p.colors) b.writeVarInt(color);
            for (int count : p.counts) b.writeVarInt(count);
            b.writeBoolean(p.penTool); b.writeVarIntArray(p.pen); b.writeVarInt(p.minutes);
        }, b -> {
            int menu = b.readVarInt(), size = b.readVarInt();
            boolean box = b.readBoolean(), paper = b.readBoolean(), busy = b.readBoolean();
            int sequence = b.readVarInt(), reserved = b.readVarInt();
            // 16384 entries is 128 by 128, the largest pixel array the decoder accepts; a longer
            // array makes readVarIntArray fail.
            int[] pixels = b.readVarIntArray(16384);
            int[] colors = new int[24];
            for (int i = 0; i < colors.length; i++) colors[i] = b.readVarInt();
            int[] counts = new int[colors.length];
            for (int i = 0; i < counts.length; i++) counts[i] = b.readVarInt();
            boolean penTool = b.readBoolean();
            // The pen array is capped at 36 entries in the same way.
            int[] pen = b.readVarIntArray(36);
            int minutes = b.readVarInt();
            // Reject unsupported sizes and pixel data that doesn't match the size.
            if ((size != 0 && !PegboardCanvas.validSize(size)) || pixels.length != size * size) throw new IllegalArgumentException("Invalid pegboard size");
            return new State(menu, size, box, paper, busy, sequence, reserved, pixels, colors, counts, penTool, pen, minutes);
        });
        @Override public Type<State> type() { return TYPE; }
    }

    public record Search(int menu, String code) implements CustomPacketPayload {
        public static final Type<Search> TYPE = new Type<>(Soldarel.id("bead_search"));
        /**
         * The code is limited to 16 characters both when written and when read, so a longer string
         * fails to encode.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Search> CODEC = StreamCodec.of((b, p) -> { b.writeVarInt(p.menu); b.writeUtf(p.code, 16); }, b -> new Search(b.readVarInt(), b.readUtf(16)));
        @Override public Type<Search> type() { return TYPE; }
    }
}

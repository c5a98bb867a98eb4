/*
 * Defines and registers the pegboard network messages, first registering BeadSpeakerPayloads and
 * BeadDecorationPayload on the same registrar. Clients send a bead search code and canvas actions
 * carrying a sequence number and coordinates; the server sends a full State snapshot that
 * overwrites the client's PegboardMenu fields. Each handler runs on the main thread and acts only
 * when the player's open menu has the expected type and the payload's container id. The sequence
 * received in State is stored as the menu's acknowledgedSequence.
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
    private PegboardPayloads() {}

    public static void register(PayloadRegistrar registrar) {
        BeadSpeakerPayloads.register(registrar);
        BeadDecorationPayload.register(registrar);

        registrar.playToServer(Search.TYPE, Search.CODEC, (payload, context) -> context.enqueueWork(() -> {
            // A mismatched menu type or id drops the search without a reply.
            if (context.player().containerMenu instanceof BeadSearchMenu menu && menu.containerId == payload.menu()) menu.search(payload.code());
        }));
        registrar.playToServer(Action.TYPE, Action.CODEC, (payload, context) -> context.enqueueWork(() -> {
            // Action code and coordinates are forwarded raw; any bounds checking is up to
            // PegboardMenu.action.
            if (context.player().containerMenu instanceof PegboardMenu menu && menu.containerId == payload.menu())
                menu.action(payload.action(), payload.sequence(), payload.x(), payload.y());
        }));
        registrar.playToClient(State.TYPE, State.CODEC, (payload, context) -> context.enqueueWork(() -> {
            // All twelve fields are replaced at once, and the decoded arrays are assigned directly
            // rather than copied into existing ones.
            if (context.player().containerMenu instanceof PegboardMenu menu && menu.containerId == payload.menu()) {
                menu.size = payload.size();
                menu.box = payload.box();
                menu.paper = payload.paper();
                menu.busy = payload.busy();
                menu.acknowledgedSequence = payload.sequence();
                menu.reservedColor = payload.reserved();
                menu.pixels = payload.pixels();
                menu.colors = payload.colors();
                menu.counts = payload.counts();
                menu.penTool = payload.penTool();
                menu.pen = payload.pen();
                menu.minutes = payload.minutes();
            }
        }));
    }

    public record Search(int menu, String code) implements CustomPacketPayload {
        public static final Type<Search> TYPE = new Type<>(Soldarel.id("bead_search"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Search> CODEC = new StreamCodec<>() {
            public Search decode(RegistryFriendlyByteBuf b) {
                // Codes are limited to 16 characters; a longer string makes decode fail, and
                // encode refuses one as well.
                return new Search(b.readVarInt(), b.readUtf(16));
            }

            public void encode(RegistryFriendlyByteBuf b, Search p) {
                b.writeVarInt(p.menu);
                b.writeUtf(p.code, 16);
            }
        };

        public Type<Search> type() {
            return TYPE;
        }
    }

    public record Action(int menu, int action, int sequence, int x, int y) implements CustomPacketPayload {
        public static final Type<Action> TYPE = new Type<>(Soldarel.id("pegboard_action_v3"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = new StreamCodec<>() {
            public Action decode(RegistryFriendlyByteBuf b) {
                // Five VarInts in the fixed order menu, action, sequence, x, y, with no range
                // checks.
                return new Action(b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readVarInt());
            }

            public void encode(RegistryFriendlyByteBuf b, Action p) {
                b.writeVarInt(p.menu);
                b.writeVarInt(p.action);
                b.writeVarInt(p.sequence);
                b.writeVarInt(p.x);
                b.writeVarInt(p.y);
            }
        };

        public Type<Action> type() {
            return TYPE;
        }
    }

    public record State(int menu, int size, boolean box, boolean paper, boolean busy, int sequence, int reserved, int[] pixels, int[] colors,
                        int[] counts, boolean penTool, int[] pen, int minutes) implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(Soldarel.id("pegboard_state_v4"));
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = new StreamCodec<>() {
            public State decode(RegistryFriendlyByteBuf b) {
                int menu = b.readVarInt(), size = b.readVarInt();
                boolean box = b.readBoolean(), paper = b.readBoolean(), busy = b.readBoolean();
                int seq = b.readVarInt(), reserved = b.readVarInt();
                // Length caps stop oversized arrays before allocation: up to 16384 pixels (a 128
                // by 128 grid) and 48 colors and counts.
                int[] pixels = b.readVarIntArray(16384), colors = b.readVarIntArray(48), counts = b.readVarIntArray(48);
                // A bead box holds either 24 or 48 colors, and counts must be parallel to colors,
                // one entry per color.
                if ((colors.length != 24 && colors.length != 48) || counts.length != colors.length)
                    throw new IllegalArgumentException("Invalid bead box capacity");
                boolean penTool = b.readBoolean();
                int[] pen = b.readVarIntArray(36);
                int minutes = b.readVarInt();
                // Size 0 is allowed only with an empty pixel array; otherwise PegboardCanvas must
                // accept the size and the pixel count must equal size squared, for example size 32
                // needs 1024 pixels.
                if ((size != 0 && !PegboardCanvas.validSize(size)) || pixels.length != size * size)
                    throw new IllegalArgumentException("Invalid pegboard size");
                return new State(menu, size, box, paper, busy, seq, reserved, pixels, colors, counts, penTool, pen, minutes);
            }

            public void encode(RegistryFriendlyByteBuf b, State p) {
                // The capacity rule is checked before anything is written, but size and pixel
                // length are not, so a snapshot that breaks them still fails on the client's
                // decode.
                if ((p.colors.length != 24 && p.colors.length != 48) || p.counts.length != p.colors.length)
                    throw new IllegalArgumentException("Invalid bead box capacity");
                b.writeVarInt(p.menu);
                b.writeVarInt(p.size);
                b.writeBoolean(p.box);
                b.writeBoolean(p.paper);
                b.writeBoolean(p.busy);
                b.writeVarInt(p.sequence);
                b.writeVarInt(p.reserved);
                b.writeVarIntArray(p.pixels);
                b.writeVarIntArray(p.colors);
                b.writeVarIntArray(p.counts);
                b.writeBoolean(p.penTool);
                b.writeVarIntArray(p.pen);
                b.writeVarInt(p.minutes);
            }
        };

        public Type<State> type() {
            return TYPE;
        }
    }
}

/*
 * Defines the bead speaker packets: client requests for a glyph preview, server-to-client packets
 * carrying preview pixels and chat glyph icons, client edits to the speaker menu, and menu state
 * sent back to the client. Each record checks its own data in its compact constructor, so a
 * malformed packet throws while decoding rather than reaching a handler. The handlers in register
 * queue their work through the context. The Edit handler checks the open menu's container id
 * before acting, and the client handlers pass previews and icons to replaceable consumers or write
 * state into the open menu.
 */
package com.soldarel.network;

import com.soldarel.Soldarel;
import com.soldarel.content.pegboard.BeadArtworkPattern;
import com.soldarel.content.pegboard.BeadPalette;
import com.soldarel.content.pegboard.BeadSpeakerChat;
import com.soldarel.content.pegboard.BeadSpeakerMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class BeadSpeakerPayloads {
    public record PreviewRequest(int codepoint) implements CustomPacketPayload {
        public PreviewRequest {
            // Only codepoints from 57344 up to but not including 61440 are accepted; anything else
            // throws, whether a request is being built or decoded.
            if (codepoint < 57344 || codepoint >= 61440)
                throw new IllegalArgumentException("Invalid preview id");
        }

        public static final Type<PreviewRequest> TYPE = new Type<>(Soldarel.id("bead_speaker_preview_request"));

        @Override
        public Type<PreviewRequest> type() {
            return TYPE;
        }

        public static final StreamCodec<RegistryFriendlyByteBuf, PreviewRequest> CODEC = new StreamCodec<>() {
            @Override
            public PreviewRequest decode(RegistryFriendlyByteBuf buffer) {
                return new PreviewRequest(buffer.readVarInt());
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, PreviewRequest payload) {
                buffer.writeVarInt(payload.codepoint);
            }
        };
    }

    public record Preview(int codepoint, int width, int height, int[] pixels) implements CustomPacketPayload {
        public Preview {
            // An all-empty preview (width 0, height 0, no pixels) is accepted as is. Any other
            // shape must pass BeadArtworkPattern.valid and have exactly width*height pixels, so
            // 4x3 needs 12.
            if (codepoint < 57344 || codepoint >= 61440 || !(width == 0 &&
                    height == 0 && pixels.length == 0) && (!BeadArtworkPattern.valid(width, height) || pixels
                    .length != width * height))
                throw new IllegalArgumentException("Invalid preview");
            // Pixel 0 is exempt; any other value is checked as a palette index after subtracting
            // one, so 5 must satisfy BeadPalette.valid(4).
            for (int pixel : pixels)
                if (pixel != 0 && !BeadPalette.valid(pixel - 1))
                    throw new IllegalArgumentException("Invalid bead color");
            // The array is cloned so later changes to the caller's array cannot alter the
            // validated pixels.
            pixels = pixels.clone();
        }

        public static final Type<Preview> TYPE = new Type<>(Soldarel.id("bead_speaker_preview"));

        @Override
        public Type<Preview> type() {
            return TYPE;
        }

        public static final StreamCodec<RegistryFriendlyByteBuf, Preview> CODEC = new StreamCodec<>() {
            @Override
            public Preview decode(RegistryFriendlyByteBuf b) {
                // readVarIntArray is capped at 16384 entries, which bounds allocation before the
                // constructor's size check runs.
                return new Preview(b.readVarInt(), b.readVarInt(), b.readVarInt(),
                        b.readVarIntArray(16384));
            }

            @Override
            public void encode(RegistryFriendlyByteBuf b, Preview p) {
                b.writeVarInt(p.codepoint);
                b.writeVarInt(p.width);
                b.writeVarInt(p.height);
                b.writeVarIntArray(p.pixels);
            }
        };
    }

    /**
     * Client-side sinks for incoming previews and icons; the defaults discard them. The handlers
     * read these fields when their queued work runs, so a consumer assigned later receives all
     * packets that arrive after it.
     */
    public static Consumer<Preview> clientPreview = p -> {};

    public static Consumer<Icons> clientIcons = i -> {};

    /**
     * One chat glyph: the codepoint must be in the same range as previews and rgba must hold
     * exactly 1024 ints, copied on construction.
     */
    public record Icon(int codepoint, int[] rgba) {
        public Icon {
            if (codepoint < 57344 || codepoint >= 61440 || rgba.length != 1024)
                throw new IllegalArgumentException("Invalid chat glyph");
            rgba = rgba.clone();
        }
    }

    public record Icons(List<Icon> icons) implements CustomPacketPayload {
        public static final Type<Icons> TYPE = new Type<>(Soldarel.id("bead_speaker_icons"));

        @Override
        public Type<Icons> type() {
            return TYPE;
        }

        public static final StreamCodec<RegistryFriendlyByteBuf, Icons> CODEC = new StreamCodec<>() {
            @Override
            public Icons decode(RegistryFriendlyByteBuf b) {
                int n = b.readVarInt();
                // The count is bounded to 0..85 before any glyph is read, so a huge or negative
                // count cannot drive the loop.
                if (n < 0 || n > 85) throw new IllegalArgumentException("Too many glyphs");
                var list = new ArrayList<Icon>();
                for (int i = 0; i < n; i++) {
                    int cp = b.readVarInt();
                    // Each glyph is a fixed 1024 ints read as plain four-byte values with no
                    // length prefix; the Icon constructor then checks the codepoint.
                    int[] px = new int[1024];
                    for (int j = 0; j < px.length; j++) px[j] = b.readInt();
                    list.add(new Icon(cp, px));
                }
                return new Icons(list);
            }

            @Override
            public void encode(RegistryFriendlyByteBuf b, Icons p) {
                b.writeVarInt(p.icons.size());
                for (var i : p.icons) {
                    b.writeVarInt(i.codepoint);
                    // No length is written, which matches decode because Icon guarantees exactly
                    // 1024 entries.
                    for (int x : i.rgba) b.writeInt(x);
                }
            }
        };
    }

    /**
     * When toggle is set, the server calls toggle() and ignores names, but names are still sent
     * and must still hold five entries.
     */
    public record Edit(int menu, boolean toggle, List<String> names) implements CustomPacketPayload {
        public static final Type<Edit> TYPE = new Type<>(Soldarel.id("bead_speaker_edit"));

        @Override
        public Type<Edit> type() {
            return TYPE;
        }

        public static final StreamCodec<RegistryFriendlyByteBuf, Edit> CODEC = new StreamCodec<>() {
            @Override
            public Edit decode(RegistryFriendlyByteBuf b) {
                return new Edit(b.readVarInt(), b.readBoolean(), readNames(b));
            }

            @Override
            public void encode(RegistryFriendlyByteBuf b, Edit e) {
                b.writeVarInt(e.menu);
                b.writeBoolean(e.toggle);
                writeNames(b, e.names);
            }
        };
    }

    public record State(int menu, List<String> names, boolean enabled, int response) implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(Soldarel.id("bead_speaker_state"));

        @Override
        public Type<State> type() {
            return TYPE;
        }

        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = new StreamCodec<>() {
            @Override
            public State decode(RegistryFriendlyByteBuf b) {
                return new State(b.readVarInt(), readNames(b), b.readBoolean(), b.readVarInt());
            }

            @Override
            public void encode(RegistryFriendlyByteBuf b, State s) {
                b.writeVarInt(s.menu);
                writeNames(b, s.names);
                b.writeBoolean(s.enabled);
                b.writeVarInt(s.response);
            }
        };
    }

    private static List<String> readNames(RegistryFriendlyByteBuf b) {
        var out = new ArrayList<String>();
        // Exactly five strings are read, each limited to 64 characters; no count travels on the
        // wire.
        for (int i = 0; i < 5; i++) out.add(b.readUtf(64));
        return out;
    }

    private static void writeNames(RegistryFriendlyByteBuf b, List<String> names) {
        // Writing fails unless the list has five entries, keeping encode symmetric with readNames.
        if (names.size() != 5) throw new IllegalArgumentException("Five names required");
        for (String name : names) b.writeUtf(name, 64);
    }

    public static void register(PayloadRegistrar r) {
        r.playToServer(PreviewRequest.TYPE, PreviewRequest.CODEC, (p, c) -> c.enqueueWork(() -> {
            if (c.player() instanceof ServerPlayer s) BeadSpeakerChat.requestPreview(s, p.codepoint);
        }));
        r.playToClient(Preview.TYPE, Preview.CODEC, (p, c) -> c.enqueueWork(() -> clientPreview.accept(p)));
        r.playToServer(Edit.TYPE, Edit.CODEC, (p, c) -> c.enqueueWork(() -> {
            // Edits apply only when the player's open menu is the bead speaker menu the packet
            // names and is still valid, so packets for a closed or replaced menu are dropped.
            if (c.player().containerMenu instanceof BeadSpeakerMenu m && m.containerId == p.menu && m.stillValid(c.player()))
                if (p.toggle) m.toggle();
                else m.save(p.names);
        }));
        r.playToClient(State.TYPE, State.CODEC, (p, c) -> c.enqueueWork(() -> {
            if (c.player().containerMenu instanceof BeadSpeakerMenu m && m.containerId == p.menu) {
                // Fields are overwritten directly from the packet, and revision is incremented
                // once per applied State, so it changes whenever new state arrives.
                m.names = p.names.toArray(String[]::new);
                m.enabled = p.enabled;
                m.response = p.response;
                m.revision++;
            }
        }));
        r.playToClient(Icons.TYPE, Icons.CODEC, (p, c) -> c.enqueueWork(() -> clientIcons.accept(p)));
    }

    private BeadSpeakerPayloads() {
    }
}

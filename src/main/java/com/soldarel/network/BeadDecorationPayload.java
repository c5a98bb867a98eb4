/*
 * Carries a bead decoration pose from client to server for the smithing screen. The codec writes
 * the container id as a varint, the fingerprint as a fixed int, then the pose's eleven fields, and
 * the decoder reads them back in the same order. On the server, the registered handler runs on the
 * main thread. It checks that the player's open menu is still that smithing menu, then passes the
 * pose and fingerprint to its editor hook.
 */
package com.soldarel.network;

import com.soldarel.Soldarel;
import com.soldarel.content.pegboard.BeadDecoration;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.SmithingMenu;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public record BeadDecorationPayload(int menu, int fingerprint, BeadDecoration.Pose pose)
        implements CustomPacketPayload {
    public static final Type<BeadDecorationPayload> TYPE = new Type<>(Soldarel.id("bead_decoration_v2"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BeadDecorationPayload> CODEC = new StreamCodec<>() {
        @Override
        public BeadDecorationPayload decode(RegistryFriendlyByteBuf b) {
            // Constructor arguments are evaluated left to right, so the reads follow the encode
            // order: scale, position, rotation, the varint anchor, then the start point.
            return new BeadDecorationPayload(b.readVarInt(), b.readInt(), new BeadDecoration.Pose(b.readFloat(),
                    b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat(),
                    b.readVarInt(), b.readFloat(), b.readFloat(), b.readFloat()));
        }

        @Override
        public void encode(RegistryFriendlyByteBuf b, BeadDecorationPayload p) {
            b.writeVarInt(p.menu);
            b.writeInt(p.fingerprint);
            BeadDecoration.Pose q = p.pose;
            b.writeFloat(q.scale());
            b.writeFloat(q.x());
            b.writeFloat(q.y());
            b.writeFloat(q.z());
            b.writeFloat(q.rx());
            b.writeFloat(q.ry());
            b.writeFloat(q.rz());
            b.writeVarInt(q.anchor());
            b.writeFloat(q.startX());
            b.writeFloat(q.startY());
            b.writeFloat(q.startZ());
        }
    };

    @Override
    public Type<BeadDecorationPayload> type() {
        return TYPE;
    }

    public static void register(PayloadRegistrar r) {
        r.playToServer(TYPE, CODEC, (payload, context) -> context.enqueueWork(() -> {
            AbstractContainerMenu current = context.player().containerMenu;
            // A packet is dropped silently if its containerId no longer matches the open menu, or
            // if the player can no longer use that menu. The cast assumes the smithing menu also
            // implements BeadDecoration.Editor.
            if (current instanceof SmithingMenu menu && menu.containerId == payload.menu && menu.stillValid(context
                    .player()))
                ((BeadDecoration.Editor) menu).soldarel$edit(payload.pose, payload.fingerprint);
        }));
    }
}

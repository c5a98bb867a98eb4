/*
 * A client-to-server request that changes the rocket pencil in one hand. The static helpers
 * attach, detach and disassemble build and send it. handle runs on the server, checks the request
 * and calls RocketPencil.disassemble or RocketPencil.edit. The slot field also selects the mode:
 * negative sentinel values mean detach or disassemble, and any other value is an inventory index
 * that supplies material.
 */
package com.soldarel.network;

import com.soldarel.Soldarel;
import com.soldarel.content.pencil.RocketPencil;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client request to edit the rocket pencil in a hand: attach a material from an inventory
 * slot, detach, or disassemble. The revision lets the server reject stale requests, and the
 * expected material must still match what is in the slot.
 */
public record PencilEditPayload(InteractionHand hand, int revision, int slot, BlockPos pos,
        ItemStack expectedMaterial) implements CustomPacketPayload {
    /** {@link #slot} sentinels outside the inventory indices. */
    private static final int DETACH = -1;
    /**
     * Both sentinels fit in the single signed byte that the codec uses for slot.
     */
    private static final int DISASSEMBLE = -2;
    public static final Type<PencilEditPayload> TYPE =
            new Type<>(Soldarel.id("edit_rocket_pencil"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PencilEditPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public PencilEditPayload decode(RegistryFriendlyByteBuf buffer) {
                    // Hand travels as a boolean, where true means OFF_HAND, and the constructor
                    // arguments are read in the same order encode writes them.
                    InteractionHand hand = buffer.readBoolean()
                            ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
                    // readByte is signed, so DETACH (-1) and DISASSEMBLE (-2) survive the trip, as
                    // do slot indices 0 through 127, including 40.
                    return new PencilEditPayload(hand, buffer.readVarInt(), buffer.readByte(),
                            buffer.readBlockPos(), ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer));
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, PencilEditPayload edit) {
                    buffer.writeBoolean(edit.hand == InteractionHand.OFF_HAND);
                    buffer.writeVarInt(edit.revision);
                    buffer.writeByte(edit.slot);
                    buffer.writeBlockPos(edit.pos);
                    // The optional codec accepts an empty stack, which detach and disassemble
                    // always send.
                    ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, edit.expectedMaterial);
                }
            };

    @Override
    public Type<PencilEditPayload> type() {
        return TYPE;
    }

    /**
     * slot names the inventory index that holds the material, and expectedMaterial is the stack
     * the client sees there. The server drops the request if the two no longer match.
     */
    public static void attach(InteractionHand hand, int revision, int slot, BlockPos pos,
            ItemStack expectedMaterial) {
        PacketDistributor.sendToServer(
                new PencilEditPayload(hand, revision, slot, pos, expectedMaterial));
    }

    /**
     * The position is carried through to RocketPencil.edit, and the material is left empty because
     * handle only accepts a detach with no material.
     */
    public static void detach(InteractionHand hand, int revision, BlockPos pos) {
        PacketDistributor.sendToServer(
                new PencilEditPayload(hand, revision, DETACH, pos, ItemStack.EMPTY));
    }

    /**
     * Disassemble needs no position, so BlockPos.ZERO only fills the field for encoding.
     */
    public static void disassemble(InteractionHand hand, int revision) {
        PacketDistributor.sendToServer(new PencilEditPayload(hand, revision, DISASSEMBLE,
                BlockPos.ZERO, ItemStack.EMPTY));
    }

    public static void handle(PencilEditPayload edit, IPayloadContext context) {
        // enqueueWork moves the body onto the main server thread before the inventory is read or
        // the pencil is changed. Every rejected request simply returns, with nothing sent back.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            if (edit.slot == DISASSEMBLE) {
                // Disassemble carries no material.
                if (edit.expectedMaterial.isEmpty()) {
                    RocketPencil.disassemble(player, edit.hand, edit.revision);
                }
                return;
            }
            if (edit.slot == DETACH) {
                // Detach carries no material.
                if (edit.expectedMaterial.isEmpty()) {
                    // Detach goes through the same edit entry point as attach, told apart by the
                    // DETACH slot and -1 in place of a colour.
                    RocketPencil.edit(player, edit.hand, edit.revision, DETACH, -1, edit.pos);
                }
                return;
            }
            // Only main inventory slots and the offhand slot may supply material.
            if ((edit.slot < 0 || edit.slot >= 36) && edit.slot != 40) return;
            // An attach with an empty expected stack is rejected, even when the slot holds
            // something.
            if (edit.expectedMaterial.isEmpty()) return;
            ItemStack source = player.getInventory().getItem(edit.slot);
            // A negative colour from colorOf marks a stack that cannot serve as material.
            int color = RocketPencil.colorOf(source);
            // The slot must still hold a valid material identical to what the client expected.
            if (color < 0 || !ItemStack.isSameItemSameComponents(edit.expectedMaterial, source)) return;
            RocketPencil.edit(player, edit.hand, edit.revision, edit.slot, color, edit.pos);
        });
    }
}

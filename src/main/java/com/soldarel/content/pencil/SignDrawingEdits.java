/*
 * Links the vanilla sign editor to pencil drawing. A right-click with a usable pencil runs the
 * sign's own no-item interaction, and when the sign editor opens for that player, opened records
 * an Edit holding a fresh token, the side, the pencil hand and the original drawing. It then sends
 * that data to the client. finish later matches the token and re-checks the player, the sign and
 * the pencil, then wears the tip and stores the new drawing. The pending Edit lives on the sign
 * through SignDrawing.Storage.
 */
package com.soldarel.content.pencil;

import com.soldarel.network.SignDrawingPayloads;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "soldarel")
public final class SignDrawingEdits {
    private SignDrawingEdits() {
    }

    public record Edit(UUID token, boolean front, InteractionHand hand, SignDrawing original) {
    }

    /**
     * The main hand is preferred; the off hand is used only when the main hand cannot write.
     */
    public static @Nullable InteractionHand writingHand(Player player) {
        if (RocketPencil.canWrite(player.getMainHandItem())) return InteractionHand.MAIN_HAND;
        if (RocketPencil.canWrite(player.getOffhandItem())) return InteractionHand.OFF_HAND;
        return null;
    }

    /**
     * Cancelling the event with success after calling the block's useWithoutItem means the
     * pencil's own item use never runs on a sign.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void useSign(PlayerInteractEvent.RightClickBlock event) {
        Level level = event.getLevel();
        BlockState state = level.getBlockState(event.getPos());
        if (!(state.getBlock() instanceof SignBlock) || event.getUseBlock().isFalse()
                || event.getUseItem().isFalse()) {
            return;
        }
        Player player = event.getEntity();
        if (player.isSpectator()
                || !player.isAlive()
                || !RocketPencil.canWrite(event.getItemStack())) {
            return;
        }
        if (!level.isClientSide) {
            state.useWithoutItem(level, player, event.getHitVec());
        }
        event.setCancellationResult(InteractionResult.sidedSuccess(level.isClientSide));
        event.setCanceled(true);
    }

    public static void opened(ServerPlayer player, SignBlockEntity sign, boolean front) {
        InteractionHand hand = writingHand(player);
        // Only the player the sign currently allows to edit may start a drawing, and waxed signs
        // are skipped.
        if (hand == null || !player.getUUID().equals(sign.getPlayerWhoMayEdit()) || sign.isWaxed()) {
            return;
        }
        Edit edit = new Edit(UUID.randomUUID(), front, hand, SignDrawing.get(sign, front));
        ((SignDrawing.Storage) sign).soldarel$setEdit(edit);
        PacketDistributor.sendToPlayer(player, new SignDrawingPayloads.Open(sign.getBlockPos(), front, edit.token(),
                edit.original()));
    }

    public static boolean finish(
            ServerPlayer player,
            BlockPos pos,
            UUID token,
            @Nullable SignDrawing drawing,
            boolean textFollows) {
        ServerLevel level = player.serverLevel();
        if (!level.hasChunkAt(pos)
                || !(level.getBlockEntity(pos) instanceof SignBlockEntity sign)) {
            return false;
        }
        SignDrawing.Storage storage = (SignDrawing.Storage) sign;
        Edit edit = storage.soldarel$edit();
        if (edit == null
                || !edit.token().equals(token)
                || !player.getUUID().equals(sign.getPlayerWhoMayEdit())) {
            return false;
        }

        // The pending edit is cleared before the drawing is validated.
        storage.soldarel$setEdit(null);
        // When text will follow, the sign stays locked to this editor for the text submission.
        if (!textFollows) {
            sign.setAllowedPlayerEditor(null);
        }
        if (drawing == null) {
            return false;
        }

        // A drawing identical to the original costs nothing. The final check rejects the save if
        // the sign's stored side no longer matches what the client was sent.
        if (drawing.equals(edit.original())
                || !player.isAlive()
                || player.isSpectator()
                || !player.mayBuild()
                || !level.mayInteract(player, pos)
                || sign.playerIsTooFarAwayToEdit(player.getUUID())
                || sign.isWaxed()
                || !RocketPencil.canWrite(player.getItemInHand(edit.hand()))
                || !SignDrawing.get(sign, edit.front()).equals(edit.original())) {
            return false;
        }
        // The pencil is worn only after every other check passes, and a failed wear stores
        // nothing.
        if (!RocketPencil.wearTip(player, edit.hand())) {
            return false;
        }

        storage.soldarel$setDrawing(edit.front(), drawing);
        sign.setChanged();
        // Flag 2 sends the update to clients so they see the new drawing.
        level.sendBlockUpdated(pos, sign.getBlockState(), sign.getBlockState(), 2);
        return true;
    }
}

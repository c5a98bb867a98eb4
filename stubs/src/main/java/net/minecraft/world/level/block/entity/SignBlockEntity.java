// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.level.block.entity;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

public class SignBlockEntity extends BlockEntity {
    @Nullable
    private UUID playerWhoMayEdit;
    private boolean isWaxed;

    public SignBlockEntity(BlockPos pos, BlockState blockState) {
        this(BlockEntityType.SIGN, pos, blockState);
    }

    public SignBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState) {
        super(type, pos, blockState);
    }

    public int getTextLineHeight() {
        return 10;
    }

    public int getMaxTextLineWidth() {
        return 90;
    }

    public boolean setWaxed(boolean waxed) {
        boolean changed = isWaxed != waxed;
        // Minecraft also marks the sign changed and sends a block update when the flag changes,
        // while this stub only flips the flag.
        this.isWaxed = waxed;
        return changed;
    }

    public boolean isWaxed() {
        return isWaxed;
    }

    public void setAllowedPlayerEditor(@Nullable UUID playerWhoMayEdit) {
        this.playerWhoMayEdit = playerWhoMayEdit;
    }

    @Nullable
    public UUID getPlayerWhoMayEdit() {
        return playerWhoMayEdit;
    }

    public boolean playerIsTooFarAwayToEdit(UUID player) {
        Player editor = level == null ? null : level.getPlayerByUUID(player);
        return editor == null || !editor.canInteractWithBlock(worldPosition, 4.0);
    }
}

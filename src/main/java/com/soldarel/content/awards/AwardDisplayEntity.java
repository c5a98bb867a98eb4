package com.soldarel.content.awards;

import com.soldarel.network.AwardPayloads;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

/**
 * A placed certificate: an item frame that shows one certificate.
 * <p>
 * Right-click opens the certificate view instead of rotating the item. Everything else a frame does
 * ({@link #survives()}, break/place sounds) is inherited.
 */
public final class AwardDisplayEntity extends ItemFrame {

    public AwardDisplayEntity(EntityType<? extends AwardDisplayEntity> type, Level level) {
        super(type, level);
    }

    public AwardDisplayEntity(Level level, BlockPos pos, Direction facing) {
        super(AwardContent.DISPLAY.get(), level, pos, facing);
    }

    /**
     * The frame's own click behaviour is never run, so the certificate is never rotated or
     * swapped. The client opens the view, and the server just acknowledges the click.
     */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // Same view as AwardItem#use, showing the framed certificate.
        if (level().isClientSide) AwardPayloads.viewReceiver.accept(getItem().copy());
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Any hit breaks the frame at once and drops the certificate.
        if (isInvulnerableTo(source)) return false;
        // Only the server breaks the frame. The isRemoved check keeps a second hit before removal
        // from dropping the certificate twice.
        if (!level().isClientSide && !isRemoved()) {
            kill();
            dropItem(source.getEntity());
        }
        return true;
    }

    @Override
    public void dropItem(Entity breaker) {
        ItemStack contents = getItem().copy();
        // The frame is emptied before anything spawns, so a repeated call finds nothing to drop.
        setItem(ItemStack.EMPTY, false);
        playSound(getBreakSound(), 1.0F, 1.0F);
        // Only the certificate can drop; the frame leaves no item of its own. Nothing drops when
        // doEntityDrops is off, or when the breaker is a player with infinite materials.
        if (level().getGameRules().getBoolean(GameRules.RULE_DOENTITYDROPS)
                && (!(breaker instanceof Player p) || !p.hasInfiniteMaterials()) && !contents.isEmpty()) {
            spawnAtLocation(contents);
        }
    }

    /**
     * Pick-block gives a copy of the framed certificate with all its data.
     */
    @Override
    public ItemStack getPickResult() {
        return getItem().copy();
    }
}

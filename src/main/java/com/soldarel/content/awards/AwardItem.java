package com.soldarel.content.awards;

import com.soldarel.network.AwardPayloads;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * The certificate item: offered to a living entity, hung on a wall as a display, or viewed in hand.
 * <p>
 * Offering, hanging and the tooltip require an advancement id on the stack ({@link AwardData#id})
 * and let the interaction fall through otherwise.
 */
public final class AwardItem extends Item {

    public AwardItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        // Offering needs an advancement id on the stack. Only the server starts the ceremony, and
        // both sides report success.
        if (player.isSpectator() || AwardData.id(stack) == null) return InteractionResult.PASS;
        if (player instanceof ServerPlayer server) AwardCeremonies.offer(server, target, hand);
        return InteractionResult.sidedSuccess(player.level().isClientSide);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player instanceof ServerPlayer server) {
            // Server: call off any pending ceremony.
            AwardCeremonies.cancel(server);
        } else if (!AwardPayloads.clientBusy.getAsBoolean()) {
            // Client: open the certificate view.
            AwardPayloads.viewReceiver.accept(stack.copy());
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        // Only horizontal faces are accepted, so certificates hang on walls only. Floor and
        // ceiling clicks fall through.
        if (player == null || player.isSpectator()
                || !context.getClickedFace().getAxis().isHorizontal()
                || AwardData.id(context.getItemInHand()) == null) {
            return InteractionResult.PASS;
        }
        // A pending ceremony is cancelled instead of placing the certificate.
        if (player instanceof ServerPlayer server && AwardCeremonies.cancel(server)) {
            return InteractionResult.SUCCESS;
        }

        // Placement follows item frames: mayUseItemAt checks the edited position and the clicked
        // face, and the entity must survive where it is placed.
        BlockPos edit = context.getClickedPos().relative(context.getClickedFace());
        // FAIL rather than PASS, so a refused placement does not fall through to other uses.
        if (!player.mayUseItemAt(edit, context.getClickedFace(), context.getItemInHand())) {
            return InteractionResult.FAIL;
        }
        AwardDisplayEntity display = new AwardDisplayEntity(context.getLevel(), edit, context.getClickedFace());
        // Only a single certificate goes into the frame.
        display.setItem(context.getItemInHand().copyWithCount(1), false);
        if (!display.survives()) return InteractionResult.FAIL;

        // The client builds the entity only for the checks above. Only the server adds it, plays
        // the sound and takes one certificate, unless the player has infinite materials.
        if (!context.getLevel().isClientSide) {
            if (!context.getLevel().addFreshEntity(display)) return InteractionResult.FAIL;
            display.playPlacementSound();
            if (!player.hasInfiniteMaterials()) context.getItemInHand().shrink(1);
        }
        return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltips, TooltipFlag flag) {
        // Without registries the title cannot be deserialized, so the tooltip is left alone.
        if (context.registries() == null || AwardData.id(stack) == null) return;
        // copy() gives a fresh component to style, so the parsed title is not restyled in place.
        tooltips.add(AwardData.title(stack, context.registries()).copy().withStyle(ChatFormatting.GOLD));
    }
}

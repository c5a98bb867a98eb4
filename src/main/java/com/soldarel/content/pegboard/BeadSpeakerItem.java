package com.soldarel.content.pegboard;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** The bead speaker: opens its edit screen, which maps up to five artworks to chat tokens on this very stack. */
public class BeadSpeakerItem extends Item {
    public BeadSpeakerItem(final Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(final Level level, final Player player, final InteractionHand hand) {
        final ItemStack stack = player.getItemInHand(hand);
        if (!level.isClientSide()) {
            // The menu finds the speaker again by its inventory slot.
            final int slot = hand == InteractionHand.MAIN_HAND ? player.getInventory().selected : Inventory.SLOT_OFFHAND;
            // The slot is written to the buffer so the client-side menu looks up the same stack.
            player.openMenu(new SimpleMenuProvider((id, inventory, opener) -> new BeadSpeakerMenu(id, inventory, slot),
                    stack.getHoverName()), buffer -> buffer.writeVarInt(slot));
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }
}

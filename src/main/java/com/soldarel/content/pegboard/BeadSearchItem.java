/*
 * Opens the bead search menu from the server side only, naming the hand that holds the tool. The
 * server-side BeadSearchMenu gets the hand directly. The client gets it through the extra buffer,
 * so both sides track the same hand's stack.
 */
package com.soldarel.content.pegboard;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** The bead search tool: opens the bag query screen, which stays open while the tool is held in this hand. */
public class BeadSearchItem extends Item {
    public BeadSearchItem(final Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(final Level level, final Player player, final InteractionHand hand) {
        final ItemStack stack = player.getItemInHand(hand);
        if (!level.isClientSide()) {
            // The hand goes into the buffer with writeEnum, so the client-side menu constructor
            // must read it back with readEnum of the same enum, or the two menus disagree on which
            // stack they watch.
            player.openMenu(new SimpleMenuProvider((id, inventory, opener) -> new BeadSearchMenu(id, inventory, hand),
                    stack.getHoverName()), buffer -> buffer.writeEnum(hand));
        }
        // sidedSuccess gives SUCCESS on the client, so the arm swings, and CONSUME on the server,
        // so no other use handling runs for this click.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }
}

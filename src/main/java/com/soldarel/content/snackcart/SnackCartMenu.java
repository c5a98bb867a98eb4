/*
 * Ring table menu cut down to the snack cart's two food or drink rows. The buffer constructor
 * builds a 39-slot placeholder container and six data values from the block position. The table
 * constructor exposes six flags read live from the table: rows, foreign rings, default trades,
 * public access, manager and game active. Menu button 0 is refused, matching the block entity's
 * action check.
 */
package com.soldarel.content.snackcart;

import com.soldarel.content.ringtoss.RingTableMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public final class SnackCartMenu extends RingTableMenu {
    public SnackCartMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        this(id, inventory, new SimpleContainer(39), new SimpleContainerData(6), buffer.readBlockPos());
    }

    public SnackCartMenu(int id, Inventory inventory, SnackCartBlockEntity table) {
        // Values are computed on each read, so a sync always reflects the table's current state.
        this(id, inventory, table, new ContainerData() {
            @Override
            public int get(int index) {
                return switch (index) {
                    case 0 -> table.rows();
                    case 1 -> table.allowForeignRings() ? 1 : 0;
                    case 2 -> table.allowDefaultTrades() ? 1 : 0;
                    case 3 -> table.publicAccess() ? 1 : 0;
                    // This flag is per viewer: it answers for the player who opened this menu.
                    case 4 -> table.isManager(inventory.player) ? 1 : 0;
                    case 5 -> table.isGameActive() ? 1 : 0;
                    default -> 0;
                };
            }

            @Override
            public void set(int index, int value) {
            }

            @Override
            public int getCount() {
                return 6;
            }
        }, table.getBlockPos());
    }

    private SnackCartMenu(int id, Inventory inventory, Container container, ContainerData data, BlockPos pos) {
        super(SnackCartContent.MENU.get(), id, inventory, container, data, pos);
    }

    @Override
    public int rows() {
        return SnackCartContent.OFFER_ROWS;
    }

    @Override
    protected boolean allowedTemplate(ItemStack stack) {
        return SnackCartContent.isFoodOrDrink(stack);
    }

    @Override
    protected Block menuBlock() {
        return SnackCartContent.TABLE.get();
    }

    @Override
    public boolean clickMenuButton(Player player, int button) {
        // Button 0 is rejected before the ring table menu sees it.
        return button != 0 && super.clickMenuButton(player, button);
    }
}

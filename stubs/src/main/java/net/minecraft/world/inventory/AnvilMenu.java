// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

/** An anvil: 0 and 1 the inputs, 2 the result, then the player's slots. Repairing is game machinery: no result appears. */
public class AnvilMenu extends AbstractContainerMenu {
    private final Container inputSlots = new SimpleContainer(2);
    private final ResultContainer resultSlots = new ResultContainer();
    private final ContainerLevelAccess access;

    public AnvilMenu(int containerId, Inventory playerInventory) {
        this(containerId, playerInventory, ContainerLevelAccess.NULL);
    }

    public AnvilMenu(int containerId, Inventory playerInventory, ContainerLevelAccess access) {
        super(MenuType.ANVIL, containerId);
        this.access = access;
        addSlot(new Slot(inputSlots, 0, 27, 47));
        addSlot(new Slot(inputSlots, 1, 76, 47));
        // Taking the result has no level cost here. In the game it costs experience, uses up the
        // inputs and may damage the anvil.
        addSlot(new Slot(resultSlots, 2, 134, 47) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }
        });
        addPlayerSlots(playerInventory, 8, 84);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        access.execute((level, pos) -> clearContainer(player, inputSlots));
    }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(access, player, Blocks.ANVIL) || stillValid(access, player, Blocks.CHIPPED_ANVIL)
                || stillValid(access, player, Blocks.DAMAGED_ANVIL);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return index < 3 ? moveSlotTo(player, index, 3, slots.size(), index == 2) : moveSlotTo(player, index, 0, 2, false);
    }
}

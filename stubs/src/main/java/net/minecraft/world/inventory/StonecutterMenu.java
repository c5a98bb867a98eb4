// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

/** A stonecutter: 0 the input, 1 the result, then the player's slots. No stonecutting recipes exist here. */
public class StonecutterMenu extends AbstractContainerMenu {
    /**
     * The game's input container calls slotsChanged when it changes so the recipe list is
     * refreshed, but this one does not.
     */
    private final Container container = new SimpleContainer(1);
    private final ResultContainer resultContainer = new ResultContainer();
    private final ContainerLevelAccess access;

    public StonecutterMenu(int containerId, Inventory playerInventory) {
        this(containerId, playerInventory, ContainerLevelAccess.NULL);
    }

    public StonecutterMenu(int containerId, Inventory playerInventory, ContainerLevelAccess access) {
        super(MenuType.STONECUTTER, containerId);
        this.access = access;
        addSlot(new Slot(container, 0, 20, 33));
        // Unlike the game's result slot, taking from this one uses no input and plays no sound.
        addSlot(new Slot(resultContainer, 1, 143, 33) {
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
        resultContainer.removeItemNoUpdate(1);
        access.execute((level, pos) -> clearContainer(player, container));
    }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(access, player, Blocks.STONECUTTER);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return index < 2 ? moveSlotTo(player, index, 2, slots.size(), index == 1) : moveSlotTo(player, index, 0, 1, false);
    }
}

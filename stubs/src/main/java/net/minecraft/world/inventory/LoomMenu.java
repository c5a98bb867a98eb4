// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

/** A loom: 0 the banner, 1 the dye, 2 the pattern, 3 the result, then the player's slots. Patterns are not drawn here. */
public class LoomMenu extends AbstractContainerMenu {
    private final Container inputContainer = new SimpleContainer(3);
    private final Container outputContainer = new SimpleContainer(1);
    private final ContainerLevelAccess access;

    public LoomMenu(int containerId, Inventory playerInventory) {
        this(containerId, playerInventory, ContainerLevelAccess.NULL);
    }

    public LoomMenu(int containerId, Inventory playerInventory, ContainerLevelAccess access) {
        super(MenuType.LOOM, containerId);
        this.access = access;
        // Plain slots take any item here, and taking the result uses up nothing. The game's loom
        // limits these slots to banners, dyes and banner patterns.
        addSlot(new Slot(inputContainer, 0, 13, 26));
        addSlot(new Slot(inputContainer, 1, 33, 26));
        addSlot(new Slot(inputContainer, 2, 23, 45));
        addSlot(new Slot(outputContainer, 0, 143, 58) {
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
        access.execute((level, pos) -> clearContainer(player, inputContainer));
    }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(access, player, Blocks.LOOM);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return index < 4 ? moveSlotTo(player, index, 4, slots.size(), index == 3) : moveSlotTo(player, index, 0, 3, false);
    }
}

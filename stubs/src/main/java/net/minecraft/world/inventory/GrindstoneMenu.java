// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.GrindstoneEvent;

/**
 * A grindstone: 0 and 1 the inputs, 2 the result, then the player's slots. Disenchanting is game machinery; the
 * result is what NeoForge's GrindstoneEvent.OnPlaceItem listeners set.
 */
public class GrindstoneMenu extends AbstractContainerMenu {
    private final Container repairSlots = new SimpleContainer(2) {
        @Override
        public void setChanged() {
            super.setChanged();
            slotsChanged(this);
        }
    };
    private final Container resultSlots = new ResultContainer();
    private final ContainerLevelAccess access;

    public GrindstoneMenu(int containerId, Inventory playerInventory) {
        this(containerId, playerInventory, ContainerLevelAccess.NULL);
    }

    public GrindstoneMenu(int containerId, Inventory playerInventory, ContainerLevelAccess access) {
        super(MenuType.GRINDSTONE, containerId);
        this.access = access;
        addSlot(new Slot(repairSlots, 0, 49, 19));
        addSlot(new Slot(repairSlots, 1, 49, 40));
        addSlot(new Slot(resultSlots, 2, 129, 34) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }

            @Override
            public void onTake(Player player, ItemStack stack) {
                repairSlots.setItem(0, ItemStack.EMPTY);
                repairSlots.setItem(1, ItemStack.EMPTY);
            }
        });
        addPlayerSlots(playerInventory, 8, 84);
    }

    @Override
    public void slotsChanged(Container container) {
        super.slotsChanged(container);
        if (container == repairSlots) {
            createResult();
        }
    }

    private void createResult() {
        // The experience passed to listeners is always zero here, while the game works out the
        // disenchanted item and its experience itself.
        GrindstoneEvent.OnPlaceItem event = new GrindstoneEvent.OnPlaceItem(repairSlots.getItem(0), repairSlots.getItem(1), 0);
        NeoForge.EVENT_BUS.post(event);
        resultSlots.setItem(0, event.isCanceled() ? ItemStack.EMPTY : event.getOutput());
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        access.execute((level, pos) -> clearContainer(player, repairSlots));
    }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(access, player, Blocks.GRINDSTONE);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return index < 3 ? moveSlotTo(player, index, 3, slots.size(), index == 2) : moveSlotTo(player, index, 0, 2, false);
    }
}

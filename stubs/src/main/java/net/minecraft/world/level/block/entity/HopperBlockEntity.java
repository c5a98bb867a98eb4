// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class HopperBlockEntity extends BaseContainerBlockEntity {
    private NonNullList<ItemStack> items = NonNullList.withSize(5, ItemStack.EMPTY);

    public HopperBlockEntity(BlockPos pos, BlockState blockState) {
        super(BlockEntityType.HOPPER, pos, blockState);
    }

    /** Puts as much of stack as fits into destination (through side, for worldly containers); returns the rest. */
    public static ItemStack addItem(@Nullable Container source, Container destination, ItemStack stack, @Nullable Direction side) {
        // Tries every slot in order, while Minecraft uses only the getSlotsForFace slots for a
        // worldly container with a side and also sets a receiving hopper's cooldown.
        for (int slot = 0; slot < destination.getContainerSize() && !stack.isEmpty(); slot++) {
            if (!destination.canPlaceItem(slot, stack)
                    || destination instanceof WorldlyContainer worldly && side != null && !worldly.canPlaceItemThroughFace(slot, stack, side)) {
                continue;
            }
            ItemStack present = destination.getItem(slot);
            if (present.isEmpty()) {
                // Caps the move at the stack limit, while Minecraft puts the whole stack into an
                // empty slot.
                int moved = Math.min(stack.getCount(), destination.getMaxStackSize(stack));
                destination.setItem(slot, stack.split(moved));
            } else if (ItemStack.isSameItemSameComponents(present, stack)) {
                int moved = Math.min(stack.getCount(), destination.getMaxStackSize(present) - present.getCount());
                if (moved > 0) {
                    present.grow(moved);
                    stack.shrink(moved);
                    destination.setChanged();
                }
            }
        }
        return stack;
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        items = NonNullList.withSize(getContainerSize(), ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items, registries);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ContainerHelper.saveAllItems(tag, items, registries);
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("container.hopper");
    }

    @Override
    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    @Override
    protected void setItems(NonNullList<ItemStack> items) {
        this.items = items;
    }

    @Nullable
    @Override
    protected AbstractContainerMenu createMenu(int containerId, Inventory inventory) {
        // Gives no menu, unlike Minecraft's hopper menu.
        return null;
    }
}

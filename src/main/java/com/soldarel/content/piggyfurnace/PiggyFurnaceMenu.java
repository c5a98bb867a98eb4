/*
 * A furnace-style menu over a three-slot container and six synced data values. On the server, the
 * real PiggyFurnaceBlockEntity and its ContainerData back it. On the client, an empty
 * SimpleContainer and SimpleContainerData are filled by menu sync. Slots 0, 1 and 2 are input,
 * fuel and result, 3–29 are the main inventory and 30–38 the hotbar. fuel and progress turn the
 * first four data values into 0..1 ratios for the screen, and quickMoveStack sorts shift-clicks
 * between furnace and inventory.
 */
package com.soldarel.content.piggyfurnace;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.FurnaceResultSlot;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;

/** Furnace menu of a piggy furnace, placed or carried by a furnace pig; the little one's output slot sits further left. */
public final class PiggyFurnaceMenu extends AbstractContainerMenu {
    public static final int DATA_SIZE = 6;
    private final Container container;
    private final ContainerData data;
    private final boolean small;

    /** Client constructor: reads the furnace position and whether it is a little one. */
    public PiggyFurnaceMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        // The buffer must hold a block position followed by a boolean. readSmall reads the
        // position only to skip past it, then returns the boolean.
        this(id, inventory, new SimpleContainer(3), new SimpleContainerData(DATA_SIZE), readSmall(buffer));
    }

    /** Server constructor. */
    public PiggyFurnaceMenu(int id, Inventory inventory, PiggyFurnaceBlockEntity furnace, ContainerData data) {
        this(id, inventory, furnace, data, furnace.small());
    }

    private PiggyFurnaceMenu(int id, Inventory inventory, Container container, ContainerData data, boolean small) {
        super(PiggyFurnaceContent.MENU.get(), id);
        // Both checks throw if the container has fewer than 3 slots or the data fewer than 6
        // values, so slot indices 0–2 and data indices 0–5 are always safe to use below.
        checkContainerSize(container, 3);
        checkContainerDataCount(data, DATA_SIZE);
        this.container = container;
        this.data = data;
        this.small = small;
        // Registering the data slots is what keeps the client's SimpleContainerData in step with
        // the server values that fuel and progress read.
        addDataSlots(data);
        addSlot(new Slot(container, 0, 56, 17));
        addSlot(new Slot(container, 1, 56, 53) {
            // The fuel slot accepts only stacks whose fuelTime is positive. Slot 0 takes anything.
            @Override public boolean mayPlace(ItemStack stack) { return PiggyFurnaceBlockEntity.fuelTime(stack) > 0; }
        });
        // The result slot sits at x 108 for the little furnace and 116 for the full one. The menu
        // flag must therefore match the client's, which is why it travels in the buffer.
        addSlot(new FurnaceResultSlot(inventory.player, container, 2, small ? 108 : 116, 35) {
            @Override
            protected void checkTakeAchievements(ItemStack stack) {
                super.checkTakeAchievements(stack);
                // Experience is handed out only on the server and only when the container is a
                // real block entity. On the client the container is a SimpleContainer, so nothing
                // happens there.
                if (inventory.player instanceof ServerPlayer player && container instanceof PiggyFurnaceBlockEntity furnace) {
                    furnace.awardExperience(player.serverLevel(), player.position(), player);
                }
            }
        });
        // Player inventory indices 9–35 land in menu slots 3–29. For example, row 1, column 2 is
        // inventory index 20, drawn at x 44, y 102.
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                addSlot(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
            }
        }
        // The hotbar, inventory indices 0–8, becomes menu slots 30–38.
        for (int col = 0; col < 9; ++col) {
            addSlot(new Slot(inventory, col, 8 + col * 18, 142));
        }
    }

    private static boolean readSmall(RegistryFriendlyByteBuf buffer) {
        buffer.readBlockPos();
        return buffer.readBoolean();
    }

    public boolean small() {
        return small;
    }

    /** Fuel left, 0..1. */
    public float fuel() {
        // Data 0 is the burn time left and data 1 the total for the current fuel, so 400 of 1600
        // gives 0.25. A total of zero or less yields 0 instead of dividing by zero.
        int total = data.get(1);
        return total <= 0 ? 0.0F : Math.clamp(data.get(0) / (float) total, 0.0F, 1.0F);
    }

    /** Cooking progress, 0..1. */
    public float progress() {
        // Data 2 is the cook time so far and data 3 the total, so 100 of 200 gives 0.5. Clamping
        // keeps the bar within 0..1 even if progress runs past the total.
        int total = data.get(3);
        return total <= 0 ? 0.0F : Math.clamp(data.get(2) / (float) total, 0.0F, 1.0F);
    }

    @Override
    public boolean stillValid(Player player) {
        return container.stillValid(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // An index outside the menu or an empty slot moves nothing.
        if (index < 0 || index >= slots.size() || !slots.get(index).hasItem()) {
            return ItemStack.EMPTY;
        }
        Slot slot = slots.get(index);
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        // Furnace slots go back to slots 3–38. They fill from the end, so the hotbar is tried
        // before the main inventory.
        if (index < 3) {
            if (!moveItemStackTo(stack, 3, 39, true)) {
                return ItemStack.EMPTY;
            }
        } else if (smeltable(player, stack)) {
            if (!moveItemStackTo(stack, 0, 1, false)) {
                return ItemStack.EMPTY;
            }
        } else if (PiggyFurnaceBlockEntity.fuelTime(stack) > 0) {
            if (!moveItemStackTo(stack, 1, 2, false)) {
                return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(stack, 0, 1, false)) {
            return ItemStack.EMPTY;
        }
        // If nothing moved, EMPTY is returned, which stops the caller from repeating the
        // shift-click.
        if (stack.getCount() == before.getCount()) {
            return ItemStack.EMPTY;
        }
        // Taking from the result slot this way reports the moved amount, so FurnaceResultSlot
        // counts it and checkTakeAchievements, and with it experience, runs as on a normal take.
        if (index == 2) {
            slot.onQuickCraft(stack, before);
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        slot.onTake(player, stack);
        // The caller gets the stack as it was before the move, not what is left in the slot.
        return before;
    }

    /**
     * An item counts as smeltable when the recipe manager finds any SMELTING recipe with this one
     * stack as input.
     */
    private static boolean smeltable(Player player, ItemStack stack) {
        return player.level().getRecipeManager()
                .getRecipeFor(RecipeType.SMELTING, new SingleRecipeInput(stack), player.level()).isPresent();
    }
}

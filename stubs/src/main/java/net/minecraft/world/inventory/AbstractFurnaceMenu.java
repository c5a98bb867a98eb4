// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeType;

/** A furnace's menu: 0 the ingredient, 1 the fuel, 2 the result, then the player's slots; data holds the fire and progress. */
public abstract class AbstractFurnaceMenu extends AbstractContainerMenu {
    private final Container container;
    private final ContainerData data;
    protected final RecipeType<? extends AbstractCookingRecipe> recipeType;

    protected AbstractFurnaceMenu(MenuType<?> menuType, RecipeType<? extends AbstractCookingRecipe> recipeType, int containerId,
            Inventory playerInventory, Container container, ContainerData data) {
        super(menuType, containerId);
        checkContainerSize(container, 3);
        checkContainerDataCount(data, 4);
        this.container = container;
        this.data = data;
        this.recipeType = recipeType;
        addSlot(new Slot(container, 0, 56, 17));
        // Any item fits the fuel slot here, while the game uses a fuel slot that takes only items
        // that burn or a bucket.
        addSlot(new Slot(container, 1, 56, 53));
        addSlot(new FurnaceResultSlot(playerInventory.player, container, 2, 116, 35));
        addPlayerSlots(playerInventory, 8, 84);
        addDataSlots(data);
    }

    @Override
    public boolean stillValid(Player player) {
        return container.stillValid(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Shift-clicking from the player's slots sends any item toward the ingredient and fuel
        // slots, while the game's menu first checks whether the item can be smelted or burned.
        return index < 3 ? moveSlotTo(player, index, 3, slots.size(), index == 2) : moveSlotTo(player, index, 0, 2, false);
    }

    public float getBurnProgress() {
        int progress = data.get(2);
        int total = data.get(3);
        return total != 0 && progress != 0 ? Math.min(1.0F, (float) progress / total) : 0.0F;
    }

    public float getLitProgress() {
        int duration = data.get(1) == 0 ? 200 : data.get(1);
        return Math.min(1.0F, (float) data.get(0) / duration);
    }

    public boolean isLit() {
        return data.get(0) > 0;
    }
}

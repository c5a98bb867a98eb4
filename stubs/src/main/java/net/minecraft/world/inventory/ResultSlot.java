// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;

/** A crafting result: taking it uses one of each grid item and leaves their remainders. */
public class ResultSlot extends Slot {
    private final CraftingContainer craftSlots;
    private final Player player;
    private int removeCount;

    public ResultSlot(Player player, CraftingContainer craftSlots, Container container, int slot, int x, int y) {
        super(container, slot, x, y);
        this.player = player;
        this.craftSlots = craftSlots;
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return false;
    }

    @Override
    public ItemStack remove(int amount) {
        if (hasItem()) {
            removeCount += Math.min(amount, getItem().getCount());
        }
        return super.remove(amount);
    }

    @Override
    protected void onQuickCraft(ItemStack stack, int amount) {
        removeCount += amount;
        checkTakeAchievements(stack);
    }

    @Override
    protected void checkTakeAchievements(ItemStack stack) {
        if (removeCount > 0) {
            stack.onCraftedBy(player.level(), player, removeCount);
        }
        removeCount = 0;
    }

    @Override
    public void onTake(Player player, ItemStack stack) {
        checkTakeAchievements(stack);
        CraftingInput input = craftSlots.asCraftInput();
        NonNullList<ItemStack> remaining = player.level().getRecipeManager()
                .getRecipeFor(RecipeType.CRAFTING, input, player.level())
                .map(recipe -> recipe.value().getRemainingItems(input))
                .orElseGet(() -> {
                    NonNullList<ItemStack> leftovers = NonNullList.withSize(craftSlots.getContainerSize(), ItemStack.EMPTY);
                    for (int i = 0; i < leftovers.size(); i++) {
                        leftovers.set(i, craftSlots.getItem(i).getCraftingRemainingItem());
                    }
                    return leftovers;
                });
        // Remainders pair with grid slots here by plain index, while the game places them through
        // the trimmed input's offset within the grid.
        for (int i = 0; i < craftSlots.getContainerSize() && i < remaining.size(); i++) {
            ItemStack held = craftSlots.getItem(i);
            ItemStack remainder = remaining.get(i);
            if (!held.isEmpty()) {
                craftSlots.removeItem(i, 1);
                held = craftSlots.getItem(i);
            }
            if (!remainder.isEmpty()) {
                if (held.isEmpty()) {
                    craftSlots.setItem(i, remainder);
                } else if (ItemStack.isSameItemSameComponents(held, remainder)) {
                    remainder.grow(held.getCount());
                    craftSlots.setItem(i, remainder);
                } else if (!player.getInventory().add(remainder)) {
                    player.drop(remainder, false);
                }
            }
        }
    }
}

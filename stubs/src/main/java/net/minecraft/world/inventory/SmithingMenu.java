// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.inventory;

import java.util.Optional;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SmithingRecipe;
import net.minecraft.world.item.crafting.SmithingRecipeInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

/** A smithing table: 0 template, 1 base, 2 addition, 3 the result, then the player's slots. */
public class SmithingMenu extends AbstractContainerMenu {
    protected final Container inputSlots = new SimpleContainer(3) {
        @Override
        public void setChanged() {
            super.setChanged();
            slotsChanged(this);
        }
    };
    protected final ResultContainer resultSlots = new ResultContainer();
    protected final ContainerLevelAccess access;
    protected final Player player;
    private final Level level;

    public SmithingMenu(int containerId, Inventory playerInventory) {
        this(containerId, playerInventory, ContainerLevelAccess.NULL);
    }

    public SmithingMenu(int containerId, Inventory playerInventory, ContainerLevelAccess access) {
        super(MenuType.SMITHING, containerId);
        this.access = access;
        this.player = playerInventory.player;
        this.level = player.level();
        addSlot(new Slot(inputSlots, 0, 8, 48));
        addSlot(new Slot(inputSlots, 1, 26, 48));
        addSlot(new Slot(inputSlots, 2, 44, 48));
        addSlot(new Slot(resultSlots, 3, 98, 48) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }

            @Override
            public boolean mayPickup(Player player) {
                return SmithingMenu.this.mayPickup(player, hasItem());
            }

            @Override
            public void onTake(Player player, ItemStack stack) {
                SmithingMenu.this.onTake(player, stack);
            }
        });
        addPlayerSlots(playerInventory, 8, 84);
    }

    private SmithingRecipeInput createRecipeInput() {
        return new SmithingRecipeInput(inputSlots.getItem(0), inputSlots.getItem(1), inputSlots.getItem(2));
    }

    /** Shows the result of the first smithing recipe the inputs match. */
    public void createResult() {
        SmithingRecipeInput input = createRecipeInput();
        // Unlike the game, an assembled result is shown here even when its item's feature is not
        // enabled.
        Optional<RecipeHolder<SmithingRecipe>> recipe = level.getRecipeManager().getRecipeFor(RecipeType.SMITHING, input, level);
        resultSlots.setRecipeUsed(recipe.orElse(null));
        resultSlots.setItem(0, recipe.map(holder -> holder.value().assemble(input, level.registryAccess())).orElse(ItemStack.EMPTY));
    }

    /**
     * The game ignores hasStack and instead checks that the selected recipe still matches the
     * current inputs.
     */
    protected boolean mayPickup(Player player, boolean hasStack) {
        return resultSlots.getRecipeUsed() != null && hasStack;
    }

    /** Uses one of each input. */
    protected void onTake(Player player, ItemStack stack) {
        // Unlike the game, taking the result here awards no used recipe and sends no level event
        // for the smithing sound.
        stack.onCraftedBy(player.level(), player, stack.getCount());
        for (int i = 0; i < 3; i++) {
            ItemStack input = inputSlots.getItem(i);
            if (!input.isEmpty()) {
                input.shrink(1);
                inputSlots.setItem(i, input);
            }
        }
    }

    @Override
    public void slotsChanged(Container container) {
        super.slotsChanged(container);
        if (container == inputSlots) {
            createResult();
        }
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        access.execute((level, pos) -> clearContainer(player, inputSlots));
    }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(access, player, Blocks.SMITHING_TABLE);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return index < 4 ? moveSlotTo(player, index, 4, slots.size(), index == 3) : moveSlotTo(player, index, 0, 3, false);
    }
}

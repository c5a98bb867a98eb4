/*
 * Builds the desk menu whose slot layout depends on three values: desk size, crafting table count
 * (clamped to 1..5) and crafting-only mode. The server constructor takes panel types from the
 * block entity; the client constructor reads the same values from the buffer in the same order and
 * uses a local 54-slot container, large enough for either desk size. Every grid is owned by this
 * menu, so a change in one calls slotsChanged, which recomputes that grid's result on the server.
 * Shift-click relies on the slot order (desk slots first, then the player's from playerStart). On
 * close, grid contents go back to the player and storage is closed.
 */
package com.soldarel.content;

import com.soldarel.Soldarel;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

/**
 * The school desk's own menu: one 3x3 crafting grid per crafting table lying on the desk (1 to 5), and in storage
 * mode the desk's 27 or 54 slots beside them. Slot positions follow SchoolDeskScreen's panels.
 * Slots: storage (storage mode only), then per grid its result and 9 inputs, then the player's 36.
 */
public class SchoolDeskMenu extends AbstractContainerMenu {
    private static final int MAX_CRAFTING_TABLES = 5;
    private static final int STORAGE_X = 146;
    private static final int STORAGE_Y = 100;
    /**
     * Indexed by crafting table number; both arrays hold five entries, which the clamp to
     * MAX_CRAFTING_TABLES keeps in range, and entry 0 also anchors the player inventory in
     * crafting-only mode.
     */
    private static final int[][] CRAFTING_ONLY_PANEL_POSITIONS = {{135, 44}, {0, 18}, {270, 18}, {0, 132}, {270, 132}};
    private static final int[][] STORAGE_MODE_PANEL_POSITIONS = {{8, 18}, {166, 8}, {316, 18}, {8, 132}, {316, 132}};

    private final Container storage;
    private final ContainerLevelAccess access;
    private final Player player;
    private final boolean doubleDesk;
    private final int craftingTableCount;
    private final boolean craftingOnly;
    /**
     * One type code per desk surface panel, read only through surfacePanelType.
     */
    private final int[] surfacePanelTypes;
    private final List<TransientCraftingContainer> craftGrids = new ArrayList<>();
    private final List<ResultContainer> craftResults = new ArrayList<>();
    private final int storageSlots;
    /**
     * Index of the first player-inventory slot; every slot below it belongs to the desk (storage,
     * results, grid inputs).
     */
    private final int playerStart;
    /**
     * Only consulted outside crafting-only mode, where isCraftingVisible returns true regardless.
     */
    private boolean craftingVisible = true;

    public SchoolDeskMenu(int containerId, Inventory inventory, Container storage, ContainerLevelAccess access, boolean doubleDesk,
            int craftingTableCount, boolean craftingOnly, SchoolDeskBlockEntity desk) {
        this(containerId, inventory, storage, access, doubleDesk, craftingTableCount, craftingOnly,
                desk.surfacePanels().stream().mapToInt(SchoolDeskBlockEntity.SurfacePanel::type).toArray());
    }

    /** Client side: reads what SchoolDeskBlockEntity.writeClientSideData wrote. */
    public SchoolDeskMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        // The read order must match the server's write order: double-desk flag, table count,
        // crafting-only flag, then the panel type list.
        this(containerId, inventory, new SimpleContainer(54), ContainerLevelAccess.NULL, buffer.readBoolean(), buffer.readVarInt(),
                buffer.readBoolean(), readPanelTypes(buffer));
    }

    private SchoolDeskMenu(int containerId, Inventory inventory, Container storage, ContainerLevelAccess access, boolean doubleDesk,
            int craftingTableCount, boolean craftingOnly, int[] surfacePanelTypes) {
        super(Soldarel.SCHOOL_DESK_MENU.get(), containerId);
        this.storage = storage;
        this.access = access;
        this.player = inventory.player;
        this.doubleDesk = doubleDesk;
        // A count of 0 becomes 1 and 7 becomes 5, so the panel position arrays are never indexed
        // past their five entries.
        this.craftingTableCount = Math.max(1, Math.min(MAX_CRAFTING_TABLES, craftingTableCount));
        this.craftingOnly = craftingOnly;
        this.surfacePanelTypes = surfacePanelTypes;

        // Storage mode gets 27 slots for a single desk and 54 for a double desk; crafting-only
        // mode has none.
        this.storageSlots = craftingOnly ? 0 : storageRows() * 9;
        if (this.storageSlots > 0) {
            // Fails at once if the given container is smaller than the slots about to be added.
            checkContainerSize(storage, this.storageSlots);
            storage.startOpen(this.player);
            for (int row = 0; row < storageRows(); row++) {
                for (int column = 0; column < 9; column++) {
                    addSlot(new Slot(storage, column + row * 9, STORAGE_X + column * 18, STORAGE_Y + row * 18) {
                        @Override
                        public boolean mayPlace(ItemStack stack) {
                            // Stacks for which isSchoolDeskStackStatic is true cannot be placed in
                            // storage; quickMoveStack applies the same test before moving into it.
                            return !SchoolDeskBlockEntity.isSchoolDeskStackStatic(stack);
                        }
                    });
                }
            }
        }

        for (int table = 0; table < this.craftingTableCount; table++) {
            addCraftingGrid(table);
        }

        // Taken after storage and all grids are added: a double desk with 2 tables gives 54 + 2 ×
        // 10 = 74.
        this.playerStart = this.slots.size();
        // Crafting-only puts the inventory under the first panel at (135 + 8, 44 + 84) = (143,
        // 128); storage mode puts it under the storage rows, for a single desk at y = 100 + 54 +
        // 14 = 168.
        int inventoryX = craftingOnly ? CRAFTING_ONLY_PANEL_POSITIONS[0][0] + 8 : STORAGE_X;
        int inventoryY = craftingOnly ? CRAFTING_ONLY_PANEL_POSITIONS[0][1] + 84 : STORAGE_Y + storageRows() * 18 + 14;
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Inventory indices 9..35 form the three main rows; the hotbar (0..8) is added
                // after them 58 pixels lower, so it occupies playerStart + 27 to the end.
                addSlot(new Slot(inventory, column + row * 9 + 9, inventoryX + column * 18, inventoryY + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(inventory, column, inventoryX + column * 18, inventoryY + 58));
        }
    }

    private static int[] readPanelTypes(RegistryFriendlyByteBuf buffer) {
        // A negative length read from the buffer becomes an empty array rather than a failed
        // allocation.
        int[] types = new int[Math.max(0, buffer.readVarInt())];
        for (int i = 0; i < types.length; i++) {
            types[i] = buffer.readVarInt();
        }
        return types;
    }

    private void addCraftingGrid(int table) {
        // Passing this menu as the grid's owner is what makes changes to the grid reach
        // slotsChanged.
        TransientCraftingContainer grid = new TransientCraftingContainer(this, 3, 3);
        ResultContainer result = new ResultContainer();
        this.craftGrids.add(grid);
        this.craftResults.add(result);
        int[] panel = this.craftingOnly ? CRAFTING_ONLY_PANEL_POSITIONS[table] : STORAGE_MODE_PANEL_POSITIONS[table];
        // The crafting-only panels draw their grid one pixel further in than the storage-mode ones.
        int offset = this.craftingOnly ? 1 : 0;
        // Each grid adds exactly 10 slots (result then 9 inputs); isActive follows the crafting
        // view, so hiding it hides these slots too.
        addSlot(new ResultSlot(this.player, grid, result, 0, panel[0] + 100 + offset, panel[1] + 35 + offset) {
            @Override
            public boolean isActive() {
                return isCraftingVisible();
            }
        });
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                addSlot(new Slot(grid, column + row * 3, panel[0] + 38 + offset + column * 18, panel[1] + 17 + offset + row * 18) {
                    @Override
                    public boolean isActive() {
                        return isCraftingVisible();
                    }
                });
            }
        }
    }

    public boolean isCraftingOnly() {
        return this.craftingOnly;
    }

    public int storageRows() {
        return this.doubleDesk ? 6 : 3;
    }

    public boolean isCraftingVisible() {
        return this.craftingOnly || this.craftingVisible;
    }

    /** Shows or hides the crafting grids beside the storage (client-side view toggle). */
    public void setCraftingVisible(boolean visible) {
        this.craftingVisible = visible;
    }

    public int craftingTableCount() {
        return this.craftingTableCount;
    }

    /**
     * What the side panel at this position shows: 0 nothing, 1 furnace, 2 brewing stand, 3 chest. The desk's
     * surface panels come after the extra crafting tables.
     */
    public int surfacePanelType(int panel) {
        // Indices outside the array give 0; with 3 tables, panel 2 reads entry 0 and panel 4 reads
        // entry 2.
        int index = panel - (this.craftingTableCount - 1);
        return index >= 0 && index < this.surfacePanelTypes.length ? this.surfacePanelTypes[index] : 0;
    }

    @Override
    public void slotsChanged(Container container) {
        // Only changes to one of this menu's grids are handled; any other container gives -1 and
        // is ignored.
        int grid = this.craftGrids.indexOf(container);
        if (grid >= 0) {
            // On the client the access is ContainerLevelAccess.NULL, whose execute does nothing,
            // so recipes are only looked up on the server.
            this.access.execute((level, pos) -> updateResult(level, grid));
        }
    }

    private void updateResult(Level level, int grid) {
        if (level.isClientSide()) {
            return;
        }
        CraftingInput input = this.craftGrids.get(grid).asCraftInput();
        Optional<RecipeHolder<CraftingRecipe>> recipe = level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, level);
        ResultContainer result = this.craftResults.get(grid);
        // With no matching recipe the recorded recipe is cleared and the result slot emptied.
        result.setRecipeUsed(recipe.orElse(null));
        result.setItem(0, recipe.map(found -> found.value().assemble(input, level.registryAccess())).orElse(ItemStack.EMPTY));
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = this.slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        // Anything from a desk slot (storage, result or grid) moves into the player inventory,
        // filled from the end so the hotbar is tried first.
        if (index < this.playerStart) {
            if (!moveItemStackTo(stack, this.playerStart, this.slots.size(), true)) {
                return ItemStack.EMPTY;
            }
            // Lets a result slot account for the amount crafted by the shift-click.
            slot.onQuickCraft(stack, original);
        } else if (this.storageSlots > 0 && !SchoolDeskBlockEntity.isSchoolDeskStackStatic(stack)) {
            // From the player side, when storage exists and the stack is allowed there, storage is
            // the only target; if it is full nothing moves and there is no fallback to the hotbar
            // swap.
            if (!moveItemStackTo(stack, 0, this.storageSlots, false)) {
                return ItemStack.EMPTY;
            }
        } else if (index < this.playerStart + 27) {
            if (!moveItemStackTo(stack, this.playerStart + 27, this.slots.size(), false)) {
                return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(stack, this.playerStart, this.playerStart + 27, false)) {
            return ItemStack.EMPTY;
        }

        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // Nothing moved: returning EMPTY ends the shift-click loop for this slot.
        if (stack.getCount() == original.getCount()) {
            return ItemStack.EMPTY;
        }
        // For a result slot this is where the craft is completed and the grid inputs are used up.
        slot.onTake(player, stack);
        return original;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Items left in the grids are returned to the player on the server only, since the
        // client's access does nothing.
        this.access.execute((level, pos) -> this.craftGrids.forEach(grid -> clearContainer(player, grid)));
        if (this.storageSlots > 0) {
            this.storage.stopOpen(player);
        }
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu stays open only while the block at the access position is still a school desk
        // and the player is within reach.
        return stillValid(this.access, player, Soldarel.SCHOOL_DESK.get());
    }
}

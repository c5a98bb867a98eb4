/*
 * Supplies menu subclasses that open vanilla workstation, furnace-type and brewing screens plus a
 * chest-style storage grid. In all of them but Storage, stillValid is forced to true, so distance
 * and the block at the access position never close the menu. Storage lays out 27 or 54 container
 * slots above the player inventory and opens and closes the backing container around the menu's
 * life. It keeps stacks flagged by SchoolDeskBlockEntity.isSchoolDeskStackStatic out of the grid,
 * both on placement and on shift-click. Enchantment lets the inherited logic compute offers first.
 * When its clamped book power is positive, it then recomputes costs and clues with that power
 * added to the bookshelf power and broadcasts them.
 */
package com.soldarel.content;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.IdMap;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.BlastFurnaceMenu;
import net.minecraft.world.inventory.BrewingStandMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.EnchantmentMenu;
import net.minecraft.world.inventory.FurnaceMenu;
import net.minecraft.world.inventory.GrindstoneMenu;
import net.minecraft.world.inventory.LoomMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.SmithingMenu;
import net.minecraft.world.inventory.SmokerMenu;
import net.minecraft.world.inventory.StonecutterMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EnchantingTableBlock;
import net.neoforged.neoforge.event.EventHooks;

public final class SchoolDeskVirtualMenus {
    private SchoolDeskVirtualMenus() {
    }

    public static class Crafting extends CraftingMenu {
        public Crafting(int id, Inventory inventory, ContainerLevelAccess access) {
            super(id, inventory, access);
        }

        /**
         * Returning true replaces the inherited check, so walking away or a change to the block at
         * the access position never closes the menu; the other workstation menus below use the
         * same override.
         */
        @Override
        public boolean stillValid(Player player) {
            return true;
        }
    }

    public static class Storage extends AbstractContainerMenu {
        private final Container storage;
        private final int rows;

        public Storage(int id, Inventory inventory, Container storage, int rows) {
            // menuType runs before any slot is added and throws for any row count other than 3 or
            // 6.
            super(menuType(rows), id);
            this.storage = storage;
            this.rows = rows;
            // Throws if the container holds fewer than rows * 9 slots, for example fewer than 27
            // for 3 rows.
            checkContainerSize(storage, rows * 9);
            // Paired with stopOpen in removed, so each opened menu closes the container once.
            storage.startOpen(inventory.player);
            // Shifts the player inventory relative to a 4-row baseline: 3 rows give -18, putting
            // the hotbar at y 143, and 6 rows give 36, putting it at y 197.
            int inventoryYOffset = (rows - 4) * 18;
            for (int row = 0; row < rows; row++) {
                for (int column = 0; column < 9; column++) {
                    // Container indices run from 0 to rows * 9 - 1, row by row, with slots 18
                    // pixels apart.
                    this.addSlot(new NoDeskStorageSlot(storage, column + row * 9, 8 + column * 18, 18 + row * 18));
                }
            }
            for (int row = 0; row < 3; row++) {
                for (int column = 0; column < 9; column++) {
                    // Inventory indices 9 to 35 are the three main rows, and their menu slot
                    // numbers continue after the storage slots.
                    this.addSlot(new Slot(inventory, column + row * 9 + 9, 8 + column * 18, 103 + row * 18 + inventoryYOffset));
                }
            }
            for (int column = 0; column < 9; column++) {
                // Hotbar indices 0 to 8 are added last, so they are the final nine menu slots.
                this.addSlot(new Slot(inventory, column, 8 + column * 18, 161 + inventoryYOffset));
            }
        }

        private static MenuType<?> menuType(int rows) {
            return switch (rows) {
                case 3 -> MenuType.GENERIC_9x3;
                case 6 -> MenuType.GENERIC_9x6;
                default -> throw new IllegalArgumentException("Unsupported school desk storage rows: " + rows);
            };
        }

        @Override
        public boolean stillValid(Player player) {
            // Unlike the other menus here, validity is left to the storage container.
            return this.storage.stillValid(player);
        }

        @Override
        public ItemStack quickMoveStack(Player player, int index) {
            ItemStack result = ItemStack.EMPTY;
            Slot slot = this.slots.get(index);
            if (slot == null || !slot.hasItem()) {
                return result;
            }
            ItemStack stack = slot.getItem();
            // The copy of the original stack is returned on success, while EMPTY signals that
            // nothing was moved.
            result = stack.copy();
            int storageSlots = this.rows * 9;
            if (index < storageSlots) {
                if (!this.moveItemStackTo(stack, storageSlots, this.slots.size(), true)) {
                    return ItemStack.EMPTY;
                }
            } else if (SchoolDeskBlockEntity.isSchoolDeskStackStatic(stack) || !this.moveItemStackTo(stack, 0, storageSlots, false)) {
                // School desks may not be stored inside a desk
                return ItemStack.EMPTY;
            }
            // A fully moved stack leaves the source slot empty; a partial move only marks the slot
            // changed.
            if (stack.isEmpty()) {
                slot.setByPlayer(ItemStack.EMPTY);
            } else {
                slot.setChanged();
            }
            return result;
        }

        @Override
        public void removed(Player player) {
            super.removed(player);
            this.storage.stopOpen(player);
        }
    }

    /**
     * Grid slot that refuses stacks flagged by isSchoolDeskStackStatic and otherwise defers to the
     * container's own canPlaceItem for its index.
     */
    private static class NoDeskStorageSlot extends Slot {
        NoDeskStorageSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return !SchoolDeskBlockEntity.isSchoolDeskStackStatic(stack)
                    && this.container.canPlaceItem(this.getSlotIndex(), stack);
        }
    }

    public static class Anvil extends AnvilMenu {
        public Anvil(int id, Inventory inventory, ContainerLevelAccess access) {
            super(id, inventory, access);
        }

        @Override
        public boolean stillValid(Player player) {
            return true;
        }
    }

    public static class Stonecutter extends StonecutterMenu {
        public Stonecutter(int id, Inventory inventory, ContainerLevelAccess access) {
            super(id, inventory, access);
        }

        @Override
        public boolean stillValid(Player player) {
            return true;
        }
    }

    /**
     * Enchanting menu that adds a fixed book power, given by its creator, to the power of the
     * bookshelves found around the access position.
     */
    public static class Enchantment extends EnchantmentMenu {
        private final int deskBookPower;
        private final ContainerLevelAccess deskAccess;
        /**
         * Reseeded from the enchantment seed on every recompute, so the same seed and item always
         * give the same costs and clue picks.
         */
        private final RandomSource offerRandom = RandomSource.create();

        public Enchantment(int id, Inventory inventory, ContainerLevelAccess access, int deskBookPower) {
            super(id, inventory, access);
            this.deskAccess = access;
            // Clamped to the range 0 to 15: 20 becomes 15 and -3 becomes 0, and a value of 0
            // leaves the inherited offers untouched.
            this.deskBookPower = Math.min(15, Math.max(0, deskBookPower));
        }

        @Override
        public void slotsChanged(Container container) {
            super.slotsChanged(container);
            if (this.deskBookPower <= 0) {
                return;
            }
            ItemStack item = container.getItem(0);
            // Empty or non-enchantable items keep whatever the inherited computation set.
            if (item.isEmpty() || !item.isEnchantable()) {
                return;
            }
            // execute only runs the lambda when the access carries a level and a position.
            this.deskAccess.execute((level, tablePos) -> this.recalculateOffers(level, tablePos, item));
        }

        // Recomputes the offers with the desk's book power added to the nearby bookshelves, capped at 15
        private void recalculateOffers(Level level, BlockPos tablePos, ItemStack item) {
            // Maps enchantment holders to the integer ids stored in enchantClue.
            IdMap<Holder<net.minecraft.world.item.enchantment.Enchantment>> enchantments = level.registryAccess()
                    .registryOrThrow(Registries.ENCHANTMENT)
                    .asHolderIdMap();
            int power = this.deskBookPower;
            for (BlockPos offset : EnchantingTableBlock.BOOKSHELF_OFFSETS) {
                if (EnchantingTableBlock.isValidBookShelf(level, tablePos, offset)) {
                    // Each valid shelf adds its block's bonus. For example, a desk power of 5 plus
                    // 12 shelves at 1 each gives 17, which is capped to 15 below.
                    power += level.getBlockState(tablePos.offset(offset)).getEnchantPowerBonus(level, tablePos.offset(offset));
                }
            }
            power = Math.min(15, power);
            // Seeding from the menu's enchantment seed makes the cost rolls repeatable for that
            // seed.
            this.offerRandom.setSeed(this.getEnchantmentSeed());
            for (int slot = 0; slot < this.costs.length; slot++) {
                int cost = EnchantmentHelper.getEnchantmentCost(this.offerRandom, slot, power, item);
                // Slot n needs a cost of at least n + 1; anything lower, such as 2 for the third
                // slot, disables that offer by setting it to 0.
                if (cost < slot + 1) {
                    cost = 0;
                }
                // The NeoForge event hook may replace the computed cost before it is stored.
                this.costs[slot] = EventHooks.onEnchantmentLevelSet(level, tablePos, slot, power, item, cost);
                // -1 marks the slot as having no clue until the second pass fills one in.
                this.enchantClue[slot] = -1;
                this.levelClue[slot] = -1;
            }
            Optional<HolderSet.Named<net.minecraft.world.item.enchantment.Enchantment>> tableEnchantments = level.registryAccess()
                    .registryOrThrow(Registries.ENCHANTMENT)
                    .getTag(EnchantmentTags.IN_ENCHANTING_TABLE);
            // Without the tag there are no candidates, so only the new costs are sent.
            if (tableEnchantments.isEmpty()) {
                this.broadcastChanges();
                return;
            }
            for (int slot = 0; slot < this.costs.length; slot++) {
                // Disabled slots keep their -1 clues.
                if (this.costs[slot] <= 0) {
                    continue;
                }
                // A fresh random seeded with seed + slot gives each slot its own repeatable
                // candidate list.
                RandomSource selectionRandom = RandomSource.create();
                selectionRandom.setSeed(this.getEnchantmentSeed() + slot);
                List<EnchantmentInstance> candidates = new ArrayList<>(EnchantmentHelper.selectEnchantment(selectionRandom, item,
                        this.costs[slot], tableEnchantments.get().stream()));
                // For a plain book, one random candidate is dropped when more than one exists.
                if (item.is(Items.BOOK) && candidates.size() > 1) {
                    candidates.remove(selectionRandom.nextInt(candidates.size()));
                }
                if (!candidates.isEmpty()) {
                    // The shown clue is one candidate picked with offerRandom, which continues its
                    // sequence after the cost rolls.
                    EnchantmentInstance clue = candidates.get(this.offerRandom.nextInt(candidates.size()));
                    this.enchantClue[slot] = enchantments.getId(clue.enchantment);
                    this.levelClue[slot] = clue.level;
                }
            }
            // Pushes the recomputed costs, clues and levels to the client.
            this.broadcastChanges();
        }

        @Override
        public boolean stillValid(Player player) {
            return true;
        }
    }

    public static class Grindstone extends GrindstoneMenu {
        public Grindstone(int id, Inventory inventory, ContainerLevelAccess access) {
            super(id, inventory, access);
        }

        @Override
        public boolean stillValid(Player player) {
            return true;
        }
    }

    public static class Smithing extends SmithingMenu {
        public Smithing(int id, Inventory inventory, ContainerLevelAccess access) {
            super(id, inventory, access);
        }

        @Override
        public boolean stillValid(Player player) {
            return true;
        }
    }

    public static class Loom extends LoomMenu {
        public Loom(int id, Inventory inventory, ContainerLevelAccess access) {
            super(id, inventory, access);
        }

        @Override
        public boolean stillValid(Player player) {
            return true;
        }
    }

    /**
     * Brewing menu over a container and data supplied by the caller; returning true skips the
     * inherited validity check.
     */
    public static class BrewingStand extends BrewingStandMenu {
        public BrewingStand(int id, Inventory inventory, Container container, ContainerData data) {
            super(id, inventory, container, data);
        }

        @Override
        public boolean stillValid(Player player) {
            return true;
        }
    }

    /**
     * The furnace, blast furnace and smoker menus follow the same pattern over a supplied
     * container and progress data.
     */
    public static class Furnace extends FurnaceMenu {
        public Furnace(int id, Inventory inventory, Container container, ContainerData data) {
            super(id, inventory, container, data);
        }

        @Override
        public boolean stillValid(Player player) {
            return true;
        }
    }

    public static class BlastFurnace extends BlastFurnaceMenu {
        public BlastFurnace(int id, Inventory inventory, Container container, ContainerData data) {
            super(id, inventory, container, data);
        }

        @Override
        public boolean stillValid(Player player) {
            return true;
        }
    }

    public static class Smoker extends SmokerMenu {
        public Smoker(int id, Inventory inventory, Container container, ContainerData data) {
            super(id, inventory, container, data);
        }

        @Override
        public boolean stillValid(Player player) {
            return true;
        }
    }
}

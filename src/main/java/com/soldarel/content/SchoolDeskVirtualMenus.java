/*
 * Wraps vanilla menus so they can be opened from a school desk instead of from their own blocks.
 * Most wrappers only override stillValid to return true, so the menu is not tied to the original
 * block or to the player's distance from it. Storage is a 9-wide chest-style menu over a supplied
 * container of 3 or 6 rows, and it keeps school desk stacks out of its storage slots both on
 * placement and on shift-click. Enchantment clamps a desk book power into 0..15. Whenever the
 * input slot changes, it recomputes the offers with that power added to the bonus from nearby
 * bookshelves.
 */
package com.soldarel.content;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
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
    /**
     * Never instantiated; the class only groups the nested menu types.
     */
    private SchoolDeskVirtualMenus() {
    }

    public static class Crafting extends CraftingMenu {
        public Crafting(int containerId, Inventory playerInventory, ContainerLevelAccess access) {
            super(containerId, playerInventory, access);
        }

        /**
         * Returning true skips the parent's check of the level access block and player distance,
         * so the grid stays open until the player closes it.
         */
        @Override
        public boolean stillValid(Player player) {
            return true;
        }
    }

    /**
     * Chest-like menu whose slot list is the desk storage first (indices 0 to rows*9-1), then the
     * 27 main inventory slots, then the 9 hotbar slots; quickMoveStack relies on that order.
     */
    public static class Storage extends AbstractContainerMenu {
        private final Container storage;
        /**
         * Kept so quickMoveStack can work out where storage ends: 3 rows gives 27 storage slots, 6
         * rows gives 54.
         */
        private final int rows;

        public Storage(int containerId, Inventory playerInventory, Container storage, int rows) {
            // menuType is evaluated before super runs, so an unsupported row count throws before
            // any slot is created.
            super(menuType(rows), containerId);
            this.storage = storage;
            this.rows = rows;
            // Fails if the container holds fewer than rows*9 stacks, which would otherwise leave
            // slots pointing past its end.
            checkContainerSize(storage, rows * 9);
            // Paired with stopOpen in removed, so the container sees each open matched by a close.
            storage.startOpen(playerInventory.player);

            int storageStartX = 8;
            int storageStartY = 18;
            // Shifts the player inventory to fit the storage height: 3 rows gives -18, so the main
            // grid starts at y 85 and the hotbar at 143; 6 rows gives 36, so they start at 139 and
            // 197.
            int inventoryYOffset = (rows - 4) * 18;

            for (int row = 0; row < rows; ++row) {
                for (int column = 0; column < 9; ++column) {
                    // Storage index runs row-major, so row 2 column 4 maps to container slot 22.
                    this.addSlot(new NoDeskStorageSlot(storage, column + row * 9, storageStartX + column * 18,
                            storageStartY + row * 18));
                }
            }

            int mainInventoryY = 103 + inventoryYOffset;
            for (int row = 0; row < 3; ++row) {
                for (int column = 0; column < 9; ++column) {
                    // The +9 skips the hotbar, because player inventory slots 9..35 are the main
                    // grid.
                    this.addSlot(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18,
                            mainInventoryY + row * 18));
                }
            }

            int hotbarY = 161 + inventoryYOffset;
            for (int column = 0; column < 9; ++column) {
                // The hotbar is inventory slots 0..8 and is added last, so it occupies the final
                // nine menu slots.
                this.addSlot(new Slot(playerInventory, column, 8 + column * 18, hotbarY));
            }
        }

        /**
         * Only 3 and 6 rows have a matching generic menu type; any other value throws.
         */
        private static MenuType<?> menuType(int rows) {
            return switch (rows) {
                case 3 -> MenuType.GENERIC_9x3;
                case 6 -> MenuType.GENERIC_9x6;
                default -> throw new IllegalArgumentException("Unsupported school desk storage rows: " + rows);
            };
        }

        @Override
        public boolean stillValid(Player player) {
            // Unlike the other wrappers, this defers to the storage container, so the container
            // decides when the menu must close.
            return this.storage.stillValid(player);
        }

        /**
         * Shift-click: a stack in storage is pushed into the player slots, filling from the end so
         * the hotbar comes first; a player stack goes into storage. School desk stacks are refused
         * outright. Returning EMPTY signals that nothing moved, while the copy taken before the
         * move reports what was there.
         */
        @Override
        public ItemStack quickMoveStack(Player player, int slotIndex) {
            ItemStack result = ItemStack.EMPTY;
            Slot sourceSlot = this.slots.get(slotIndex);
            if (sourceSlot != null && sourceSlot.hasItem()) {
                ItemStack source = sourceSlot.getItem();
                result = source.copy();
                int storageSize = this.rows * 9;
                if (slotIndex < storageSize) {
                    if (!this.moveItemStackTo(source, storageSize, this.slots.size(), true)) {
                        return ItemStack.EMPTY;
                    }
                } else if (SchoolDeskBlockEntity.isSchoolDeskStackStatic(source)
                        || !this.moveItemStackTo(source, 0, storageSize, false)) {
                    return ItemStack.EMPTY;
                }
                // A fully moved stack clears its slot; a partial move only marks the slot changed,
                // so the remainder stays put.
                if (source.isEmpty()) {
                    sourceSlot.setByPlayer(ItemStack.EMPTY);
                } else {
                    sourceSlot.setChanged();
                }
            }
            return result;
        }

        @Override
        public void removed(Player player) {
            // Super runs first to deal with the carried stack, then the storage is told the player
            // stopped viewing it.
            super.removed(player);
            this.storage.stopOpen(player);
        }
    }

    /**
     * Storage slot that rejects school desk stacks, so a desk cannot be stored inside a desk, and
     * otherwise follows the container's own placement rule.
     */
    private static class NoDeskStorageSlot extends Slot {
        NoDeskStorageSlot(Container storage, int slot, int x, int y) {
            super(storage, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return !SchoolDeskBlockEntity.isSchoolDeskStackStatic(stack) && this.container.canPlaceItem(this.getSlotIndex(), stack);
        }
    }

    public static class Anvil extends AnvilMenu {
        public Anvil(int containerId, Inventory playerInventory, ContainerLevelAccess access) {
            super(containerId, playerInventory, access);
        }

        @Override
        public boolean stillValid(Player player) {
            return true;
        }
    }

    public static class Stonecutter extends StonecutterMenu {
        public Stonecutter(int containerId, Inventory playerInventory, ContainerLevelAccess access) {
            super(containerId, playerInventory, access);
        }

        @Override
        public boolean stillValid(Player player) {
            return true;
        }
    }

    public static class Enchantment extends EnchantmentMenu {
        /**
         * Extra enchanting power contributed by the desk, clamped at construction: 20 becomes 15
         * and -3 becomes 0.
         */
        private final int deskBookPower;
        /**
         * Copy of the access passed to the parent, used to rerun the offer calculation at the
         * desk's level and position.
         */
        private final ContainerLevelAccess deskAccess;
        /**
         * Reseeded from the menu's enchantment seed on every recalculation, so the same input and
         * seed reproduce the same costs and clues.
         */
        private final RandomSource offerRandom = RandomSource.create();

        public Enchantment(int containerId, Inventory playerInventory, ContainerLevelAccess access, int deskBookPower) {
            super(containerId, playerInventory, access);
            this.deskAccess = access;
            this.deskBookPower = Math.min(15, Math.max(0, deskBookPower));
        }

        /**
         * Super computes the normal offers first; they are overwritten only when the desk adds
         * power and the input can be enchanted, so with power 0 the vanilla result stands.
         */
        @Override
        public void slotsChanged(Container container) {
            super.slotsChanged(container);
            if (this.deskBookPower <= 0) {
                return;
            }
            ItemStack input = container.getItem(0);
            if (input.isEmpty() || !input.isEnchantable()) {
                return;
            }
            // execute runs the lambda only when the access actually carries a level and position.
            this.deskAccess.execute((level, pos) -> this.recalculateOffers(level, pos, input));
        }

        /**
         * Rebuilds the three offers the way the enchanting table does, but starts the power count
         * from the desk value: costs are rolled per slot, passed through the NeoForge hook, then
         * one enchantment clue is chosen for each slot with a positive cost.
         */
        private void recalculateOffers(Level level, BlockPos pos, ItemStack input) {
            IdMap<Holder<net.minecraft.world.item.enchantment.Enchantment>> enchantmentIdMap = level.registryAccess()
                    .registryOrThrow(Registries.ENCHANTMENT).asHolderIdMap();
            int bookshelfPower = this.deskBookPower;

            // Each valid bookshelf position adds its block's bonus; for example, desk power 6 plus
            // 12 shelves worth 1 each gives 18, which the next cap cuts to 15.
            for (var offset : EnchantingTableBlock.BOOKSHELF_OFFSETS) {
                if (EnchantingTableBlock.isValidBookShelf(level, pos, offset)) {
                    bookshelfPower += (int) level.getBlockState(pos.offset(offset))
                            .getEnchantPowerBonus(level, pos.offset(offset));
                }
            }
            bookshelfPower = Math.min(15, bookshelfPower);

            // The cost rolls and the later clue picks all draw from this one seeded stream, in
            // slot order.
            this.offerRandom.setSeed(this.getEnchantmentSeed());
            for (int slot = 0; slot < this.costs.length; ++slot) {
                int cost = EnchantmentHelper.getEnchantmentCost(this.offerRandom, slot, bookshelfPower, input);
                // A cost below slot+1 disables that slot; for example, slot 2 rolling 2 becomes 0.
                if (cost < slot + 1) {
                    cost = 0;
                }
                // NeoForge lets listeners replace the rolled cost before it is stored.
                this.costs[slot] = EventHooks.onEnchantmentLevelSet(level, pos, slot, bookshelfPower, input, cost);
                // Clues start at -1 so slots that end up without an offer show no hint.
                this.enchantClue[slot] = -1;
                this.levelClue[slot] = -1;
            }

            var enchantTags = level.registryAccess().registryOrThrow(Registries.ENCHANTMENT)
                    .getTag(EnchantmentTags.IN_ENCHANTING_TABLE);
            // Without the enchanting table tag, the costs are still sent but every clue stays -1.
            if (enchantTags.isEmpty()) {
                this.broadcastChanges();
                return;
            }

            for (int slot = 0; slot < this.costs.length; ++slot) {
                // Disabled slots get no clue.
                if (this.costs[slot] <= 0) {
                    continue;
                }

                RandomSource optionRandom = RandomSource.create();
                // Seeding with the enchantment seed plus the slot gives each slot its own
                // reproducible candidate list.
                optionRandom.setSeed(this.getEnchantmentSeed() + slot);
                List<EnchantmentInstance> possible = new ArrayList<>(EnchantmentHelper.selectEnchantment(
                        optionRandom,
                        input,
                        this.costs[slot],
                        enchantTags.get().stream()
                ));
                // For plain books, one random candidate is dropped when more than one exists,
                // drawn from the same per-slot stream.
                if (input.is(Items.BOOK) && possible.size() > 1) {
                    possible.remove(optionRandom.nextInt(possible.size()));
                }
                if (!possible.isEmpty()) {
                    // The clue is chosen with offerRandom, continuing the stream after the cost
                    // rolls.
                    EnchantmentInstance offer = possible.get(this.offerRandom.nextInt(possible.size()));
                    // The clue is stored as the enchantment's numeric registry id alongside its
                    // level.
                    this.enchantClue[slot] = enchantmentIdMap.getId(offer.enchantment);
                    this.levelClue[slot] = offer.level;
                }
            }

            // Pushes the rewritten costs and clues to the client.
            this.broadcastChanges();
        }

        @Override
        public boolean stillValid(Player player) {
            return true;
        }
    }

    public static class Grindstone extends GrindstoneMenu {
        public Grindstone(int containerId, Inventory playerInventory, ContainerLevelAccess access) {
            super(containerId, playerInventory, access);
        }

        @Override
        public boolean stillValid(Player player) {
            return true;
        }
    }

    public static class Smithing extends SmithingMenu {
        public Smithing(int containerId, Inventory playerInventory, ContainerLevelAccess access) {
            super(containerId, playerInventory, access);
        }

        @Override
        public boolean stillValid(Player player) {
            return true;
        }
    }

    public static class Loom extends LoomMenu {
        public Loom(int containerId, Inventory playerInventory, ContainerLevelAccess access) {
            super(containerId, playerInventory, access);
        }

        @Override
        public boolean stillValid(Player player) {
            return true;
        }
    }

    public static class BrewingStand extends BrewingStandMenu {
        /**
         * Container and data come from the caller, so this menu shows whatever brewing state it is
         * handed.
         */
        public BrewingStand(int containerId, Inventory playerInventory, Container brewingStand, ContainerData brewingStandData) {
            super(containerId, playerInventory, brewingStand, brewingStandData);
        }

        @Override
        public boolean stillValid(Player player) {
            return true;
        }
    }

    public static class Furnace extends FurnaceMenu {
        /**
         * Like the other furnace-type wrappers, this uses the caller's container and progress
         * data, and its only change is the always-true stillValid.
         */
        public Furnace(int containerId, Inventory playerInventory, Container furnace, ContainerData furnaceData) {
            super(containerId, playerInventory, furnace, furnaceData);
        }

        @Override
        public boolean stillValid(Player player) {
            return true;
        }
    }

    public static class BlastFurnace extends BlastFurnaceMenu {
        public BlastFurnace(int containerId, Inventory playerInventory, Container blastFurnace, ContainerData blastFurnaceData) {
            super(containerId, playerInventory, blastFurnace, blastFurnaceData);
        }

        @Override
        public boolean stillValid(Player player) {
            return true;
        }
    }

    public static class Smoker extends SmokerMenu {
        public Smoker(int containerId, Inventory playerInventory, Container smoker, ContainerData smokerData) {
            super(containerId, playerInventory, smoker, smokerData);
        }

        @Override
        public boolean stillValid(Player player) {
            return true;
        }
    }
}

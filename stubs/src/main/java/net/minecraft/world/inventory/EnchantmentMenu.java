// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

/**
 * An enchanting table: 0 the item, 1 the lapis, then the player's slots. The offers (costs and clues) are what a
 * subclass or the game sets; this menu only clears them when the item is taken out.
 */
public class EnchantmentMenu extends AbstractContainerMenu {
    private final Container enchantSlots = new SimpleContainer(2) {
        @Override
        public void setChanged() {
            super.setChanged();
            slotsChanged(this);
        }
    };
    private final ContainerLevelAccess access;
    private final DataSlot enchantmentSeed = DataSlot.standalone();
    public final int[] costs = new int[3];
    public final int[] enchantClue = {-1, -1, -1};
    public final int[] levelClue = {-1, -1, -1};

    public EnchantmentMenu(int containerId, Inventory playerInventory) {
        this(containerId, playerInventory, ContainerLevelAccess.NULL);
    }

    public EnchantmentMenu(int containerId, Inventory playerInventory, ContainerLevelAccess access) {
        super(MenuType.ENCHANTMENT, containerId);
        this.access = access;
        addSlot(new Slot(enchantSlots, 0, 15, 47));
        // A plain slot takes any item here, while the game's second slot accepts only enchanting
        // fuel such as lapis lazuli.
        addSlot(new Slot(enchantSlots, 1, 35, 47));
        addPlayerSlots(playerInventory, 8, 84);
        // The seed stays at its default here, while the game's menu sets it from the player's
        // enchantment seed.
        addDataSlot(enchantmentSeed);
    }

    @Override
    public void slotsChanged(Container container) {
        if (container == enchantSlots && container.getItem(0).isEmpty()) {
            for (int i = 0; i < 3; i++) {
                costs[i] = 0;
                enchantClue[i] = -1;
                levelClue[i] = -1;
            }
        }
    }

    public int getEnchantmentSeed() {
        return enchantmentSeed.get();
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        access.execute((level, pos) -> clearContainer(player, enchantSlots));
    }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(access, player, Blocks.ENCHANTING_TABLE);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return index < 2 ? moveSlotTo(player, index, 2, slots.size(), false) : moveSlotTo(player, index, 0, 2, false);
    }
}

/*
 * Turns one blank in the input slot into a certificate for an advancement the player has
 * completed, picked on the server through select. Each change to the input and each select call
 * runs slotsChanged, which on the server rebuilds the result slot from eligible() and broadcasts
 * it, so the client only mirrors the preview. Taking the result clears the selection and uses up
 * one blank. Every check is tied to the opening player and the table block at pos.
 */
package com.soldarel.content.awards;

import com.soldarel.ItemAvailability;

import javax.annotation.Nullable;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Slot 0 takes a blank; slot 1 shows the certificate for the advancement chosen through
 * {@link #select}, as long as the player has completed it. The input is returned to the player when
 * the menu closes.
 */
public final class AwardMenu extends AbstractContainerMenu {

    public final Player player;
    public final BlockPos pos;

    /** Advancement chosen through {@link #select}; only ever set on the server. */
    @Nullable
    private ResourceLocation selected;

    private final ResultContainer result = new ResultContainer();
    /**
     * Forwards each change of the blank slot to slotsChanged so the preview is recomputed; without
     * it, putting in or taking out a blank would leave a stale result.
     */
    private final SimpleContainer input = new SimpleContainer(1) {
        @Override
        public void setChanged() {
            super.setChanged();
            slotsChanged(this);
        }
    };

    /**
     * Client-side constructor: the position comes from the buffer the table filled with
     * writeBlockPos when opening the menu.
     */
    public AwardMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf extra) {
        this(containerId, inventory, extra.readBlockPos());
    }

    public AwardMenu(int containerId, Inventory inventory, BlockPos pos) {
        super(AwardContent.MENU.get(), containerId);
        this.player = inventory.player;
        this.pos = pos.immutable();

        addSlot(new Slot(input, 0, 26, 36) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return stack.is(AwardContent.BLANK.get());
            }
        });
        addSlot(new Slot(result, 0, 134, 36) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false; // result slot only
            }

            @Override
            public boolean mayPickup(Player player) {
                // The client runs only the cheap checks; the server also requires eligible() at
                // the moment of taking, so a certificate whose advancement no longer qualifies
                // cannot be taken.
                return AwardMenu.this.stillValid(player)
                        && !input.isEmpty() && !result.isEmpty()
                        && (player.level().isClientSide || eligible() != null);
            }

            @Override
            public void onTake(Player player, ItemStack taken) {
                // The selection is cleared before the blank is removed, so the slotsChanged fired
                // by removeItem finds no eligible advancement and leaves the result empty until
                // the player selects again.
                selected = null;
                result.clearContent();
                input.removeItem(0, 1); // consumes one blank
                super.onTake(player, taken);
            }
        });

        // Menu slots 2 to 28 map to inventory indices 9 to 35, and slots 29 to 37 to the hotbar,
        // indices 0 to 8, each 18 pixels apart.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(inventory, 9 + row * 9 + col, 8 + col * 18, 112 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inventory, col, 8 + col * 18, 170));
        }
    }

    /**
     * The advancement backing the current preview and the take, or null. Server-only: the
     * player's progress is checked on the server.
     */
    @Nullable
    private AdvancementHolder eligible() {
        // Null on the client, with nothing selected, or when certificates cannot be obtained; an
        // unknown id also yields null because the lookup below returns null.
        if (!(player instanceof ServerPlayer server)
                || selected == null || !ItemAvailability.canObtain(AwardContent.CERTIFICATE.get())) return null;
        AdvancementHolder holder = server.server.getAdvancements().get(selected);
        // Only completed advancements with a display qualify.
        return holder != null && holder.value().display().isPresent()
                && server.getAdvancements().getOrStartProgress(holder).isDone() ? holder : null;
    }

    /** Selects the advancement to certify. Has an effect on the server only. */
    public void select(ResourceLocation advancement) {
        // The id is not checked here; eligible() rejects ids that are unknown, lack a display, or
        // are not completed.
        if (!(player instanceof ServerPlayer) || !stillValid(player)) return;
        selected = advancement;
        slotsChanged(input);
        broadcastChanges();
    }

    @Override
    public void slotsChanged(Container container) {
        // The client returns early; its result slot is filled only by the server's broadcast.
        if (!(player instanceof ServerPlayer)) return;
        AdvancementHolder advancement = eligible();
        result.setItem(0, advancement != null && input.getItem(0).is(AwardContent.BLANK.get())
                ? AwardData.create(advancement, player.registryAccess()) : ItemStack.EMPTY);
        broadcastChanges();
    }

    @Override
    public boolean stillValid(Player player) {
        // 64.0 is the squared distance, so the player must stay within 8 blocks of the block
        // centre, with the chunk loaded and the block still a table.
        return player == this.player && player.isAlive() && !player.isSpectator()
                && player.level().hasChunkAt(pos)
                && player.level().getBlockState(pos).is(AwardContent.TABLE.get())
                && player.distanceToSqr(pos.getCenter()) <= 64.0;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (!stillValid(player) || index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = getSlot(index);
        if (!slot.hasItem() || !slot.mayPickup(player)) return ItemStack.EMPTY;

        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        // Result goes to the inventory filled from the end, hotbar first; the input goes back to
        // the inventory; a blank from the inventory goes to slot 0; any other stack moves between
        // the main inventory (2 to 28) and the hotbar (29 to 37).
        if (index == 1) {
            if (!moveItemStackTo(stack, 2, 38, true)) return ItemStack.EMPTY;
        } else if (index == 0) {
            if (!moveItemStackTo(stack, 2, 38, false)) return ItemStack.EMPTY;
        } else if (stack.is(AwardContent.BLANK.get())) {
            if (!moveItemStackTo(stack, 0, 1, false)) return ItemStack.EMPTY;
        } else if (index < 29) {
            if (!moveItemStackTo(stack, 29, 38, false)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, 2, 29, false)) {
            return ItemStack.EMPTY;
        }

        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        // Returning EMPTY when nothing moved ends the shift-click loop; otherwise onTake runs,
        // which for slot 1 consumes a blank.
        if (copy.getCount() == stack.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, copy);
        return copy;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Server only: blanks go back to the player, and the preview certificate is discarded
        // rather than dropped.
        if (!player.level().isClientSide) {
            clearContainer(player, input);
            result.clearContent();
        }
    }
}

/*
 * Runs a pegboard table: it holds a canvas (board, bead box, paper cover and placed beads), one
 * optional reference pattern paper, and an ironing session that belongs to a single player. The
 * interact method routes each click by sneak state and held item to recording, reference
 * placement, disassembly, the menu, or component installation. Ironing must go through startIron
 * and then finishIron within a tick window that ironing() enforces. Every change ends in
 * changed(), which marks the block dirty and pushes the full saved tag to clients through the
 * update tag and packet.
 */
package com.soldarel.content.pegboard;

import com.soldarel.ItemAvailability;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public final class PegboardTableBlockEntity extends BlockEntity implements MenuProvider {
    public final PegboardCanvas canvas = new PegboardCanvas();
    private ItemStack referencePaper = ItemStack.EMPTY;
    /**
     * An empty array means no reference is loaded, and referenceRevision rises only when these
     * pixels actually change, so anything reading it can compare revisions instead of arrays.
     */
    private int[] referencePixels = new int[0];
    private long referenceRevision;

    public ItemStack referencePaper() {
        return referencePaper.copy();
    }

    public int[] referencePixels() {
        return referencePixels.clone();
    }

    public long referenceRevision() {
        return referenceRevision;
    }

    /**
     * Stores a single-item copy and bumps the revision only when the pixels differ; putting back
     * paper with identical pixels leaves the revision unchanged.
     */
    private void setReference(ItemStack paper) {
        referencePaper = paper.copyWithCount(1);
        int[] next = BeadPatternPaper.pixels(referencePaper);
        if (!Arrays.equals(referencePixels, next)) {
            referencePixels = next;
            referenceRevision++;
        }
    }

    /**
     * Hands back the stored stack itself, not a copy, and bumps the revision only if pixels were
     * present.
     */
    private ItemStack removeReference() {
        ItemStack paper = referencePaper;
        referencePaper = ItemStack.EMPTY;
        if (referencePixels.length > 0) {
            referencePixels = new int[0];
            referenceRevision++;
        }
        return paper;
    }
    /**
     * A null owner means no session; ironStart is the game tick at which the session began.
     */
    private UUID ironOwner;
    private long ironStart;

    public PegboardTableBlockEntity(BlockPos pos, BlockState state) {
        super(PegboardContent.BLOCK_ENTITY.get(), pos, state);
    }

    @Override public net.minecraft.network.chat.Component getDisplayName() { return net.minecraft.network.chat.Component.translatable("block.soldarel.pegboard_table"); }
    @Override public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) { return new PegboardMenu(id, inventory, this); }
    /**
     * Besides answering, this clears a stale session when the owner is gone, dead, no longer using
     * the iron, not aiming at this table, or more than 80 ticks in; that clearing does not call
     * changed().
     */
    public boolean ironing() {
        if (ironOwner == null || level == null) return false;
        Player player = level.getPlayerByUUID(ironOwner);
        if (player == null || !player.isAlive() || !player.isUsingItem() || !player.getUseItem().is(PegboardContent.IRON.get()) || !BeadIronItem.targets(player, worldPosition) || level.getGameTime() - ironStart > 80) {
            ironOwner = null;
            return false;
        }
        return true;
    }
    /**
     * Ironing needs no active session, a paper cover, an installed board, at least one bead, and
     * an obtainable artwork item; pending canvas operations are cancelled before the owner is
     * recorded.
     */
    public boolean startIron(Player player) {
        if (ironing() || !canvas.paper() || canvas.size() == 0 || !canvas.hasBeads()) return false;
        if (!ItemAvailability.canObtain(PegboardContent.ARTWORK.get())) return false;
        canvas.cancelAll();
        ironOwner = player.getUUID(); ironStart = level.getGameTime(); changed();
        return true;
    }
    public void cancelIron(Player player) { if (player.getUUID().equals(ironOwner)) { ironOwner = null; changed(); } }
    public boolean finishIron(Player player) {
        // At least 59 ticks must have passed; with the 80-tick expiry in ironing(), a session
        // started at tick 1000 can finish from 1059 and is cleared on the first ironing() check
        // after 1080.
        if (!player.getUUID().equals(ironOwner) || level.getGameTime() - ironStart < 59) return false;
        if (!ItemAvailability.canObtain(PegboardContent.ARTWORK.get())) {
            ironOwner = null;
            return false;
        }
        // The size is read before canvas.finish() runs, and the session is released whether or not
        // any pixels come back; an empty result gives no artwork.
        int size = canvas.size();
        int[] pixels = canvas.finish();
        ironOwner = null;
        if (pixels.length == 0) return false;
        give(player, PegboardItem.artwork(size, pixels)); changed(); sound(SoundEvents.ANVIL_USE, 0.7F, 1.6F); particles();
        return true;
    }

    public void interact(Player player, InteractionHand hand, BlockHitResult hit) {
        // Check order matters: a sneak click takes back the reference paper even during ironing,
        // and only after that are other actions blocked as busy.
        if (level == null || level.isClientSide || player.isSpectator()) return;
        if (player.isShiftKeyDown() && !referencePaper.isEmpty()) {
            returnExisting(player, removeReference());
            changed(); sound(SoundEvents.BOOK_PAGE_TURN, 0.6F, 1.2F); return;
        }
        if (ironing()) {
            message(player, "busy"); return;
        }
        ItemStack held = player.getItemInHand(hand);
        // The blank paper is used up only after the recording is non-empty and obtainable; if it
        // was the last sheet, the recording takes its place in the hand.
        if (!player.isShiftKeyDown() && held.is(Items.PAPER)) {
            ItemStack recorded = BeadPatternPaper.record(canvas);
            if (recorded.isEmpty()) {
                message(player, "record_empty"); return;
            }
            if (!ItemAvailability.canObtain(recorded)) return;
            held.shrink(1);
            if (held.isEmpty()) player.setItemInHand(hand, recorded); else give(player, recorded);
            sound(SoundEvents.BOOK_PAGE_TURN, 0.6F, 1.2F); return;
        }
        if (!player.isShiftKeyDown() && held.is(PegboardContent.PATTERN_PAPER.get())) {
            // The pattern must have a nonzero size equal to the board's, and there is only one
            // reference slot.
            int size = BeadPatternPaper.size(held); if (size == 0 || size != canvas.size()) { message(player, "record_size"); return; }
            if (!referencePaper.isEmpty()) { message(player, "record_occupied"); return; }
            setReference(held); held.shrink(1); changed(); sound(SoundEvents.BOOK_PAGE_TURN, 0.6F, 1.2F); return;
        }
        PegboardItem component = held.getItem() instanceof PegboardItem item ? item : null;
        if (player.isShiftKeyDown()) {
            canvas.cancelAll();
            // A held component decides the target; otherwise the box is taken when there is no
            // board or the hit lands within 0.33 of the block's low-x edge, so an offset of 0.2
            // takes the box and 0.5 takes the board.
            boolean boxTarget = component != null ? component.kind == PegboardItem.Kind.BOX : canvas.box() && (canvas.size() == 0 || hit.getLocation().x - worldPosition.getX() < 0.33D);
            // Removal goes one layer per click: paper first, then the box if targeted, then the
            // board, then any remaining box.
            if (canvas.paper()) {
                canvas.uncover();
                returnExisting(player, new ItemStack(PegboardContent.PAPER.get()));
            } else if (boxTarget && canvas.box()) {
                returnExisting(player, PegboardItem.box(canvas.removeBox()));
            } else if (canvas.size() != 0) {
                if (canvas.paper()) returnExisting(player, new ItemStack(PegboardContent.PAPER.get()));
                returnExisting(player, new ItemStack(PegboardContent.board(canvas.removeBoard())));
            } else if (canvas.box()) {
                returnExisting(player, PegboardItem.box(canvas.removeBox()));
            }
            changed(); sound(SoundEvents.BUNDLE_REMOVE_ONE, 0.6F, 1.2F); particles(); return;
        }
        // Empty hands, other items, artwork and empty bags open the menu, and the block position
        // is written to the buffer for the client side.
        if (component == null || component.kind == PegboardItem.Kind.ARTWORK || component.kind == PegboardItem.Kind.EMPTY_BAG) {
            if (player instanceof ServerPlayer server) server.openMenu(this, buf -> buf.writeBlockPos(worldPosition));
            return;
        }
        boolean success = false;
        // A bag is refused up front if its empty bag could not be handed back, so nothing on the
        // canvas changes.
        if (component.kind == PegboardItem.Kind.BAG && !ItemAvailability.canObtain(PegboardContent.EMPTY_BAG.get())) return;
        // Any item with a nonzero board size installs as a board, whatever its kind.
        if (component.boardSize() != 0) success = canvas.installBoard(component.boardSize());
        else switch (component.kind) {
            case BOX -> success = canvas.installBox(PegboardData.box(PegboardItem.data(held)));
            // The bag is randomized before its color and bead count are read.
            case BAG -> { PegboardItem.randomize(held, level.random); success = canvas.fill(PegboardItem.color(held), PegboardItem.beadCount(held)); }
            case PAPER -> success = canvas.cover();
            default -> {}
        }
        if (success) {
            held.shrink(1); changed();
            if (component.kind == PegboardItem.Kind.BAG) {
                ItemStack empty = new ItemStack(PegboardContent.EMPTY_BAG.get());
                if (held.isEmpty()) player.setItemInHand(hand, empty); else give(player, empty);
            }
            sound(component.kind == PegboardItem.Kind.PAPER ? SoundEvents.BOOK_PAGE_TURN : SoundEvents.BUNDLE_INSERT, 0.7F, 1.2F); particles();
        } else message(player, component.kind == PegboardItem.Kind.BAG && canvas.box() ? "box_full" : "order");
    }
    /**
     * Drops happen in this order: the reference at 1.1 above the block, then box, paper and board
     * at 0.8.
     */
    public void dropComponents() {
        if (level == null || level.isClientSide) return; canvas.cancelAll();
        if (!referencePaper.isEmpty()) Containers.dropItemStack(level, worldPosition.getX()+0.5, worldPosition.getY()+1.1, worldPosition.getZ()+0.5, removeReference());
        if (canvas.box()) Containers.dropItemStack(level, worldPosition.getX()+0.5, worldPosition.getY()+0.8, worldPosition.getZ()+0.5, PegboardItem.box(canvas.removeBox()));
        if (canvas.paper()) Containers.dropItemStack(level, worldPosition.getX()+0.5, worldPosition.getY()+0.8, worldPosition.getZ()+0.5, new ItemStack(PegboardContent.PAPER.get()));
        if (canvas.size() != 0) Containers.dropItemStack(level, worldPosition.getX()+0.5, worldPosition.getY()+0.8, worldPosition.getZ()+0.5, new ItemStack(PegboardContent.board(canvas.removeBoard())));
    }

    /**
     * Stacks that cannot be obtained are quietly discarded.
     */
    public static void give(Player player, ItemStack stack) {
        if (ItemAvailability.canObtain(stack)) returnExisting(player, stack);
    }

    private static void returnExisting(Player player, ItemStack stack) {
        // Creative inventories are filled by hand: matching stacks are topped up, and then free
        // slots get splits of at most max stack size. With 70 items, max 64, and one slot at 60,
        // that slot takes 4, one free slot takes 64, another takes 2, and any leftover is dropped.
        if (player.getAbilities().instabuild) {
            // In creative mode, merge into matching stacks and then fill free slots directly.
            for (ItemStack owned : player.getInventory().items) {
                if (stack.isEmpty()) break;
                if (ItemStack.isSameItemSameComponents(owned, stack)) {
                    int moved = Math.min(stack.getCount(), owned.getMaxStackSize() - owned.getCount());
                    if (moved > 0) { owned.grow(moved); stack.shrink(moved); }
                }
            }
            while (!stack.isEmpty()) {
                int free = player.getInventory().getFreeSlot();
                if (free < 0) break;
                int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
                player.getInventory().setItem(free, stack.split(moved));
            }
            player.getInventory().setChanged();
            if (!stack.isEmpty()) player.drop(stack, false);
        } else if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }
    /**
     * The true flag shows the text in the action bar rather than in chat.
     */
    public static void message(Player player, String key) { player.displayClientMessage(Component.translatable("message.soldarel.pegboard." + key), true); }
    /**
     * With a null player the sound reaches every nearby listener, including the actor.
     */
    public void sound(SoundEvent sound, float volume, float pitch) { if (level != null) level.playSound(null, worldPosition, sound, SoundSource.BLOCKS, volume, pitch); }
    public void particles() { if (level instanceof ServerLevel server) server.sendParticles(ParticleTypes.HAPPY_VILLAGER, worldPosition.getX()+0.5, worldPosition.getY()+1.08, worldPosition.getZ()+0.5, 4, 0.2, 0.06, 0.2, 0.00); }
    /**
     * Flag 3 both updates neighbours and sends the block update to clients, which then receive
     * getUpdateTag.
     */
    public void changed() { setChanged(); if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3); }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("BoardSize", canvas.size());
        PegboardData.writePixels(tag, canvas.pixels());
        // Box contents are always written; HasBox alone tells whether a box is present.
        PegboardData.writeBox(tag, new PegboardCanvas.BoxContents(canvas.colors(), canvas.stock()));
        tag.putBoolean("HasBox", canvas.box());
        tag.putBoolean("Paper", canvas.paper());
        tag.put("ReferencePaper", referencePaper.saveOptional(registries));
    }
    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // The canvas is restored first because the reference check below compares against its
        // size.
        canvas.load(tag.getInt("BoardSize"), PegboardData.pixels(tag), tag.getBoolean("HasBox"), PegboardData.box(tag), tag.getBoolean("Paper"));
        ItemStack reference = ItemStack.parseOptional(registries, tag.getCompound("ReferencePaper"));
        // Loading goes through setReference or removeReference, so a client receiving changed
        // pixels sees the revision rise; a reference whose size does not match the board is
        // dropped.
        if (BeadPatternPaper.size(reference) > 0 && BeadPatternPaper.size(reference) == canvas.size()) setReference(reference);
        else removeReference();
    }
    /**
     * Clients get the whole saved state, which loadAdditional then applies.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return saveWithoutMetadata(registries); }
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
}

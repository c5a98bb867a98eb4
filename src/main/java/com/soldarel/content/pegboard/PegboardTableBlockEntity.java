/*
 * Server-side state for a pegboard table: a canvas holding a board, a bead box and a paper cover,
 * plus an optional reference pattern sheet that drives automatic bead placement. Player clicks go
 * through interact, which picks an action from the held item and sneaking: fill a bag from the
 * box, record or mount a pattern, add or remove parts, or open the menu. Automated use goes
 * through canUseAutomatically and useAutomatically, which cover the board, iron it, or place the
 * next bead that matches the reference. Ironing is a timed hold tracked by owner UUID and start
 * tick. State changes call changed(), which marks the entity dirty and sends the saved tag to
 * clients.
 */
package com.soldarel.content.pegboard;

import com.soldarel.ItemAvailability;

import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public final class PegboardTableBlockEntity extends BlockEntity implements MenuProvider {
    /**
     * The bead box area on the top face, in block-local fractions: x runs from 0.04 across 0.26,
     * and z runs from 0.91 back by 0.82 to 0.09. boxColorAt maps hits through these same numbers.
     */
    public static final float BOX_RENDER_X = 0.04F;
    public static final float BOX_RENDER_Z = 0.91F;
    public static final float BOX_RENDER_WIDTH = 0.26F;
    public static final float BOX_RENDER_DEPTH = 0.82F;
    public final PegboardCanvas canvas = new PegboardCanvas();
    /**
     * Holds a single-count copy of the mounted pattern sheet. referencePixels has one entry per
     * board cell, with colors stored offset by one, so placement subtracts 1 before use.
     */
    private ItemStack referencePaper = ItemStack.EMPTY;
    private int[] referencePixels = new int[0];
    /**
     * Bumped only when the reference pixel contents change, so the cached automation result is
     * recomputed only when the pattern really differs.
     */
    private long referenceRevision;
    /**
     * Automation cache: the cursor is where the next scan starts, and automationNext is the cached
     * cell or -1. The two revisions record the canvas and reference state that result was computed
     * for, and Long.MIN_VALUE forces the first computation.
     */
    private int automationCursor;
    private int automationNext = -1;
    private long automationCanvasRevision = Long.MIN_VALUE;
    private long automationReferenceRevision = Long.MIN_VALUE;
    /**
     * Null means nobody is ironing; otherwise ironStart is the game tick at which that player
     * began.
     */
    private UUID ironOwner;
    private long ironStart;

    /**
     * The getters return copies, so callers cannot change the stored sheet or pixels.
     */
    public ItemStack referencePaper(){return referencePaper.copy();}
    public int[] referencePixels(){return referencePixels.clone();}
    public long referenceRevision(){return referenceRevision;}

    /**
     * Re-reads the pixels from the new sheet, but bumps the revision only if they differ, so
     * mounting an identical pattern keeps the cached automation result.
     */
    private void setReference(ItemStack paper) {
        referencePaper = paper.copyWithCount(1);
        int[] next = BeadPatternPaper.pixels(referencePaper);
        if (!Arrays.equals(referencePixels, next)) {
            referencePixels = next;
            ++referenceRevision;
        }
    }

    /**
     * Hands the old stack to the caller, who becomes responsible for it. The revision moves only
     * if there were pixels to clear.
     */
    private ItemStack removeReference() {
        ItemStack paper = referencePaper;
        referencePaper = ItemStack.EMPTY;
        if (referencePixels.length > 0) {
            referencePixels = new int[0];
            ++referenceRevision;
        }
        return paper;
    }

    /**
     * Returns the next empty cell whose reference color has stock in the box, or -1. It answers -1
     * off the server, when removed, without a box, with paper on, with no board, with no
     * reference, when the reference does not cover exactly size×size cells, or while ironing.
     */
    private int nextAutomaticBead() {
        if (!(level instanceof ServerLevel) || isRemoved() || !canvas.box() || canvas.paper() || canvas.size() == 0
                || referencePaper.isEmpty()
                || referencePixels.length != canvas.size() * canvas.size() || ironing()) {
            return -1;
        }
        // The answer is reused while neither the canvas nor the reference revision has moved.
        if (automationCanvasRevision == canvas.revision && automationReferenceRevision == referenceRevision) {
            return automationNext;
        }
        automationCanvasRevision = canvas.revision;
        automationReferenceRevision = referenceRevision;
        automationNext = -1;
        int[] colors = canvas.colors();
        int[] available = canvas.availableStock();
        // Collects the colors of box slots that hold a valid color and have at least one bead
        // still available.
        HashSet<Integer> stocked = new HashSet<>();
        for (int slot = 0; slot < colors.length; slot++) {
            if (BeadPalette.valid(colors[slot]) && available[slot] > 0) stocked.add(colors[slot]);
        }
        int length = referencePixels.length;
        // The scan wraps from the cursor: with length 16 and cursor 14 it checks cells 14, 15, 0,
        // 1 … 13, taking the first that is empty and stocked.
        for (int offset = 0; offset < length; offset++) {
            int index = Math.floorMod(automationCursor + offset, length);
            int color = referencePixels[index] - 1;
            if (stocked.contains(color) && canvas.pixel(index) == 0) {
                automationNext = index;
                break;
            }
        }
        return automationNext;
    }
    public boolean canPlaceFromReference(){return nextAutomaticBead() >= 0;}
    /**
     * Paper needs an uncovered board with beads. An iron needs a covered board with beads and an
     * obtainable artwork item. Any other held item falls through to reference placement.
     */
    public boolean canUseAutomatically(ItemStack held) {
        if (!(level instanceof ServerLevel) || isRemoved() || ironing()) return false;
        if (held.is(PegboardContent.PAPER.get())) return !canvas.paper() && canvas.size() > 0
                && canvas.hasBeads();
        if (held.is(PegboardContent.IRON.get())) return canvas.paper() && canvas.size() > 0
                && canvas.hasBeads() && ItemAvailability.canObtain(PegboardContent.ARTWORK.get());
        return canPlaceFromReference();
    }
    /**
     * The argument is the acting player, and its main-hand item picks the action. A player in
     * another level is refused.
     */
    public boolean useAutomatically(ServerPlayer hand) {
        ItemStack held = hand.getMainHandItem();
        if (hand.level() != level || !canUseAutomatically(held)) return false;
        if (held.is(PegboardContent.PAPER.get())) {
            if (!canvas.cover()) return false;
            held.shrink(1);
            changed(); sound(SoundEvents.BOOK_PAGE_TURN,.7F,1.2F);particles();return true;
        }
        if (held.is(PegboardContent.IRON.get())) {
            // The artwork is built from the current pixels and spawned above the table with a
            // small upward push. The canvas is finished and the iron damaged only after the entity
            // was added, so a failed spawn leaves the board as it was.
            ItemEntity output = new ItemEntity(level,
                    worldPosition.getX()+.5,worldPosition.getY()+1.1,worldPosition.getZ()+.5,
                    PegboardItem.artwork(canvas.size(),canvas.pixels()));
            output.setDefaultPickUpDelay();output.setDeltaMovement(0,.12,0);
            if (!level.addFreshEntity(output)) return false;
            canvas.finish();held.hurtAndBreak(1,hand, EquipmentSlot.MAINHAND);changed();sound(SoundEvents.ANVIL_USE,.7F,1.6F);particles();return true;
        }
        return placeFromReference();
    }
    /**
     * Turns the row-major index into a column and row: with size 16, index 37 becomes column 5,
     * row 2. The color is the reference pixel minus one.
     */
    public boolean placeFromReference() {
        int index = nextAutomaticBead();
        if (index < 0) return false;
        if (!canvas.placeAutomatic(index % canvas.size(), index / canvas.size(),
                referencePixels[index] - 1)) return false;
        // Moves the cursor past the placed cell, wrapping to 0 after the last one, so the next
        // scan resumes there.
        automationCursor = (index + 1) % referencePixels.length;
        changed(); sound(SoundEvents.BAMBOO_PLACE,.35F,1.4F); return true;
    }

    public PegboardTableBlockEntity(BlockPos pos, BlockState state){super(PegboardContent.BLOCK_ENTITY.get(),pos,state);}

    @Override public Component getDisplayName(){return Component.translatable("block.soldarel.pegboard_table");}

    @Override public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player){return new PegboardMenu(id,inventory,this);}

    /**
     * Checks and cleans up at once: it clears the owner when that player is gone, dead, no longer
     * using the iron, not aiming at this table, or more than 80 ticks past the start.
     */
    public boolean ironing(){
        if(ironOwner==null || level==null) return false;
        Player player=level.getPlayerByUUID(ironOwner);
        if(player==null || !player.isAlive() || !player.isUsingItem() || !player.getUseItem().is(PegboardContent.IRON.get()) || !BeadIronItem.targets(player,worldPosition) || level.getGameTime()-ironStart>80){ironOwner=null;return false;}
        return true;
    }

    /**
     * Needs a covered board with beads and an obtainable artwork. Pending canvas actions are
     * cancelled before the owner and start tick are recorded.
     */
    public boolean startIron(Player player){
        if(ironing() || !canvas.paper() || canvas.size()==0 || !canvas.hasBeads()) return false;
        if (!ItemAvailability.canObtain(PegboardContent.ARTWORK.get())) return false;
        canvas.cancelAll(); ironOwner=player.getUUID(); ironStart=level.getGameTime(); changed(); return true;
    }
    /**
     * Only the player who started ironing can cancel it.
     */
    public void cancelIron(Player player){
        if(player.getUUID().equals(ironOwner)){ironOwner=null;changed();}
    }

    /**
     * Tick-based finish: needs the owner and at least 59 game ticks since startIron.
     */
    public boolean finishIron(Player player){
        if(!player.getUUID().equals(ironOwner) || level.getGameTime()-ironStart<59) return false;
        return completeIron(player);
    }

    /**
     * Use-duration finish: needs at least 60 use ticks from the caller, and rechecks that the
     * owner still holds the iron and aims at this table.
     */
    public boolean finishIron(Player player, int useTicks) {
        if (useTicks < 60 || !player.getUUID().equals(ironOwner) || !player.isUsingItem()
                || !player.getUseItem().is(PegboardContent.IRON.get())
                || !BeadIronItem.targets(player, worldPosition)) return false;
        return completeIron(player);
    }

    /**
     * If artwork cannot be obtained, the lock is released and nothing is produced. Otherwise the
     * size is read before finish() returns the pixels, and an empty pixel array yields no item.
     */
    private boolean completeIron(Player player) {
        if (!ItemAvailability.canObtain(PegboardContent.ARTWORK.get())) {
            ironOwner = null;
            changed();
            return false;
        }
        int size = canvas.size();
        int[] pixels = canvas.finish();
        ironOwner = null;
        if (pixels.length == 0) return false;
        give(player, PegboardItem.artwork(size, pixels));
        changed(); sound(SoundEvents.ANVIL_USE,.7F,1.6F);particles();return true;
    }

    /**
     * Maps an upward-facing hit to a box slot color, or -1. Example: local x 0.17 and z 0.5 give
     * x=(0.17-0.04)/0.26=0.5 and y=(0.91-0.5)/0.82=0.5. With 4 columns and 2 rows this gives
     * column 2 and row 1-1=0, so slot 2. Rows are flipped because y grows as z shrinks.
     */
    private int boxColorAt(BlockHitResult hit){
        if(!canvas.box() || hit.getDirection()!=net.minecraft.core.Direction.UP) return -1;
        double x=(hit.getLocation().x-worldPosition.getX()-BOX_RENDER_X)/BOX_RENDER_WIDTH;
        double y=(BOX_RENDER_Z-(hit.getLocation().z-worldPosition.getZ()))/BOX_RENDER_DEPTH;
        if(x<0 || x>=1 || y<0 || y>=1) return -1;
        int columns=PegboardCanvas.boxColumns(canvas.boxSlots());
        int rows=PegboardCanvas.boxRows(canvas.boxSlots());
        int column=Math.min(columns-1,(int)(x*columns));
        int row=rows-1-Math.min(rows-1,(int)(y*rows));
        int color=canvas.colors()[row*columns+column];
        return BeadPalette.valid(color)?color:-1;
    }

    /**
     * Order of checks: sneaking with a reference takes the reference back first. Ironing then
     * blocks everything. After that come filling an empty bag from the box, recording onto plain
     * paper, mounting pattern paper, sneaking removal, opening the menu, and finally installing
     * the held component.
     */
    public void interact(Player player, InteractionHand hand, BlockHitResult hit){
        if(level==null || level.isClientSide || player.isSpectator()) return;
        if(player.isShiftKeyDown() && !referencePaper.isEmpty()){
            returnExisting(player,removeReference());
            changed();sound(SoundEvents.BOOK_PAGE_TURN,.6F,1.2F);return;
        }
        if(ironing()){message(player,"busy");return;}
        ItemStack held=player.getItemInHand(hand);
        if(!player.isShiftKeyDown() && held.is(PegboardContent.EMPTY_BAG.get())){
            int color=boxColorAt(hit);
            if(color>=0){
                if (!ItemAvailability.canObtain(PegboardContent.BAG.get())) return;
                // The bag is filled with however many beads of that color were available. The
                // filled bag replaces the held item when it ran out, otherwise it is given to the
                // player.
                int count=canvas.takeAvailable(color);
                if(count<=0){message(player,"bag_color_empty");return;}
                ItemStack filled=PegboardItem.bag(color,count);
                held.shrink(1);
                if(held.isEmpty()) player.setItemInHand(hand,filled); else give(player,filled);
                changed();sound(SoundEvents.BUNDLE_INSERT,.7F,1.2F);particles();return;
            }
        }
        if(!player.isShiftKeyDown() && held.is(net.minecraft.world.item.Items.PAPER)){
            // Records the current canvas onto a new pattern sheet. An empty result means there is
            // nothing to record, and the plain paper is used up only after the sheet is known to
            // be obtainable.
            ItemStack reference=BeadPatternPaper.record(canvas);
            if(reference.isEmpty()){message(player,"record_empty");return;}
            if (!ItemAvailability.canObtain(reference)) return;
            held.shrink(1);
            if(held.isEmpty()) player.setItemInHand(hand,reference); else give(player,reference);
            sound(SoundEvents.BOOK_PAGE_TURN,.6F,1.2F);return;
        }
        if(!player.isShiftKeyDown() && held.is(PegboardContent.PATTERN_PAPER.get())){
            // The sheet must match the mounted board size (0 is rejected), and only one reference
            // can be mounted at a time.
            int size=BeadPatternPaper.size(held);
            if(size==0 || size!=canvas.size()){message(player,"record_size");return;}
            if(!referencePaper.isEmpty()){message(player,"record_occupied");return;}
            setReference(held);
            held.shrink(1);
            changed();sound(SoundEvents.BOOK_PAGE_TURN,.6F,1.2F);return;
        }
        PegboardItem component=held.getItem() instanceof PegboardItem item?item:null;
        if(player.isShiftKeyDown()){
            canvas.cancelAll();
            // A held component targets the box only if it is a box item. With an empty hand, the
            // box is targeted when there is no board or the hit lies in the left third of the
            // block (local x below 0.33).
            boolean boxTarget=component!=null ? component.boxSlots()>0
                    :canvas.box() && (canvas.size()==0 || hit.getLocation().x-worldPosition.getX()<.33);
            // Removes one part per click: the paper cover first, then the box if targeted, then
            // the board, then the box as a last resort.
            if(canvas.paper()){canvas.uncover();returnExisting(player,new ItemStack(PegboardContent.PAPER.get()));}
            else if(boxTarget && canvas.box()) returnExisting(player,PegboardItem.box(canvas.removeBox()));
            else if(canvas.size()!=0){
                if(canvas.paper()) returnExisting(player,new ItemStack(PegboardContent.PAPER.get()));
                returnExisting(player,new ItemStack(PegboardContent.board(canvas.removeBoard())));}
            else if(canvas.box()) returnExisting(player,PegboardItem.box(canvas.removeBox()));
            changed();sound(SoundEvents.BUNDLE_REMOVE_ONE,.6F,1.2F);particles();return;
        }
        if(component==null || component.kind==PegboardItem.Kind.ARTWORK || component.kind==PegboardItem.Kind.EMPTY_BAG){
            // The block position is written to the open-menu buffer so the client menu can find
            // this table.
            if(player instanceof ServerPlayer server) server.openMenu(this,buffer->buffer.writeBlockPos(worldPosition));
            return;
        }
        boolean ok=false;
        // A bag is exchanged for an empty bag afterwards, so it is refused up front when empty
        // bags cannot be obtained.
        if (component.kind == PegboardItem.Kind.BAG
                && !ItemAvailability.canObtain(PegboardContent.EMPTY_BAG.get())) return;
        // Items with a board size install a board. Other kinds are handled by the switch, and a
        // bag is randomized before its color and count are read.
        if(component.boardSize()!=0) ok=canvas.installBoard(component.boardSize());
        else switch(component.kind){
            case BOX,BOX_PLUS -> ok=canvas.installBox(PegboardData.box(PegboardItem.data(held),component.boxSlots()));
            case PAPER -> ok=canvas.cover();
            case BAG -> {
                PegboardItem.randomize(held,level.random);
                ok=canvas.fill(PegboardItem.color(held),PegboardItem.beadCount(held));
            }
            default->{}
        }
        if(ok){
            held.shrink(1);
            changed();
            if (component.kind == PegboardItem.Kind.BAG) {
                ItemStack empty = new ItemStack(PegboardContent.EMPTY_BAG.get());
                if (held.isEmpty()) player.setItemInHand(hand, empty); else give(player, empty);
            }
            sound(component.kind==PegboardItem.Kind.PAPER?SoundEvents.BOOK_PAGE_TURN:SoundEvents.BUNDLE_INSERT,.7F,1.2F);
            particles();
        }else message(player,component.kind==PegboardItem.Kind.BAG&&canvas.box()?"box_full":"order");
    }

    /**
     * Cancels pending canvas actions, then drops the reference sheet higher up and each part that
     * is present at 0.8 above the block.
     */
    public void dropComponents(){
        if(level==null || level.isClientSide) return;
        canvas.cancelAll();
        if (!referencePaper.isEmpty()) Containers.dropItemStack(level,worldPosition.getX()+.5,worldPosition.getY()+1.1,worldPosition.getZ()+.5,removeReference());
        if(canvas.box()) Containers.dropItemStack(level,worldPosition.getX()+.5,worldPosition.getY()+.8,worldPosition.getZ()+.5,PegboardItem.box(canvas.removeBox()));
        if(canvas.paper()) Containers.dropItemStack(level,worldPosition.getX()+.5,worldPosition.getY()+.8,worldPosition.getZ()+.5,new ItemStack(PegboardContent.PAPER.get()));
        if(canvas.size()!=0) Containers.dropItemStack(level,worldPosition.getX()+.5,worldPosition.getY()+.8,worldPosition.getZ()+.5,new ItemStack(PegboardContent.board(canvas.removeBoard())));
    }

    /**
     * Items go to the player only if ItemAvailability allows them; returnExisting hands back
     * stacks without that check.
     */
    public static void give(Player player, ItemStack stack) {
        if (ItemAvailability.canObtain(stack)) returnExisting(player, stack);
    }

    /**
     * In creative mode the stack is merged into matching inventory stacks, then split into free
     * slots, and any remainder is dropped. Otherwise Inventory.add is used, and the player drops
     * whatever does not fit.
     */
    private static void returnExisting(Player player, ItemStack stack) {
        if (player.getAbilities().instabuild) {
            for (ItemStack owned : player.getInventory().items) {
                if (stack.isEmpty()) break;
                if (!ItemStack.isSameItemSameComponents(owned, stack)) continue;
                int moved = Math.min(stack.getCount(), owned.getMaxStackSize() - owned.getCount());
                if (moved > 0) {
                    owned.grow(moved);
                    stack.shrink(moved);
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
            return;
        }
        if(!player.getInventory().add(stack)) player.drop(stack,false);
    }
    public static void message(Player player, String key){player.displayClientMessage(Component.translatable("message.soldarel.pegboard."+key),true);}
    public void sound(net.minecraft.sounds.SoundEvent event,float volume,float pitch){if(level!=null) level.playSound(null,worldPosition,event,net.minecraft.sounds.SoundSource.BLOCKS,volume,pitch);}
    public void particles(){if(level instanceof ServerLevel server) server.sendParticles(ParticleTypes.HAPPY_VILLAGER,worldPosition.getX()+.5,worldPosition.getY()+1.08,worldPosition.getZ()+.5,4,.2,.06,.2,0);}

    /**
     * Flag 3 combines a neighbor update with sending the change to clients, which then receive
     * getUpdateTag.
     */
    public void changed(){
        setChanged();
        if(level!=null) level.sendBlockUpdated(worldPosition,getBlockState(),getBlockState(),3);
    }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries){
        super.saveAdditional(tag,registries);
        tag.putInt("BoardSize",canvas.size());PegboardData.writePixels(tag,canvas.pixels());PegboardData.writeBox(tag,new PegboardCanvas.BoxContents(canvas.colors(),canvas.stock()));
        tag.putBoolean("HasBox",canvas.box());tag.putBoolean("Paper",canvas.paper());
        // saveOptional lets an empty reference be written, so the tag is always present.
        tag.put("ReferencePaper",referencePaper.saveOptional(registries));
    }

    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries){
        super.loadAdditional(tag,registries);
        canvas.load(tag.getInt("BoardSize"),PegboardData.pixels(tag),tag.getBoolean("HasBox"),PegboardData.box(tag),tag.getBoolean("Paper"));
        ItemStack reference = ItemStack.parseOptional(registries,tag.getCompound("ReferencePaper"));
        // A reference is kept only when its size is positive and equals the loaded board size.
        // This keeps referencePixels matching the canvas area, which nextAutomaticBead relies on.
        if (BeadPatternPaper.size(reference) > 0 && BeadPatternPaper.size(reference) == canvas.size()) {
            setReference(reference);
        } else {
            removeReference();
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients get the full saved state (board, pixels, box, paper and reference) in each
        // update.
        return saveWithoutMetadata(registries);
    }

    @Override public ClientboundBlockEntityDataPacket getUpdatePacket(){return ClientboundBlockEntityDataPacket.create(this);}
}

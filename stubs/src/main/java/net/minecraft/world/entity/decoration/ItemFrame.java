// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.entity.decoration;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A frame hung on a block face, holding one item. */
public class ItemFrame extends Entity {
    protected BlockPos pos = BlockPos.ZERO;
    protected Direction direction = Direction.SOUTH;
    private ItemStack item = ItemStack.EMPTY;
    private int rotation;

    public ItemFrame(EntityType<? extends ItemFrame> type, Level level) {
        super(type, level);
    }

    public ItemFrame(EntityType<? extends ItemFrame> type, Level level, BlockPos pos, Direction direction) {
        super(type, level);
        this.pos = pos;
        this.direction = direction;
        setPos(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    public BlockPos getPos() {
        return pos;
    }

    public Direction getDirection() {
        return direction;
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack stack) {
        setItem(stack, true);
    }

    public void setItem(ItemStack stack, boolean updateNeighbours) {
        this.item = stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1);
    }

    /** Sounds are not kept by the stand-in. */
    @Nullable
    public SoundEvent getBreakSound() {
        return null;
    }

    public void playPlacementSound() {
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation % 8;
    }

    public boolean hasFramedMap() {
        // Always false in this stub, even with a filled map in the frame, unlike Minecraft.
        return false;
    }

    /**
     * Always true in this stub, unlike Minecraft, which checks the block behind the frame and any
     * overlapping entities.
     */
    public boolean survives() {
        return true;
    }

    /**
     * Drops nothing in this stub, unlike Minecraft, which drops the held item and the frame itself
     * unless the breaker is in creative mode.
     */
    public void dropItem(Entity breaker) {
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        tag.putLong("Pos", pos.asLong());
        tag.putByte("Facing", (byte) direction.ordinal());
        if (!item.isEmpty()) {
            tag.put("Item", item.save(registryAccess()));
        }
        tag.putByte("ItemRotation", (byte) rotation);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        pos = BlockPos.of(tag.getLong("Pos"));
        direction = Direction.values()[Math.floorMod(tag.getByte("Facing"), Direction.values().length)];
        item = tag.contains("Item", 10) ? ItemStack.parseOptional(registryAccess(), tag.getCompound("Item")) : ItemStack.EMPTY;
        rotation = tag.getByte("ItemRotation");
    }
}

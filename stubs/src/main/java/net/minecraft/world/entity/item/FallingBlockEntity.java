// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.entity.item;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A block falling as an entity: it falls straight under gravity (no collision) and lands on the first non-air block. */
public class FallingBlockEntity extends Entity {
    private BlockState blockState = Blocks.AIR.defaultBlockState();
    public int time;
    public boolean dropItem = true;
    @Nullable
    public CompoundTag blockData;
    private boolean hurtEntities;
    private float fallDamagePerDistance;
    private int fallDamageMax = 40;
    private BlockPos startPos = BlockPos.ZERO;

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) {
        super(type, level);
    }

    private FallingBlockEntity(Level level, double x, double y, double z, BlockState state) {
        this(EntityType.FALLING_BLOCK, level);
        this.blockState = state;
        setPos(x, y, z);
        setStartPos(blockPosition());
        setOldPosAndRot();
    }

    /** Turns the block at the position into a falling block entity added to the level. */
    public static FallingBlockEntity fall(Level level, BlockPos pos, BlockState state) {
        FallingBlockEntity entity = new FallingBlockEntity(level, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, state);
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        level.addFreshEntity(entity);
        return entity;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    public void setStartPos(BlockPos pos) {
        this.startPos = pos;
    }

    public void setHurtsEntities(float fallDamagePerDistance, int fallDamageMax) {
        // These settings are kept but never used or saved in this stub, unlike Minecraft, which
        // damages entities under the landing block and saves them.
        this.hurtEntities = true;
        this.fallDamagePerDistance = fallDamagePerDistance;
        this.fallDamageMax = fallDamageMax;
    }

    public void disableDrop() {
        this.dropItem = false;
    }

    /**
     * Falls under gravity; once it comes down onto a block that is not air it sets its block there, with the saved
     * block-entity data merged into the new block entity, and is discarded.
     */
    @Override
    public void tick() {
        if (blockState.isAir()) {
            discard();
            return;
        }
        time++;
        setDeltaMovement(getDeltaMovement().add(0.0, -0.04, 0.0));
        move(MoverType.SELF, getDeltaMovement());
        BlockPos pos = blockPosition();
        if (!level().isClientSide && getDeltaMovement().y < 0 && !level().getBlockState(pos.below()).isAir()) {
            setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
            discard();
            // If the block cannot be placed, nothing drops in this stub, unlike Minecraft, which
            // drops it as an item when dropItem and the entity-drop game rule allow.
            if (level().getBlockState(pos).canBeReplaced() && level().setBlock(pos, blockState, 3) && blockData != null
                    && level().getBlockEntity(pos) instanceof BlockEntity blockEntity) {
                CompoundTag merged = blockEntity.saveWithoutMetadata(level().registryAccess());
                merged.merge(blockData);
                blockEntity.loadWithComponents(merged, level().registryAccess());
                blockEntity.setChanged();
            }
        } else if (!level().isClientSide && time > 600) {
            discard();
        }
        setDeltaMovement(getDeltaMovement().scale(0.98));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        blockState = NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), tag.getCompound("BlockState"));
        time = tag.getInt("Time");
        if (tag.contains("DropItem", 99)) {
            dropItem = tag.getBoolean("DropItem");
        }
        if (tag.contains("TileEntityData", 10)) {
            blockData = tag.getCompound("TileEntityData").copy();
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.put("BlockState", NbtUtils.writeBlockState(blockState));
        tag.putInt("Time", time);
        tag.putBoolean("DropItem", dropItem);
        if (blockData != null) {
            tag.put("TileEntityData", blockData);
        }
    }
}

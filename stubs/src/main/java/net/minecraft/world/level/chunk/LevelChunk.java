// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.common.world.AuxiliaryLightManager;
import net.neoforged.neoforge.common.world.LevelChunkAuxiliaryLightManager;

/** A chunk of a level: holds its blocks by section and its block entities by position. */
public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final LevelChunkAuxiliaryLightManager auxLightManager = new LevelChunkAuxiliaryLightManager();

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level);
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Positions outside build height give void air here, but Minecraft's LevelChunk gives
        // plain air, and void air comes from Level's own check.
        if (level.isOutsideBuildHeight(pos)) {
            return Blocks.VOID_AIR.defaultBlockState();
        }
        return sections[getSectionIndex(pos.getY())].getBlockState(pos.getX(), pos.getY(), pos.getZ());
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /** Sets a block; runs the old block's onRemove and the new one's onPlace and makes its block entity. Null if nothing changed. */
    @Nullable
    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean movedByPiston) {
        if (level.isOutsideBuildHeight(pos)) {
            return null;
        }
        // No heightmap, lighting or block-entity ticker updates happen here, but Minecraft does
        // all three when a block changes.
        BlockState old = sections[getSectionIndex(pos.getY())].setBlockState(pos.getX(), pos.getY(), pos.getZ(), state);
        if (old == state) {
            return null;
        }
        if (!level.isClientSide) {
            old.onRemove(level, pos, state, movedByPiston);
        } else if (!old.is(state.getBlock()) && old.hasBlockEntity()) {
            removeBlockEntity(pos);
        }
        if (!getBlockState(pos).is(state.getBlock())) {
            return null;
        }
        if (!level.isClientSide && !level.captureBlockSnapshots) {
            state.onPlace(level, pos, old, movedByPiston);
        }
        if (state.hasBlockEntity()) {
            BlockEntity blockEntity = blockEntities.get(pos);
            if (blockEntity != null && !blockEntity.getType().isValid(state)) {
                removeBlockEntity(pos);
                blockEntity = null;
            }
            if (blockEntity == null) {
                blockEntity = ((EntityBlock) state.getBlock()).newBlockEntity(pos.immutable(), state);
                if (blockEntity != null) {
                    setBlockEntity(blockEntity);
                }
            } else {
                blockEntity.setBlockState(state);
            }
        }
        setUnsaved(true);
        return old;
    }

    @Nullable
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        // This stub creates a missing block entity on the spot, but Minecraft's
        // getBlockEntity(pos) only looks up existing or pending ones and otherwise returns null.
        BlockEntity blockEntity = blockEntities.get(pos);
        if (blockEntity == null) {
            BlockState state = getBlockState(pos);
            if (state.hasBlockEntity()) {
                blockEntity = ((EntityBlock) state.getBlock()).newBlockEntity(pos.immutable(), state);
                if (blockEntity != null) {
                    setBlockEntity(blockEntity);
                }
            }
        }
        return blockEntity;
    }

    /** Puts a block entity at its position; it gets this chunk's level and its onLoad runs. */
    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        if (!getBlockState(pos).hasBlockEntity()) {
            return;
        }
        blockEntity.setLevel(level);
        blockEntity.clearRemoved();
        BlockEntity old = blockEntities.put(pos.immutable(), blockEntity);
        if (old != null && old != blockEntity) {
            old.setRemoved();
        }
        blockEntity.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos);
        if (removed != null) {
            removed.setRemoved();
        }
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }

    public Set<BlockPos> getBlockEntitiesPos() {
        return blockEntities.keySet();
    }

    public AuxiliaryLightManager getAuxLightManager() {
        return auxLightManager;
    }
}

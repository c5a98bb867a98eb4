/*
 * Presents a level in which one position holds a given host state instead of its real block, for
 * model and tint code that asks about that position. At pos the view reports the host state and
 * its fluid, no block entity and empty model data. Every other position, and all light, shade,
 * tint and height queries, pass straight to the wrapped level.
 */
package com.soldarel.client.vermin;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.common.world.AuxiliaryLightManager;

final class VerminInfestedModelView implements BlockAndTintGetter {
    private final BlockAndTintGetter level;
    private final BlockPos pos;
    private final BlockState host;

    VerminInfestedModelView(BlockAndTintGetter level, BlockPos pos,
            BlockState host) {
        this.level = level;
        // Stored immutable so a mutable position passed in cannot later move the substituted spot.
        this.pos = pos.immutable();
        this.host = host;
    }

    @Override
    public BlockState getBlockState(BlockPos target) {
        return pos.equals(target) ? host : level.getBlockState(target);
    }

    @Override
    public FluidState getFluidState(BlockPos target) {
        return pos.equals(target)
                ? host.getFluidState() : level.getFluidState(target);
    }

    @Nullable
    @Override
    public BlockEntity getBlockEntity(BlockPos target) {
        // No block entity at pos, so host model code does not find the infested block's own entity
        // there.
        return pos.equals(target) ? null : level.getBlockEntity(target);
    }

    @Override
    public ModelData getModelData(BlockPos target) {
        // Empty data at pos keeps the infested block's own properties, including its host key,
        // away from host code.
        return pos.equals(target)
                ? ModelData.EMPTY : level.getModelData(target);
    }

    @Nullable
    @Override
    public AuxiliaryLightManager getAuxLightManager(ChunkPos pos) {
        return level.getAuxLightManager(pos);
    }

    @Override
    public float getShade(Direction direction, boolean shade) {
        return level.getShade(direction, shade);
    }

    @Override
    public float getShade(float normalX, float normalY, float normalZ,
            boolean shade) {
        return level.getShade(normalX, normalY, normalZ, shade);
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return level.getLightEngine();
    }

    @Override
    public int getBlockTint(BlockPos target, ColorResolver resolver) {
        // Tint lookups are not redirected, so biome colours still come from the real level.
        return level.getBlockTint(target, resolver);
    }

    @Override
    public int getBrightness(LightLayer layer, BlockPos target) {
        return level.getBrightness(layer, target);
    }

    @Override
    public int getRawBrightness(BlockPos target, int environment) {
        return level.getRawBrightness(target, environment);
    }

    @Override
    public int getHeight() {
        return level.getHeight();
    }

    @Override
    public int getMinBuildHeight() {
        return level.getMinBuildHeight();
    }
}

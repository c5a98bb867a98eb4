/*
 * Lets a Create deployer run a pegboard table's automatic use. table finds a table that has a
 * downward-facing deployer two blocks above it, ready asks whether the held stack can be used, and
 * use performs the action through the given server player.
 */
package com.soldarel.compat;

import com.soldarel.content.pegboard.PegboardTableBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public final class CreatePegboard {
    private static final ResourceLocation DEPLOYER =
            ResourceLocation.fromNamespaceAndPath("create", "deployer");

    public static boolean ready(PegboardTableBlockEntity table, ItemStack held) {
        return table.canUseAutomatically(held);
    }

    public static void use(PegboardTableBlockEntity table, ServerPlayer hand) {
        table.useAutomatically(hand);
    }

    // the table at target, if a downward-facing Create deployer sits two blocks above it
    public static PegboardTableBlockEntity table(Level level, BlockPos target, Direction facing) {
        // Works only on the server, and only when both the target and the block two above it are
        // loaded, so the state and block entity reads below touch only loaded chunks.
        if (!(level instanceof ServerLevel) || facing != Direction.DOWN || !level.hasChunkAt(target)
                || !level.hasChunkAt(target.above(2))) {
            return null;
        }
        BlockState source = level.getBlockState(target.above(2));
        // The deployer is matched by its registry id. hasProperty guards getValue, which throws
        // for blocks without that property.
        if (!BuiltInRegistries.BLOCK.getKey(source.getBlock()).equals(DEPLOYER)
                || !source.hasProperty(BlockStateProperties.FACING)
                || source.getValue(BlockStateProperties.FACING) != Direction.DOWN) {
            return null;
        }
        // Returns null when the target holds no pegboard table block entity.
        return level.getBlockEntity(target) instanceof PegboardTableBlockEntity table ? table : null;
    }

    private CreatePegboard() {
    }
}

// Stand-in for NeoForge 21.1 (not the real loader): only what soldarel calls.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Something a block offers, asked for by position and a context (often a side); answered by its providers. */
public final class BlockCapability<T, C> {
    private final List<IBlockCapabilityProvider<T, C>> providers = new ArrayList<>();

    private BlockCapability() {
    }

    public static <T, C> BlockCapability<T, C> create(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        return new BlockCapability<>();
    }

    public static <T> BlockCapability<T, Direction> createSided(ResourceLocation name, Class<T> typeClass) {
        return create(name, typeClass, Direction.class);
    }

    void addProvider(IBlockCapabilityProvider<T, C> provider) {
        providers.add(provider);
    }

    /** Asks each provider in turn; the first answer wins. */
    @Nullable
    public T getCapability(Level level, BlockPos pos, @Nullable BlockState state, @Nullable BlockEntity blockEntity, C context) {
        BlockState found = state != null ? state : level.getBlockState(pos);
        BlockEntity entity = blockEntity != null ? blockEntity : level.getBlockEntity(pos);
        for (IBlockCapabilityProvider<T, C> provider : providers) {
            T result = provider.getCapability(level, pos, found, entity, context);
            if (result != null) {
                return result;
            }
        }
        return null;
    }
}

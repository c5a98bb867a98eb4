/*
 * Defines a crop block with ages 0 through 4, each with a taller outline shape, and glutinous rice
 * as its seed item. Bone meal advances it one age at a time. When a player breaks a fully grown
 * crop on the server, an extra pile of rice is dropped, raised by Fortune on the main-hand item,
 * unless ItemAvailability.canObtain rejects the rice.
 */
package com.soldarel.content;

import com.soldarel.Soldarel;
import com.soldarel.ItemAvailability;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class GlutinousRiceCropBlock extends CropBlock {
    public static final int MAX_AGE = 4;
    /**
     * This custom 0..4 property replaces CropBlock's own age; getAgeProperty and
     * createBlockStateDefinition both return it so the state and the growth logic agree.
     */
    public static final IntegerProperty AGE = IntegerProperty.create("age", 0, MAX_AGE);
    /**
     * Indexed by age, so the array needs MAX_AGE + 1 entries; heights are 4, 7, 11, 13 and 15
     * pixels over a 12-pixel-wide footprint.
     */
    private static final VoxelShape[] SHAPES = new VoxelShape[]{
            Block.box(2.0D, 0.0D, 2.0D, 14.0D, 4.0D, 14.0D),
            Block.box(2.0D, 0.0D, 2.0D, 14.0D, 7.0D, 14.0D),
            Block.box(2.0D, 0.0D, 2.0D, 14.0D, 11.0D, 14.0D),
            Block.box(2.0D, 0.0D, 2.0D, 14.0D, 13.0D, 14.0D),
            Block.box(2.0D, 0.0D, 2.0D, 14.0D, 15.0D, 14.0D)
    };

    public GlutinousRiceCropBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(AGE, 0));
    }

    @Override
    protected ItemLike getBaseSeedId() {
        return Soldarel.GLUTINOUS_RICE.get();
    }

    @Override
    public IntegerProperty getAgeProperty() {
        return AGE;
    }

    @Override
    public int getMaxAge() {
        return MAX_AGE;
    }

    @Override
    protected int getBonemealAgeIncrease(Level level) {
        // Bone meal adds exactly one age, so four uses take a fresh crop to maturity.
        return 1;
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide() && level instanceof ServerLevel serverLevel && isMaxAge(state)) {
            int fortune = player.getMainHandItem().getEnchantmentLevel(serverLevel.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.FORTUNE));
            // The base count is 2 or 3. Fortune clamped to 1..6 adds nextInt(level + 1), so
            // Fortune III adds 0 to 3, for a total of 2 to 6.
            int count = 2 + serverLevel.random.nextInt(2);
            if (fortune > 0) {
                count += serverLevel.random.nextInt(Mth.clamp(fortune, 1, 6) + 1);
            }
            // When rice is not obtainable, this extra drop is skipped entirely.
            if (ItemAvailability.canObtain(Soldarel.GLUTINOUS_RICE.get())) {
                popResource(serverLevel, pos, new ItemStack(Soldarel.GLUTINOUS_RICE.get(), count));
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Relies on age staying within 0..4 to index SHAPES.
        return SHAPES[getAge(state)];
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AGE);
    }
}

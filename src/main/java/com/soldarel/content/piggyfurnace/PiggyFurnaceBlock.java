/*
 * Defines a furnace block whose state holds a horizontal facing, a lit flag and a mood value from
 * 0 to 2, with a small variant that is shorter and changes some effects. The block delegates
 * storage and work to PiggyFurnaceBlockEntity: it creates that entity, ticks it only on the server
 * and opens its menu when a player uses the block. When the block is replaced by a different
 * block, the server has the entity run its removal logic, drop its contents and award experience,
 * and then plays break effects.
 */
package com.soldarel.content.piggyfurnace;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class PiggyFurnaceBlock extends BaseEntityBlock {

    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty LIT = BlockStateProperties.LIT;
    public static final IntegerProperty MOOD = IntegerProperty.create("mood", 0, 2);

    /**
     * Fixed per instance and read by the shape, removal drops, death-sound pitch and flame height,
     * so both variants share one state definition.
     */
    public final boolean small;

    public PiggyFurnaceBlock(boolean small, BlockBehaviour.Properties properties) {
        super(properties);
        this.small = small;
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(LIT, false).setValue(MOOD, 0));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        // The lambda captures this block's small flag, because the properties alone cannot carry
        // it.
        return simpleCodec(properties -> new PiggyFurnaceBlock(small, properties));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LIT, MOOD);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front faces the placer: a player looking north places a block whose FACING is south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is turned into the rotation that maps the current facing to its mirrored
        // facing, and then reuses rotate.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Block.box works in sixteenths, so the small variant is a full-width slab 9/16 of a block
        // tall.
        return small ? Block.box(0, 0, 0, 16, 9, 16) : Shapes.block();
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        return new ItemStack(PiggyFurnaceContent.ITEM.get());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PiggyFurnaceBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // With no client ticker, all furnace logic runs on the server and clients only see the
        // resulting block state.
        return level.isClientSide ? null : createTickerHelper(type, PiggyFurnaceContent.ENTITY.get(), (tickLevel, tickPos, tickState, entity) -> PiggyFurnaceBlockEntity.tick(tickLevel, tickPos, tickState, entity));
    }

    private void open(Level level, BlockPos pos, Player player) {
        // Only the server opens the menu, and only if the block entity at pos is really a furnace.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof PiggyFurnaceBlockEntity furnace) {
            player.openMenu(furnace);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        open(level, pos, player);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        open(level, pos, player);
        // Any held item also just opens the menu, and returning success stops the held stack from
        // being used on the block.
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        // Skipped when the new state is the same block, which is only a state change, on the
        // client, and while the furnace's growing flag is set.
        if (!state.is(next.getBlock()) && level instanceof ServerLevel server && level.getBlockEntity(pos) instanceof PiggyFurnaceBlockEntity furnace && !furnace.growing) {
            furnace.died(server);
            // Drops and experience come before super.onRemove, which removes the block entity at
            // pos when the block changes.
            Containers.dropContents(level, pos, furnace);
            furnace.awardExperience(server, pos.getCenter(), null);
            if (small) {
                popResource(level, pos, new ItemStack(Items.COBBLESTONE, 4));
            }
            server.playSound(null, pos, SoundEvents.PIG_DEATH, SoundSource.BLOCKS, 0.8F, small ? 1.4F : 1.0F);
            server.playSound(null, pos, SoundEvents.STONE_BREAK, SoundSource.BLOCKS, 1.0F, 1.0F);
            server.sendParticles(ParticleTypes.POOF, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 16, 0.4, 0.3, 0.4, 0.02);
            // Tells comparators that the fill-based signal from getAnalogOutputSignal has changed
            // now that the contents are gone.
            level.updateNeighbourForOutputSignal(pos, this);
        }
        super.onRemove(state, level, pos, next, moving);
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        if (!state.getValue(LIT)) {
            return;
        }
        Direction facing = state.getValue(FACING);
        // Flames sit 0.52 blocks from the centre, just outside the front face: a block facing east
        // gives x = pos.x + 1.02 and z = pos.z + 0.5.
        double x = pos.getX() + 0.5 + facing.getStepX() * 0.52;
        double z = pos.getZ() + 0.5 + facing.getStepZ() * 0.52;
        // Random one-in-ten chance per display tick, so the crackle is occasional while smoke and
        // flame appear every tick the block is lit.
        if (random.nextInt(10) == 0) {
            level.playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, SoundEvents.FURNACE_FIRE_CRACKLE, SoundSource.BLOCKS, 1.0F, 1.0F, false);
        }
        level.addParticle(ParticleTypes.SMOKE, x, pos.getY() + (small ? 0.25 : 0.4), z, 0.0, 0.0, 0.0);
        level.addParticle(ParticleTypes.FLAME, x, pos.getY() + (small ? 0.25 : 0.4), z, 0.0, 0.0, 0.0);
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        // Comparator strength comes from how full the block entity's container is.
        return AbstractContainerMenu.getRedstoneSignalFromBlockEntity(level.getBlockEntity(pos));
    }
}

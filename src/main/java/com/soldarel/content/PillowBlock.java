/*
 * A low, horizontally facing block that behaves as a bed: a plain click starts sleep on it. When
 * the config turns off spawn setting, the player's previous respawn point is restored afterwards.
 * Each block carries a color and a block entity whose buckwheat flag is set from the enchantment
 * on the placed stack. PillowColor maps each color name to a wool id and a pillow id.
 */
package com.soldarel.content;

import com.soldarel.SoldarelConfig;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class PillowBlock extends HorizontalDirectionalBlock implements EntityBlock
{
    /**
     * The codec always builds a white pillow, because the color is not part of the codec.
     */
    public static final MapCodec<PillowBlock> CODEC = simpleCodec(properties -> new PillowBlock(PillowColor.WHITE, properties));
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    private final PillowColor color;

    public PillowBlock(final PillowColor color, final BlockBehaviour.Properties properties)
    {
        super(properties);
        this.color = color;
        // Placed states override this facing through getStateForPlacement.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    public PillowColor color()
    {
        return this.color;
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec()
    {
        return CODEC;
    }

    @Override
    public BlockState getStateForPlacement(final BlockPlaceContext context)
    {
        // Faces back toward the player who placed it.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(final BlockState state)
    {
        return RenderShape.MODEL;
    }

    @Override
    protected VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context)
    {
        // A 12×4×6-pixel box lying along X for north/south and rotated for east/west. UP and DOWN
        // cannot occur with a horizontal facing and are listed only to make the switch complete.
        return switch (state.getValue(FACING))
        {
            case NORTH, SOUTH -> Block.box(2.0D, 0.0D, 5.0D, 14.0D, 4.0D, 11.0D);
            case WEST, EAST -> Block.box(5.0D, 0.0D, 2.0D, 11.0D, 4.0D, 14.0D);
            case UP, DOWN -> Shapes.empty();
        };
    }

    @Override
    protected VoxelShape getCollisionShape(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context)
    {
        // Collision uses the same box as the outline.
        return getShape(state, level, pos, context);
    }

    @Override
    public boolean isBed(final BlockState state, final BlockGetter level, final BlockPos pos, final LivingEntity sleeper)
    {
        // Every pillow state counts as a bed for the sleeping logic.
        return true;
    }

    @Override
    public Direction getBedDirection(final BlockState state, final LevelReader level, final BlockPos pos)
    {
        return state.getValue(FACING);
    }

    /**
     * Left empty: there is no occupied property, so occupancy is not recorded.
     */
    @Override
    public void setBedOccupied(final BlockState state, final Level level, final BlockPos pos, final LivingEntity sleeper, final boolean occupied)
    {
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state)
    {
        return new PillowBlockEntity(pos, state);
    }

    @Override
    public void setPlacedBy(final Level level, final BlockPos pos, final BlockState state, @Nullable final LivingEntity placer, final ItemStack stack)
    {
        // Server side only. The buckwheat flag comes from the stack's enchantment as PillowManager
        // reads it.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof PillowBlockEntity pillow)
        {
            pillow.setBuckwheat(PillowManager.hasBuckwheatEnchantment(stack, level));
        }
    }

    @Override
    protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos, final Player player, final BlockHitResult hitResult)
    {
        // Sneaking passes, leaving the click to other interactions.
        if (player.isShiftKeyDown())
        {
            return InteractionResult.PASS;
        }
        // The client reports success while the server handles the sleep.
        if (level.isClientSide())
        {
            return InteractionResult.SUCCESS;
        }
        if (!(player instanceof ServerPlayer serverPlayer))
        {
            return InteractionResult.CONSUME;
        }

        // Captured before sleeping, because starting sleep in a bed can replace the respawn point.
        final ResourceKey<Level> oldRespawnDimension = serverPlayer.getRespawnDimension();
        final BlockPos oldRespawnPos = serverPlayer.getRespawnPosition();
        final float oldRespawnAngle = serverPlayer.getRespawnAngle();
        final boolean oldRespawnForced = serverPlayer.isRespawnForced();
        if (!SoldarelConfig.COMMON.pillowSleepSetsSpawn.get())
        {
            // Temporary flag that lasts only for the startSleepInBed call. It is removed right
            // after, whether sleep worked or not.
            serverPlayer.getPersistentData().putBoolean("SoldarelSuppressPillowSpawnMessage", true);
        }
        // Marked before the attempt, so the mark is already present while sleep begins; the
        // failure branch clears it again.
        PillowManager.markGroundPillowSleep(serverPlayer, pos);
        // The Left side holds the reason sleep failed. Its message is shown in the action bar.
        serverPlayer.startSleepInBed(pos).ifLeft(problem ->
        {
            PillowManager.clearSleepMarks(serverPlayer);
            serverPlayer.displayClientMessage(problem.getMessage(), true);
        });
        serverPlayer.getPersistentData().remove("SoldarelSuppressPillowSpawnMessage");
        if (!SoldarelConfig.COMMON.pillowSleepSetsSpawn.get())
        {
            // Puts back the respawn data captured above, undoing any spawn change made by the
            // sleep.
            serverPlayer.setRespawnPosition(oldRespawnDimension, oldRespawnPos, oldRespawnAngle, oldRespawnForced, false);
        }
        // Played on every server-side click, including failed sleep attempts.
        level.playSound(null, pos, SoundEvents.WOOL_PLACE, SoundSource.BLOCKS, 0.45F, 0.85F);
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder)
    {
        builder.add(FACING);
    }

    /**
     * Serialized by its lowercase name.
     */
    public enum PillowColor implements StringRepresentable
    {
        WHITE("white", "minecraft:white_wool"),
        ORANGE("orange", "minecraft:orange_wool"),
        MAGENTA("magenta", "minecraft:magenta_wool"),
        LIGHT_BLUE("light_blue", "minecraft:light_blue_wool"),
        YELLOW("yellow", "minecraft:yellow_wool"),
        LIME("lime", "minecraft:lime_wool"),
        PINK("pink", "minecraft:pink_wool"),
        GRAY("gray", "minecraft:gray_wool"),
        LIGHT_GRAY("light_gray", "minecraft:light_gray_wool"),
        CYAN("cyan", "minecraft:cyan_wool"),
        PURPLE("purple", "minecraft:purple_wool"),
        BLUE("blue", "minecraft:blue_wool"),
        BROWN("brown", "minecraft:brown_wool"),
        GREEN("green", "minecraft:green_wool"),
        RED("red", "minecraft:red_wool"),
        BLACK("black", "minecraft:black_wool");

        private final String name;
        private final String woolId;

        PillowColor(final String name, final String woolId)
        {
            this.name = name;
            this.woolId = woolId;
        }

        public String woolId()
        {
            return woolId;
        }

        public String pillowId()
        {
            // For example, LIGHT_BLUE gives "light_blue_pillow".
            return name + "_pillow";
        }

        @Override
        public String getSerializedName()
        {
            return name;
        }

        /**
         * Linear search. Unknown or null names fall back to WHITE instead of failing.
         */
        public static PillowColor byName(final String name)
        {
            for (final PillowColor color : values())
            {
                if (color.name.equals(name))
                {
                    return color;
                }
            }
            return WHITE;
        }
    }
}

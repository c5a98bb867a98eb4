/*
 * Implements a desk block that faces one horizontal direction and can pair with a neighbouring
 * desk into a left/right double desk, the same way chests pair. Its block entity holds the desk's
 * storage and the items placed on its top: book stacks, pillows, clocks, workstation blocks and
 * light-emitting blocks. Both use handlers turn the hit point into block-local coordinates and ask
 * the block entity which surface stack and item sit under it. They then try a fixed chain of
 * handlers, and the first one that succeeds ends the interaction. If none succeeds, the click
 * opens a crafting grid or the desk storage. Breaking, silk-touch packing, falling and removal
 * each decide whether the contents spill out or travel inside a single packed item.
 */
package com.soldarel.content;

import com.soldarel.Soldarel;
import com.soldarel.SoldarelConfig;
import com.mojang.serialization.MapCodec;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Fallable;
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
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Implements Fallable so that onBrokenAfterFall is called when a falling desk entity breaks
 * instead of landing as a block.
 */
public class SchoolDeskBlock extends BaseEntityBlock implements Fallable {
    /**
     * Built from the single-argument constructor, so block properties are the only data the codec
     * carries; codec() returns it.
     */
    public static final MapCodec<SchoolDeskBlock> CODEC = simpleCodec(SchoolDeskBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<ChestType> TYPE = BlockStateProperties.CHEST_TYPE;
    /**
     * Holds a value from 0 to 15 inclusive; the constructor defaults it to 0, and placement keeps
     * that default because getStateForPlacement starts from defaultBlockState.
     */
    public static final IntegerProperty LIGHT = IntegerProperty.create("light", 0, 15);

    private static final Component CRAFTING_TITLE = Component.translatable("container.crafting");
    private static final Component CHEST_TITLE = Component.translatable("block.soldarel.school_desk");

    /**
     * Measured in pixels, this box overhangs the block by one pixel on both sides along X and is
     * 12 pixels deep (Z 2 to 14) at full height. Z 2 to 14 is symmetric about the centre, so the
     * south-facing desk can reuse the same box.
     */
    private static final VoxelShape NORTH_SHAPE =
            Block.box(-1.0, 0.0, 2.0, 17.0, 16.0, 14.0);
    private static final VoxelShape SOUTH_SHAPE = NORTH_SHAPE;
    /**
     * The north box with X and Z swapped, used for desks facing along the X axis; it is symmetric
     * as well, so east shares it.
     */
    private static final VoxelShape WEST_SHAPE =
            Block.box(2.0, 0.0, -1.0, 14.0, 16.0, 17.0);
    private static final VoxelShape EAST_SHAPE = WEST_SHAPE;

    /**
     * A fresh desk is unpaired, faces north and has a light value of 0, until placement or
     * neighbour updates change it.
     */
    public SchoolDeskBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(TYPE, ChestType.SINGLE)
                .setValue(LIGHT, 0));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every desk position gets its own SchoolDeskBlockEntity; storage, surface stacks and
        // alarms all live there rather than in the block state.
        return new SchoolDeskBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> blockEntityType) {
        // Ticks only on the server; createTickerHelper returns null when the requested type is not
        // the desk's registered entity type, so other types never receive this ticker.
        return level.isClientSide() ? null : createTickerHelper(blockEntityType,
                Soldarel.SCHOOL_DESK_BLOCK_ENTITY.get(),
                (tickLevel, tickPos, tickState, tickEntity) ->
                        SchoolDeskBlockEntity.serverTick(tickLevel, tickPos, tickState, tickEntity));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock renders as invisible by default, so without this override the desk model
        // would not be drawn.
        return RenderShape.MODEL;
    }

    /**
     * Decides facing and pairing at placement time. The desk faces the player, because the
     * opposite of the player's horizontal direction is taken. A sneaking click on the side of an
     * unpaired desk makes the new desk copy that desk's facing and pair with it. Without sneaking,
     * the desk pairs automatically with an unpaired neighbour to its left or right that already
     * has the same facing. A sneaking placement that finds no partner stays SINGLE, because the
     * automatic step below is skipped while secondaryUse is true.
     */
    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        ChestType chestType = ChestType.SINGLE;
        Direction facing = context.getHorizontalDirection().getOpposite();
        boolean secondaryUse = context.isSecondaryUseActive();
        Direction clickedFace = context.getClickedFace();

        // Only a horizontal clicked face can mean a side-by-side partner; a click on a top or
        // bottom face never pairs here.
        if (clickedFace.getAxis().isHorizontal() && secondaryUse) {
            Direction partnerFacing = candidatePartnerFacing(context, clickedFace.getOpposite());
            // The partner's facing must lie across the clicked axis, so the new desk ends up
            // beside the partner and not in front of or behind it. Example: the partner faces
            // north and its east face is clicked. The clicked face is EAST, so the new desk looks
            // WEST toward its partner. NORTH counter-clockwise is WEST, so the result is RIGHT.
            if (partnerFacing != null && partnerFacing.getAxis() != clickedFace.getAxis()) {
                facing = partnerFacing;
                chestType = partnerFacing.getCounterClockWise() == clickedFace.getOpposite()
                        ? ChestType.RIGHT
                        : ChestType.LEFT;
            }
        }

        // The clockwise neighbour makes this desk LEFT and the counter-clockwise neighbour makes
        // it RIGHT. These are the same sides getConnectedDirection reports, so both halves agree
        // on where their partner is.
        if (chestType == ChestType.SINGLE && !secondaryUse) {
            if (facing == candidatePartnerFacing(context, facing.getClockWise())) {
                chestType = ChestType.LEFT;
            } else if (facing == candidatePartnerFacing(context, facing.getCounterClockWise())) {
                chestType = ChestType.RIGHT;
            }
        }

        return defaultBlockState().setValue(FACING, facing).setValue(TYPE, chestType);
    }

    /**
     * Keeps the pairing consistent as neighbours change. An unpaired desk adopts the opposite half
     * type when a same-facing desk next to it already claims it as partner, for example a RIGHT
     * neighbour makes it LEFT. When the side this desk is connected to no longer holds a desk, the
     * desk falls back to SINGLE. For a SINGLE desk, getConnectedDirection reports the
     * counter-clockwise side, so a change there just sets SINGLE again.
     */
    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                     LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        if (neighborState.is(this) && direction.getAxis().isHorizontal()) {
            ChestType neighborType = neighborState.getValue(TYPE);
            if (state.getValue(TYPE) == ChestType.SINGLE
                    && neighborType != ChestType.SINGLE
                    && state.getValue(FACING) == neighborState.getValue(FACING)
                    && getConnectedDirection(neighborState) == direction.getOpposite()) {
                return state.setValue(TYPE, neighborType.getOpposite());
            }
        } else if (getConnectedDirection(state) == direction) {
            return state.setValue(TYPE, ChestType.SINGLE);
        }

        return super.updateShape(state, direction, neighborState, level, pos, neighborPos);
    }

    /**
     * Returns a facing only for an unpaired desk on that side, so a desk already in a pair cannot
     * be claimed by a third one; every other case gives null.
     */
    @Nullable
    private Direction candidatePartnerFacing(BlockPlaceContext context, Direction direction) {
        BlockState state = context.getLevel().getBlockState(context.getClickedPos().relative(direction));
        return state.is(this) && state.getValue(TYPE) == ChestType.SINGLE ? state.getValue(FACING) : null;
    }

    /**
     * Returns the side where the partner sits: clockwise of the facing for LEFT, otherwise
     * counter-clockwise. Example: a desk facing north that is LEFT connects EAST.
     */
    public static Direction getConnectedDirection(BlockState state) {
        Direction facing = state.getValue(FACING);
        return state.getValue(TYPE) == ChestType.LEFT ? facing.getClockWise() : facing.getCounterClockWise();
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Rotation turns both halves together, so their left/right roles stay valid and only
        // FACING changes.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror reverses handedness, so any real mirror swaps LEFT and RIGHT after turning the
        // facing. SINGLE maps to itself under getOpposite, so unpaired desks keep their type.
        BlockState rotated = state.rotate(mirror.getRotation(state.getValue(FACING)));
        return mirror == Mirror.NONE ? rotated : rotated.setValue(TYPE, rotated.getValue(TYPE).getOpposite());
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // LIGHT is part of the state definition even though placement never sets it; leaving it
        // out would make every setValue(LIGHT, …) throw.
        builder.add(FACING, TYPE, LIGHT);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The default branch covers SOUTH; HORIZONTAL_FACING never yields UP or DOWN.
        VoxelShape shape = switch (state.getValue(FACING)) {
            case NORTH -> NORTH_SHAPE;
            case WEST -> WEST_SHAPE;
            case EAST -> EAST_SHAPE;
            default -> SOUTH_SHAPE;
        };

        // Each book stack on the surface adds its own box on top of the desk body. When the block
        // entity is absent or of another type, only the body shape is used.
        if (level.getBlockEntity(pos) instanceof SchoolDeskBlockEntity desk) {
            for (SchoolDeskBlockEntity.BookStack stack : desk.getBookStacks()) {
                shape = Shapes.or(shape, bookShape(stack));
            }
        }
        return shape;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Collision uses the same combined shape, so entities rest on top of book stacks instead
        // of sinking through them.
        return getShape(state, level, pos, context);
    }

    /**
     * Converts a stack's block-fraction position to pixels and builds an axis-aligned box 5.44 px
     * wide along X and 3.84 px along Z, centred on it. The box starts at the desk top (16 px) and
     * grows 0.8 px per counted item. Example: x 0.5, z 0.5, size 4 gives X 5.28 to 10.72, Z 6.08
     * to 9.92 and Y 16 to 19.2.
     */
    private static VoxelShape bookShape(SchoolDeskBlockEntity.BookStack stack) {
        double halfWidth = 2.72;
        double halfDepth = 1.92;
        double minX = stack.x() * 16.0 - halfWidth;
        double maxX = stack.x() * 16.0 + halfWidth;
        double minZ = stack.z() * 16.0 - halfDepth;
        double maxZ = stack.z() * 16.0 + halfDepth;
        double maxY = 16.0 + stack.size() * 0.05 * 16.0;
        return Block.box(minX, 16.0, minZ, maxX, maxY, maxZ);
    }

    /**
     * Runs the handler chain for a click with an item in hand, and the order decides which action
     * wins. The clock comes first, so tone items set an alarm instead of being placed. Attachment
     * removal comes before book taking, so a sneaking click on a jukebox or note block pulls its
     * record or shell first. Placing an item is tried last, so clicking a workstation with a
     * placeable item opens the workstation.
     */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
                                              BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (level.getBlockEntity(pos) instanceof SchoolDeskBlockEntity desk) {
            // The hit location minus the block origin gives coordinates in block units, normally 0
            // to 1 inside the block. The desk shape overhangs by 1/16, so X or Z can fall slightly
            // outside that range. The block entity maps these coordinates to the stack and item
            // under the cursor.
            double localX = hit.getLocation().x - pos.getX();
            double localZ = hit.getLocation().z - pos.getZ();
            double localY = hit.getLocation().y - pos.getY();
            SchoolDeskBlockEntity.BookStack surfaceStack = desk.getSurfaceStack(localX, localZ);
            ItemStack surfaceItem = desk.getSurfaceItem(localX, localZ, localY);

            // Spectators cannot change anything, so only menus are offered to them; when nothing
            // opens, the game continues to the no-item interaction.
            if (player.isSpectator()) {
                return openSpectatorDeskMenu(desk, surfaceItem, surfaceStack, level, pos, player, localY)
                        ? ItemInteractionResult.sidedSuccess(level.isClientSide())
                        : ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
            }

            if (surfaceStack != null && surfaceItem != null
                    && tryUseSurfaceClock(stack, surfaceItem, surfaceStack, desk, level, player)) {
                return ItemInteractionResult.sidedSuccess(level.isClientSide());
            }

            if (surfaceStack != null && player.isShiftKeyDown()
                    && tryTakeSurfaceAttachment(surfaceItem, surfaceStack, desk, level, player)) {
                return ItemInteractionResult.sidedSuccess(level.isClientSide());
            }

            boolean shiftTakePressed = player.isShiftKeyDown();
            // The client cannot tell whether a book will be taken, so it reports success
            // unconditionally. The server passes when takeBook finds nothing to remove.
            if (shiftTakePressed && !desk.getBookStacks().isEmpty()) {
                if (!level.isClientSide() && !desk.takeBook(localX, localZ, localY, player)) {
                    return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
                }
                return ItemInteractionResult.sidedSuccess(level.isClientSide());
            }

            if (surfaceItem != null && tryOpenSurfaceBook(surfaceItem, level, player, hand)) {
                return ItemInteractionResult.sidedSuccess(level.isClientSide());
            }

            if (surfaceStack != null && surfaceItem != null
                    && tryUseSurfaceMusicBlock(surfaceItem, stack, surfaceStack, desk, level, pos, player)) {
                return ItemInteractionResult.sidedSuccess(level.isClientSide());
            }

            if (surfaceStack != null && surfaceItem != null
                    && tryUseSurfaceCauldron(surfaceItem, stack, surfaceStack, desk, level, player, hand)) {
                return ItemInteractionResult.sidedSuccess(level.isClientSide());
            }

            if (surfaceStack != null && surfaceItem != null
                    && tryOpenSurfaceWorkstation(surfaceItem, surfaceStack, desk, level, pos, player)) {
                return ItemInteractionResult.sidedSuccess(level.isClientSide());
            }

            // Items are placed only when the top face is hit. The client reports success without
            // checking, while the server lets addSurfaceItem decide where the item goes.
            if (isDeskStackItem(stack, level, pos) && hit.getDirection() == Direction.UP) {
                if (!level.isClientSide() && desk.addSurfaceItem(stack, localX, localZ, player)) {
                    // Checked after every successful placement: five or more functional block
                    // types on the desk triggers the advancement for server-side players.
                    if (desk.functionalBlockTypeCount() >= 5 && player instanceof ServerPlayer serverPlayer) {
                        Soldarel.awardAdvancement(serverPlayer, Soldarel.INTEGRATION_ADVANCEMENT,
                                "five_workstations");
                    }
                }
                return ItemInteractionResult.sidedSuccess(level.isClientSide());
            }
        }
        // When the block entity is missing or no handler accepts the click, the default result
        // lets the game go on to useWithoutItem.
        return super.useItemOn(stack, state, level, pos, player, hand, hit);
    }

    /**
     * Decides whether a held item can be placed on the desk: books, pillows, clocks, listed
     * workstations, or any block whose default state gives off light.
     */
    private static boolean isDeskStackItem(ItemStack stack, Level level, BlockPos pos) {
        return isBook(stack)
                || stack.getItem() instanceof PillowItem
                || stack.is(Items.CLOCK)
                || isSupportedSurfaceBlock(stack, level, pos);
    }

    private static boolean isBook(ItemStack stack) {
        return stack.is(Items.BOOK)
                || stack.is(Items.WRITABLE_BOOK)
                || stack.is(Items.WRITTEN_BOOK)
                || stack.is(Items.ENCHANTED_BOOK)
                || stack.is(Items.KNOWLEDGE_BOOK);
    }

    private static boolean isSupportedSurfaceBlock(ItemStack stack, Level level, BlockPos pos) {
        if (stack.getItem() instanceof BlockItem blockItem) {
            Block block = blockItem.getBlock();
            if (isSupportedVanillaWorkstation(block)) {
                return true;
            }
            // Only the block's default state is checked, at the desk's own position, so a block
            // that emits light only in other states does not count.
            return block.defaultBlockState().getLightEmission(level, pos) > 0;
        }
        return false;
    }

    /**
     * Lists the vanilla blocks with special desk behaviour. tryOpenSurfaceWorkstation uses the
     * list to pick a menu, tryUseSurfaceMusicBlock uses it to keep workstation blocks from
     * becoming note shells, and isSupportedSurfaceBlock uses it to allow placement.
     */
    public static boolean isSupportedVanillaWorkstation(Block block) {
        return block == Blocks.CRAFTING_TABLE
                || block == Blocks.NOTE_BLOCK
                || block == Blocks.JUKEBOX
                || block == Blocks.FURNACE
                || block == Blocks.BLAST_FURNACE
                || block == Blocks.SMOKER
                || block == Blocks.ANVIL
                || block == Blocks.CHIPPED_ANVIL
                || block == Blocks.DAMAGED_ANVIL
                || block == Blocks.STONECUTTER
                || block == Blocks.ENCHANTING_TABLE
                || block == Blocks.GRINDSTONE
                || block == Blocks.SMITHING_TABLE
                || block == Blocks.LOOM
                || block == Blocks.BREWING_STAND
                || block == Blocks.CAULDRON
                || block == Blocks.BARREL
                || block == Blocks.CHEST
                || block == Blocks.TRAPPED_CHEST
                || block == Blocks.ENDER_CHEST;
    }

    /**
     * Only written and writable books have a reading screen. The GUI is opened from the server,
     * and both sides return true so the click counts as handled.
     */
    private static boolean tryOpenSurfaceBook(ItemStack stack, Level level, Player player, InteractionHand hand) {
        if (!stack.is(Items.WRITTEN_BOOK) && !stack.is(Items.WRITABLE_BOOK)) {
            return false;
        }
        if (!level.isClientSide()) {
            player.openItemGui(stack, hand);
        }
        return true;
    }

    /**
     * Treats the surface stack's water level, from 0 to 3, like a vanilla cauldron. A water bucket
     * fills it to 3 when it is below full, and an empty bucket drains it only when it is full. A
     * glass bottle removes one level, and a water potion adds one. createFilledResult swaps or
     * adds the returned container in the same way vanilla item use does. Example: at level 2, a
     * bottle leaves 1 and gives a water bottle.
     */
    private static boolean tryUseSurfaceCauldron(ItemStack surfaceItem, ItemStack held,
                                                 SchoolDeskBlockEntity.BookStack surfaceStack,
                                                 SchoolDeskBlockEntity desk, Level level,
                                                 Player player, InteractionHand hand) {
        // Any surface item other than a cauldron block item makes this handler step aside, so the
        // chain continues.
        if (!(surfaceItem.getItem() instanceof BlockItem blockItem) || blockItem.getBlock() != Blocks.CAULDRON) {
            return false;
        }
        if (held.is(Items.WATER_BUCKET) && surfaceStack.cauldronWaterLevel() < 3) {
            if (!level.isClientSide()) {
                surfaceStack.setCauldronWaterLevel(3);
                desk.setChanged();
                player.setItemInHand(hand, ItemUtils.createFilledResult(held, player, new ItemStack(Items.BUCKET)));
                level.playSound(null, player.blockPosition(), SoundEvents.BUCKET_EMPTY, SoundSource.BLOCKS, 1.0F, 1.0F);
            }
            return true;
        }
        if (held.is(Items.BUCKET) && surfaceStack.cauldronWaterLevel() == 3) {
            if (!level.isClientSide()) {
                surfaceStack.setCauldronWaterLevel(0);
                desk.setChanged();
                player.setItemInHand(hand, ItemUtils.createFilledResult(held, player, new ItemStack(Items.WATER_BUCKET)));
                level.playSound(null, player.blockPosition(), SoundEvents.BUCKET_FILL, SoundSource.BLOCKS, 1.0F, 1.0F);
            }
            return true;
        }
        if (held.is(Items.GLASS_BOTTLE) && surfaceStack.cauldronWaterLevel() > 0) {
            if (!level.isClientSide()) {
                surfaceStack.setCauldronWaterLevel(surfaceStack.cauldronWaterLevel() - 1);
                desk.setChanged();
                ItemStack waterBottle = PotionContents.createItemStack(Items.POTION, Potions.WATER);
                player.setItemInHand(hand, ItemUtils.createFilledResult(held, player, waterBottle));
                level.playSound(null, player.blockPosition(), SoundEvents.BOTTLE_FILL, SoundSource.BLOCKS, 1.0F, 1.0F);
            }
            return true;
        }
        if (isWaterPotion(held) && surfaceStack.cauldronWaterLevel() < 3) {
            if (!level.isClientSide()) {
                surfaceStack.setCauldronWaterLevel(surfaceStack.cauldronWaterLevel() + 1);
                desk.setChanged();
                player.setItemInHand(hand, ItemUtils.createFilledResult(held, player, new ItemStack(Items.GLASS_BOTTLE)));
                level.playSound(null, player.blockPosition(), SoundEvents.BOTTLE_EMPTY, SoundSource.BLOCKS, 1.0F, 1.0F);
            }
            return true;
        }
        return false;
    }

    /**
     * Handles jukebox and note block surface items. A held item with the jukebox-playable
     * component is handed to the jukebox. A tunable, non-workstation block item becomes the note
     * block's shell, and an empty hand tunes and plays it. Any other held item returns false, so
     * later handlers still get the click.
     */
    private static boolean tryUseSurfaceMusicBlock(ItemStack surfaceItem, ItemStack held,
                                                   SchoolDeskBlockEntity.BookStack surfaceStack,
                                                   SchoolDeskBlockEntity desk, Level level,
                                                   BlockPos pos, Player player) {
        if (!(surfaceItem.getItem() instanceof BlockItem blockItem)) {
            return false;
        }
        Block block = blockItem.getBlock();
        if (block == Blocks.JUKEBOX && held.get(DataComponents.JUKEBOX_PLAYABLE) != null) {
            // Returns true even if playJukeboxRecord refuses the item; setChanged runs only when
            // the record was accepted.
            if (!level.isClientSide() && surfaceStack.playJukeboxRecord(level, pos, player, held)) {
                desk.setChanged();
            }
            return true;
        }
        if (block == Blocks.NOTE_BLOCK) {
            // Workstation blocks are excluded, so holding one over a note block can still fall
            // through to the placing step.
            if (held.getItem() instanceof BlockItem heldBlock
                    && !isSupportedVanillaWorkstation(heldBlock.getBlock())
                    && heldBlock.getBlock().defaultBlockState().instrument().isTunable()) {
                if (!level.isClientSide() && surfaceStack.setNoteShell(held, player)) {
                    desk.setChanged();
                    level.playSound(null, pos, SoundEvents.WOOD_PLACE, SoundSource.BLOCKS, 0.8F, 1.25F);
                }
                return true;
            }
            if (held.isEmpty()) {
                if (!level.isClientSide()) {
                    surfaceStack.tuneAndPlayNote(level, pos, player);
                    desk.setChanged();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Handles a clock on the surface. A tone item sets the alarm tone, shows its name on the
     * action bar and, when the config allows, plays a preview. A sneaking click with any other
     * item returns false, so the chain reaches attachment and book taking. A plain click stops a
     * ringing alarm or otherwise passes +1000 to adjustAlarm.
     */
    private static boolean tryUseSurfaceClock(ItemStack heldItem, ItemStack surfaceItem,
                                              SchoolDeskBlockEntity.BookStack surfaceStack,
                                              SchoolDeskBlockEntity desk, Level level, Player player) {
        if (!surfaceItem.is(Items.CLOCK)) {
            return false;
        }

        SchoolDeskBlockEntity.BookStack.AlarmTone tone = alarmToneFor(heldItem);
        if (tone != null) {
            if (!level.isClientSide()) {
                // The held item itself is passed along with the tone; setAlarmTone decides what it
                // does with the item.
                surfaceStack.setAlarmTone(tone, heldItem);
                desk.setChanged();
                player.displayClientMessage(Component.translatable(tone.translationKey()), true);
                if (SoldarelConfig.COMMON.schoolDeskAlarmTonePreview.get()) {
                    level.playSound(null, desk.getBlockPos(), surfaceStack.alarmSoundPreview(),
                            SoundSource.BLOCKS, 0.8F, surfaceStack.alarmPitch());
                }
            }
            return true;
        }

        if (player.isShiftKeyDown()) {
            return false;
        }

        if (!level.isClientSide()) {
            // setChanged and the click sound run only when stopAlarm or adjustAlarm report a
            // change.
            boolean changed = surfaceStack.isAlarmRinging() ? surfaceStack.stopAlarm() : surfaceStack.adjustAlarm(1000);
            if (changed) {
                desk.setChanged();
                level.playSound(null, desk.getBlockPos(), SoundEvents.NOTE_BLOCK_HAT.value(),
                        SoundSource.BLOCKS, 0.7F, 1.4F);
            }
        }
        return true;
    }

    @Nullable
    private static SchoolDeskBlockEntity.BookStack.AlarmTone alarmToneFor(ItemStack stack) {
        if (stack.is(Items.APPLE)) {
            return SchoolDeskBlockEntity.BookStack.AlarmTone.APPLE;
        }
        if (stack.is(Blocks.BELL.asItem())) {
            return SchoolDeskBlockEntity.BookStack.AlarmTone.BELL;
        }
        if (stack.is(Blocks.SCULK_SHRIEKER.asItem())) {
            return SchoolDeskBlockEntity.BookStack.AlarmTone.SCULK_SHRIEKER;
        }
        if (stack.is(Blocks.TNT.asItem())) {
            return SchoolDeskBlockEntity.BookStack.AlarmTone.TNT;
        }
        if (stack.is(Items.GHAST_TEAR)) {
            return SchoolDeskBlockEntity.BookStack.AlarmTone.GHAST;
        }
        if (stack.is(Blocks.ANVIL.asItem())
                || stack.is(Blocks.CHIPPED_ANVIL.asItem())
                || stack.is(Blocks.DAMAGED_ANVIL.asItem())) {
            return SchoolDeskBlockEntity.BookStack.AlarmTone.ANVIL;
        }
        return null;
    }

    /**
     * Entry point for lowering a desk clock's alarm from outside the use handlers. It picks the
     * player's target within 5 blocks, ignoring fluids, and requires that target to be this desk.
     * A sneaking player confirms the alarm at the higher pitch, and anyone else passes -1000 at
     * the lower pitch. Returns true whenever a clock is targeted, even when nothing changed.
     */
    public static boolean tryDecreaseClockAlarm(Level level, BlockPos pos, Player player) {
        if (!(level.getBlockEntity(pos) instanceof SchoolDeskBlockEntity desk)) {
            return false;
        }
        HitResult result = player.pick(5.0, 0.0F, false);
        if (!(result instanceof BlockHitResult hit) || !hit.getBlockPos().equals(pos)) {
            return false;
        }
        double localX = hit.getLocation().x - pos.getX();
        double localZ = hit.getLocation().z - pos.getZ();
        double localY = hit.getLocation().y - pos.getY();
        SchoolDeskBlockEntity.BookStack stack = desk.getSurfaceStack(localX, localZ);
        ItemStack surfaceItem = desk.getSurfaceItem(localX, localZ, localY);
        if (stack == null || surfaceItem == null || !surfaceItem.is(Items.CLOCK)) {
            return false;
        }
        if (!level.isClientSide()) {
            boolean changed = player.isShiftKeyDown() ? stack.confirmAlarm() : stack.adjustAlarm(-1000);
            if (changed) {
                desk.setChanged();
                level.playSound(null, pos, SoundEvents.NOTE_BLOCK_HAT.value(),
                        SoundSource.BLOCKS, 0.7F, player.isShiftKeyDown() ? 1.4F : 0.8F);
            }
        }
        return true;
    }

    /**
     * Removes a jukebox record or a note block shell from a surface item. On the server it returns
     * true only when something was there, so an empty jukebox or note block lets the sneaking
     * click fall through to book taking. The client returns true for either block type.
     */
    private static boolean tryTakeSurfaceAttachment(@Nullable ItemStack surfaceItem,
                                                    SchoolDeskBlockEntity.BookStack surfaceStack,
                                                    SchoolDeskBlockEntity desk, Level level, Player player) {
        if (surfaceItem == null || !(surfaceItem.getItem() instanceof BlockItem blockItem)) {
            return false;
        }
        Block block = blockItem.getBlock();
        if (block == Blocks.JUKEBOX) {
            boolean hadRecord = !surfaceStack.jukeboxRecord().isEmpty();
            if (!level.isClientSide() && hadRecord
                    && surfaceStack.ejectJukeboxRecord(level, desk.getBlockPos(), player)) {
                desk.setChanged();
                level.playSound(null, player.blockPosition(), SoundEvents.ITEM_PICKUP, SoundSource.BLOCKS, 0.7F, 1.5F);
            }
            return hadRecord || level.isClientSide();
        }
        if (block == Blocks.NOTE_BLOCK) {
            boolean hadShell = !surfaceStack.noteShell().isEmpty();
            if (!level.isClientSide() && hadShell && surfaceStack.takeNoteShell(player)) {
                desk.setChanged();
                level.playSound(null, player.blockPosition(), SoundEvents.ITEM_PICKUP, SoundSource.BLOCKS, 0.7F, 1.5F);
            }
            return hadShell || level.isClientSide();
        }
        return false;
    }

    /**
     * Only plain potion items qualify, so splash and lingering bottles do not. A missing potion
     * component reads as EMPTY, which holds no potion and gives false.
     */
    private static boolean isWaterPotion(ItemStack stack) {
        return stack.is(Items.POTION)
                && stack.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY)
                .potion()
                .map(potion -> potion.is(Potions.WATER))
                .orElse(false);
    }

    /**
     * Opens the menu matching a workstation item on the desk surface. The client returns true
     * straight away, and only the server builds the menu. Each title comes from the surface item's
     * hover name, except the ender chest's, which uses the standard ender chest title.
     */
    private static boolean tryOpenSurfaceWorkstation(ItemStack stack,
                                                     SchoolDeskBlockEntity.BookStack surfaceStack,
                                                     SchoolDeskBlockEntity desk, Level level,
                                                     BlockPos pos, Player player) {
        if (!(stack.getItem() instanceof BlockItem blockItem)) {
            return false;
        }
        Block block = blockItem.getBlock();
        if (!isSupportedVanillaWorkstation(block)) {
            return false;
        }
        if (level.isClientSide()) {
            return true;
        }

        // Furnace, blast furnace and smoker all read the surface stack's furnaceContainer and
        // furnaceData, so their inputs, outputs and progress stay with that stack.
        if (block == Blocks.FURNACE) {
            return openSurfaceMenu(player, desk, surfaceStack, new SimpleMenuProvider(
                    (id, inventory, menuPlayer) -> new SchoolDeskVirtualMenus.Furnace(
                            id, inventory, surfaceStack.furnaceContainer(desk), surfaceStack.furnaceData()),
                    stack.getHoverName()));
        }
        if (block == Blocks.BLAST_FURNACE) {
            return openSurfaceMenu(player, desk, surfaceStack, new SimpleMenuProvider(
                    (id, inventory, menuPlayer) -> new SchoolDeskVirtualMenus.BlastFurnace(
                            id, inventory, surfaceStack.furnaceContainer(desk), surfaceStack.furnaceData()),
                    stack.getHoverName()));
        }
        if (block == Blocks.SMOKER) {
            return openSurfaceMenu(player, desk, surfaceStack, new SimpleMenuProvider(
                    (id, inventory, menuPlayer) -> new SchoolDeskVirtualMenus.Smoker(
                            id, inventory, surfaceStack.furnaceContainer(desk), surfaceStack.furnaceData()),
                    stack.getHoverName()));
        }
        // Stateless stations such as crafting, anvil, stonecutter, grindstone, smithing and loom
        // are given a ContainerLevelAccess at the desk position.
        if (block == Blocks.CRAFTING_TABLE) {
            return openSurfaceMenu(player, desk, surfaceStack, new SimpleMenuProvider(
                    (id, inventory, menuPlayer) -> new SchoolDeskVirtualMenus.Crafting(
                            id, inventory, ContainerLevelAccess.create(level, pos)),
                    stack.getHoverName()));
        }
        if (block == Blocks.ANVIL || block == Blocks.CHIPPED_ANVIL || block == Blocks.DAMAGED_ANVIL) {
            return openSurfaceMenu(player, desk, surfaceStack, new SimpleMenuProvider(
                    (id, inventory, menuPlayer) -> new SchoolDeskVirtualMenus.Anvil(
                            id, inventory, ContainerLevelAccess.create(level, pos)),
                    stack.getHoverName()));
        }
        if (block == Blocks.STONECUTTER) {
            return openSurfaceMenu(player, desk, surfaceStack, new SimpleMenuProvider(
                    (id, inventory, menuPlayer) -> new SchoolDeskVirtualMenus.Stonecutter(
                            id, inventory, ContainerLevelAccess.create(level, pos)),
                    stack.getHoverName()));
        }
        // The enchanting menu gets an access one block above the desk, along with the count of
        // readable books on the desk.
        if (block == Blocks.ENCHANTING_TABLE) {
            return openSurfaceMenu(player, desk, surfaceStack, new SimpleMenuProvider(
                    (id, inventory, menuPlayer) -> new SchoolDeskVirtualMenus.Enchantment(
                            id, inventory, ContainerLevelAccess.create(level, pos.above()),
                            desk.countReadableBooks()),
                    stack.getHoverName()));
        }
        if (block == Blocks.GRINDSTONE) {
            return openSurfaceMenu(player, desk, surfaceStack, new SimpleMenuProvider(
                    (id, inventory, menuPlayer) -> new SchoolDeskVirtualMenus.Grindstone(
                            id, inventory, ContainerLevelAccess.create(level, pos)),
                    stack.getHoverName()));
        }
        if (block == Blocks.SMITHING_TABLE) {
            return openSurfaceMenu(player, desk, surfaceStack, new SimpleMenuProvider(
                    (id, inventory, menuPlayer) -> new SchoolDeskVirtualMenus.Smithing(
                            id, inventory, ContainerLevelAccess.create(level, pos)),
                    stack.getHoverName()));
        }
        if (block == Blocks.LOOM) {
            return openSurfaceMenu(player, desk, surfaceStack, new SimpleMenuProvider(
                    (id, inventory, menuPlayer) -> new SchoolDeskVirtualMenus.Loom(
                            id, inventory, ContainerLevelAccess.create(level, pos)),
                    stack.getHoverName()));
        }
        if (block == Blocks.BREWING_STAND) {
            return openSurfaceMenu(player, desk, surfaceStack, new SimpleMenuProvider(
                    (id, inventory, menuPlayer) -> new SchoolDeskVirtualMenus.BrewingStand(
                            id, inventory, surfaceStack.brewingContainer(desk), surfaceStack.brewingData()),
                    stack.getHoverName()));
        }
        // Barrel and both chest types open the surface stack's own storageContainer, shown as 3
        // rows.
        if (block == Blocks.BARREL || block == Blocks.CHEST || block == Blocks.TRAPPED_CHEST) {
            return openSurfaceMenu(player, desk, surfaceStack, new SimpleMenuProvider(
                    (id, inventory, menuPlayer) -> new SchoolDeskVirtualMenus.Storage(
                            id, inventory, surfaceStack.storageContainer(desk), 3),
                    stack.getHoverName()));
        }
        if (block == Blocks.ENDER_CHEST) {
            // Uses the interacting player's own ender chest inventory, the same way a placed ender
            // chest does.
            return openSurfaceMenu(player, desk, surfaceStack, new SimpleMenuProvider(
                    (id, inventory, menuPlayer) -> ChestMenu.threeRows(id, inventory, player.getEnderChestInventory()),
                    Component.translatable("container.enderchest")));
        }
        return false;
    }

    /**
     * Opens the menu first and then records the player and surface stack on the desk with
     * trackSurfaceMenu. It always returns true, so callers can return its result directly.
     */
    private static boolean openSurfaceMenu(Player player, SchoolDeskBlockEntity desk,
                                           SchoolDeskBlockEntity.BookStack surfaceStack,
                                           MenuProvider provider) {
        player.openMenu(provider);
        desk.trackSurfaceMenu(player, surfaceStack);
        return true;
    }

    /**
     * Limits spectators to viewing. A workstation menu opens when one is targeted. Otherwise the
     * height of the hit chooses between crafting and storage, and the client returns true without
     * building anything.
     */
    private static boolean openSpectatorDeskMenu(SchoolDeskBlockEntity desk, ItemStack surfaceItem,
                                                 SchoolDeskBlockEntity.BookStack surfaceStack,
                                                 Level level, BlockPos pos, Player player, double localY) {
        if (surfaceStack != null && surfaceItem != null
                && tryOpenSurfaceWorkstation(surfaceItem, surfaceStack, desk, level, pos, player)) {
            return true;
        }
        if (level.isClientSide()) {
            return true;
        }
        // Hits near the top of the desk open crafting, lower hits open the storage
        if (localY >= 0.92) {
            // With more than one crafting table on the desk, the desk's own menu provider is used;
            // otherwise a plain crafting grid opens at the desk position.
            if (desk.craftingTableCount() > 1) {
                player.openMenu(desk);
            } else {
                player.openMenu(new SimpleMenuProvider((id, inventory, menuPlayer) ->
                        new SchoolDeskVirtualMenus.Crafting(id, inventory, ContainerLevelAccess.create(level, pos)),
                        CRAFTING_TITLE));
            }
        } else {
            // A desk that counts as double for menus shows 6 rows, and a single desk shows 3; the
            // rows come from storageForMenu.
            player.openMenu(new SimpleMenuProvider((id, inventory, menuPlayer) ->
                    desk.isDoubleDeskForMenu()
                            ? new SchoolDeskVirtualMenus.Storage(id, inventory, desk.storageForMenu(), 6)
                            : new SchoolDeskVirtualMenus.Storage(id, inventory, desk.storageForMenu(), 3),
                    CHEST_TITLE));
        }
        return true;
    }

    /**
     * Runs the empty-hand version of the chain, using the main-hand item wherever the clock needs
     * a held item. A note block surface item is played directly, whatever the player holds. When
     * no handler accepts the click, the fallback opens crafting or storage.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (level.getBlockEntity(pos) instanceof SchoolDeskBlockEntity desk) {
            double localX = hit.getLocation().x - pos.getX();
            double localZ = hit.getLocation().z - pos.getZ();
            double localY = hit.getLocation().y - pos.getY();
            SchoolDeskBlockEntity.BookStack surfaceStack = desk.getSurfaceStack(localX, localZ);
            ItemStack surfaceItem = desk.getSurfaceItem(localX, localZ, localY);
            if (player.isSpectator()) {
                return openSpectatorDeskMenu(desk, surfaceItem, surfaceStack, level, pos, player, localY)
                        ? InteractionResult.sidedSuccess(level.isClientSide())
                        : InteractionResult.PASS;
            }
            if (surfaceStack != null && surfaceItem != null
                    && tryUseSurfaceClock(player.getMainHandItem(), surfaceItem, surfaceStack, desk, level, player)) {
                return InteractionResult.sidedSuccess(level.isClientSide());
            }
            if (surfaceStack != null && player.isShiftKeyDown()
                    && tryTakeSurfaceAttachment(surfaceItem, surfaceStack, desk, level, player)) {
                return InteractionResult.sidedSuccess(level.isClientSide());
            }
            // Unlike useItemOn, a failed server-side take does not return PASS here; the code
            // continues down the chain and can still open a book, workstation or desk menu.
            if (player.isShiftKeyDown() && !desk.getBookStacks().isEmpty()) {
                if (level.isClientSide() || desk.takeBook(localX, localZ, localY, player)) {
                    return InteractionResult.sidedSuccess(level.isClientSide());
                }
            }
            if (surfaceItem != null && tryOpenSurfaceBook(surfaceItem, level, player, InteractionHand.MAIN_HAND)) {
                return InteractionResult.sidedSuccess(level.isClientSide());
            }
            if (surfaceStack != null && surfaceItem != null
                    && surfaceItem.getItem() instanceof BlockItem blockItem
                    && blockItem.getBlock() == Blocks.NOTE_BLOCK) {
                if (!level.isClientSide()) {
                    surfaceStack.tuneAndPlayNote(level, pos, player);
                    desk.setChanged();
                }
                return InteractionResult.sidedSuccess(level.isClientSide());
            }
            if (surfaceStack != null && surfaceItem != null
                    && tryOpenSurfaceWorkstation(surfaceItem, surfaceStack, desk, level, pos, player)) {
                return InteractionResult.sidedSuccess(level.isClientSide());
            }
        }

        // The client stops here with SUCCESS, so any menu is opened only by the server.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (level.getBlockEntity(pos) instanceof SchoolDeskBlockEntity desk) {
            double localY = hit.getLocation().y - pos.getY();
            // Either a top-face hit or a side hit above 92% of the block height opens crafting.
            // Example: clicking the front at height 0.5 opens storage.
            if (hit.getDirection() == Direction.UP || localY >= 0.92) {
                if (desk.craftingTableCount() > 1) {
                    player.openMenu(desk);
                } else {
                    player.openMenu(new SimpleMenuProvider((id, inventory, menuPlayer) ->
                            new SchoolDeskVirtualMenus.Crafting(id, inventory, ContainerLevelAccess.create(level, pos)),
                            CRAFTING_TITLE));
                }
            } else {
                player.openMenu(new SimpleMenuProvider((id, inventory, menuPlayer) ->
                        desk.isDoubleDeskForMenu()
                                ? new SchoolDeskVirtualMenus.Storage(id, inventory, desk.storageForMenu(), 6)
                                : new SchoolDeskVirtualMenus.Storage(id, inventory, desk.storageForMenu(), 3),
                        CHEST_TITLE));
            }
        }
        // Returns CONSUME on the server even when the block entity is missing.
        return InteractionResult.CONSUME;
    }

    /**
     * When the block entity reports shouldSuppressDropsForFalling, the loot table is skipped
     * entirely, so nothing besides the packed stack from playerDestroy drops.
     */
    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        var blockEntity = params.getOptionalParameter(LootContextParams.BLOCK_ENTITY);
        if (blockEntity instanceof SchoolDeskBlockEntity desk && desk.shouldSuppressDropsForFalling()) {
            return List.of();
        }
        return super.getDrops(state, params);
    }

    /**
     * Returns true when the desk itself carries Silk Touch, or when the tool does. The tool check
     * needs the level's enchantment registry to turn the Silk Touch key into a holder. A missing
     * registry entry, a null or empty tool, or a desk without a level all give false.
     */
    private static boolean shouldPackDeskDrop(SchoolDeskBlockEntity desk, ItemStack tool) {
        if (desk.enchantmentLevel(Enchantments.SILK_TOUCH) > 0) {
            return true;
        }
        if (tool == null || tool.isEmpty() || desk.getLevel() == null) {
            return false;
        }
        return desk.getLevel().registryAccess()
                .lookupOrThrow(Registries.ENCHANTMENT)
                .get(Enchantments.SILK_TOUCH)
                .map(holder -> enchantmentLevel(tool, holder) > 0)
                .orElse(false);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Runs before the block is removed. The flag has to be set here so that onRemove, which
        // runs during removal, already sees it. Creative players never get the packed path, so
        // their breaks spill the contents as usual.
        if (!level.isClientSide()
                && !player.isCreative()
                && level.getBlockEntity(pos) instanceof SchoolDeskBlockEntity desk
                && shouldPackDeskDrop(desk, player.getMainHandItem())) {
            desk.suppressContentDropsForPackedBreak();
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    public void playerDestroy(Level level, Player player, BlockPos pos, BlockState state,
                              @Nullable BlockEntity blockEntity, ItemStack tool) {
        // The stat and the food exhaustion are recorded first, so the packed path still applies
        // them even though it returns before super.
        player.awardStat(Stats.BLOCK_MINED.get(this));
        player.causeFoodExhaustion(0.005F);
        if (!level.isClientSide() && blockEntity instanceof SchoolDeskBlockEntity desk
                && desk.shouldSuppressDropsForFalling()) {
            // The whole desk, with its data, drops as a single packed stack instead of the loot
            // table result.
            popResource(level, pos, desk.packedDropStack(level.registryAccess()));
            return;
        }
        super.playerDestroy(level, player, pos, state, blockEntity, tool);
    }

    private static int enchantmentLevel(ItemStack stack, Holder<Enchantment> enchantment) {
        // An item without an enchantments component reads as EMPTY and therefore as level 0.
        return stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).getLevel(enchantment);
    }

    /**
     * On the server, a left-click re-picks the hit with the player's interaction range. When
     * playNoteAt reports that a note at that point was played, the default attack handling is
     * skipped.
     */
    @Override
    protected void attack(BlockState state, Level level, BlockPos pos, Player player) {
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof SchoolDeskBlockEntity desk
                && player.pick(player.blockInteractionRange(), 1.0F, false) instanceof BlockHitResult hit
                && hit.getBlockPos().equals(pos)) {
            double localX = hit.getLocation().x - pos.getX();
            double localZ = hit.getLocation().z - pos.getZ();
            double localY = hit.getLocation().y - pos.getY();
            if (desk.playNoteAt(localX, localZ, localY, player)) {
                return;
            }
        }
        super.attack(state, level, pos, player);
    }

    @Override
    public void onBrokenAfterFall(Level level, BlockPos pos, FallingBlockEntity falling) {
        // Without saved block data there is nothing to restore, and the client never spawns drops.
        if (level.isClientSide || falling.blockData == null) {
            return;
        }
        // Builds a temporary block entity and loads it from a copy of the falling entity's tag, so
        // that tag is not changed. This lets the normal drop helpers work on the fallen desk's
        // contents.
        SchoolDeskBlockEntity desk = new SchoolDeskBlockEntity(pos, defaultBlockState());
        desk.setLevel(level);
        desk.loadWithComponents(falling.blockData.copy(), level.registryAccess());
        // A Silk-Touch desk cancels the falling entity's own item drop and drops one packed stack
        // at the block centre instead.
        if (desk.enchantmentLevel(Enchantments.SILK_TOUCH) > 0) {
            falling.dropItem = false;
            Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                    desk.packedDropStack(level.registryAccess()));
        } else {
            // Otherwise contents and book stacks spill here, while the falling entity still drops
            // the desk item itself.
            Containers.dropContents(level, pos, desk);
            desk.dropAllBookStacks();
        }
    }

    @Override
    protected void onRemove(BlockState oldState, Level level, BlockPos pos,
                          BlockState newState, boolean movedByPiston) {
        // Only a change to a different block counts; state-only changes such as pairing updates
        // keep the same block and leave the contents in place.
        if (!oldState.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof SchoolDeskBlockEntity desk) {
            desk.stopAllJukeboxMusic();
            // On a packed break the contents are already inside the packed item, so spilling them
            // here would duplicate them.
            if (!desk.shouldSuppressDropsForFalling()) {
                Containers.dropContents(level, pos, desk);
                desk.dropAllBookStacks();
            }
            // Updates comparators next to the desk, because its signal comes from the now-removed
            // contents.
            level.updateNeighbourForOutputSignal(pos, this);
        }
        super.onRemove(oldState, level, pos, newState, movedByPiston);
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        // The comparator signal is computed by the vanilla helper from how full the block entity's
        // container is; a missing block entity gives 0.
        return AbstractContainerMenu.getRedstoneSignalFromBlockEntity(level.getBlockEntity(pos));
    }
}

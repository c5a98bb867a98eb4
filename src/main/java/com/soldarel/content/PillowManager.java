/*
 * Runs the pillow mechanics: pillows placed on beds, seeds grown on pillows while something
 * sleeps, the stiff-neck effect, and smothering a sleeper with a held pillow. Bed pillow state
 * lives as keys in the persistent data of the bed head's block entity, and every setter pushes the
 * new state to clients through SoldarelNetwork. Sleep is tracked in two steps: beforePlayerTick
 * and markGroundPillowSleep write marks into the player's persistent data, and onPlayerWakeUp
 * reads and clears them, then grows plants and applies effects. Smothering lives in a static
 * in-memory map that tickSmothering advances once per player tick, while afterLivingTick drives
 * neck tracking and mob plant growth.
 */
package com.soldarel.content;

import com.soldarel.Soldarel;
import com.soldarel.SoldarelConfig;
import com.soldarel.network.SoldarelNetwork;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class PillowManager {
    /**
     * Key for the pillow colour name in the bed head block entity's persistent data; its presence
     * is what marks a bed as pillowed.
     */
    public static final String BED_PILLOW_COLOR = "SoldarelBedPillowColor";
    public static final String SUPPRESS_PILLOW_SPAWN_MESSAGE = "SoldarelSuppressPillowSpawnMessage";
    /**
     * The bed-pillow keys below sit on the bed head block entity; the sleep marks sit on the
     * player; the neck keys sit on any living entity carrying the effect.
     */
    private static final String BED_PILLOW_BUCKWHEAT = "SoldarelBedPillowBuckwheat";
    private static final String BED_PILLOW_SEED = "SoldarelBedPillowSeed";
    private static final String BED_PILLOW_GROWTH = "SoldarelBedPillowGrowth";
    private static final String GROUND_SLEEP = "SoldarelGroundPillowSleep";
    private static final String GROUND_SLEEP_POS = "SoldarelGroundPillowSleepPos";
    private static final String BED_SLEEP = "SoldarelBedPillowSleep";
    private static final String BED_SLEEP_POS = "SoldarelBedPillowSleepPos";
    private static final String BED_SLEEP_GROW_DAY = "SoldarelBedPillowGrowDay";
    private static final String LAST_YAW = "SoldarelStiffNeckLastYaw";
    private static final String LAST_PITCH = "SoldarelStiffNeckLastPitch";
    private static final String HEAT_TICKS = "SoldarelStiffNeckHeatTicks";
    /**
     * Highest amplifier that maybeIncreaseStiffNeck will raise the effect to, so the computed
     * level in afterLivingTick reaches at most 5.
     */
    private static final int MAX_STIFF_NECK_LEVEL = 4;
    /**
     * Active smothering attempts keyed by the smotherer's UUID, so each player drives at most one
     * at a time and a new start replaces the old entry. A plain HashMap in memory, so entries do
     * not survive a restart.
     */
    private static final Map<java.util.UUID, SmotherState> SMOTHERING = new HashMap<>();

    public static final ResourceKey<DamageType> STIFF_NECK_PAIN = ResourceKey.create(Registries.DAMAGE_TYPE, Soldarel.id("stiff_neck_pain"));
    public static final ResourceKey<DamageType> PILLOW_SMOTHER = ResourceKey.create(Registries.DAMAGE_TYPE, Soldarel.id("pillow_smother"));

    /**
     * Pool for the single random effect a player gets after waking from a pillowed bed; every
     * entry has the same chance.
     */
    private static final List<Holder<MobEffect>> BED_REWARD_EFFECTS = List.of(
        MobEffects.MOVEMENT_SPEED,
        MobEffects.DIG_SPEED,
        MobEffects.DAMAGE_BOOST,
        MobEffects.REGENERATION,
        MobEffects.DAMAGE_RESISTANCE,
        MobEffects.FIRE_RESISTANCE,
        MobEffects.WATER_BREATHING,
        MobEffects.NIGHT_VISION,
        MobEffects.JUMP,
        MobEffects.ABSORPTION,
        MobEffects.HEALTH_BOOST
    );

    private PillowManager() {
    }

    public static boolean isBed(BlockState state) {
        return state.getBlock() instanceof BedBlock;
    }

    /**
     * Records that the player lay down on a ground pillow at pos; onPlayerWakeUp later reads both
     * keys to apply the stiff-neck chance and grow the pillow's plant.
     */
    public static void markGroundPillowSleep(ServerPlayer player, BlockPos pos) {
        player.getPersistentData().putBoolean(GROUND_SLEEP, true);
        player.getPersistentData().putLong(GROUND_SLEEP_POS, pos.asLong());
    }

    /**
     * Clears every sleep mark, for ground and bed alike, so one night's marks cannot carry into
     * the next.
     */
    public static void clearSleepMarks(ServerPlayer player) {
        player.getPersistentData().remove(GROUND_SLEEP);
        player.getPersistentData().remove(GROUND_SLEEP_POS);
        player.getPersistentData().remove(BED_SLEEP);
        player.getPersistentData().remove(BED_SLEEP_POS);
    }

    /**
     * Smothering advances here for every player, sleeping or not. The bed mark is written again on
     * each tick the player sleeps on a pillowed bed, so it also holds if the pillow was placed
     * after they lay down; waking reads it.
     */
    public static void beforePlayerTick(ServerPlayer player) {
        tickSmothering(player);
        if (!player.isSleeping()) {
            return;
        }

        Optional<BlockPos> sleepingPos = player.getSleepingPos();
        if (sleepingPos.isPresent() && hasPillow(player.level(), sleepingPos.get())) {
            player.getPersistentData().putBoolean(BED_SLEEP, true);
            // The stored position is normalised to the head half, since the sleeping position may
            // be either half and pillow data lives only on the head.
            player.getPersistentData().putLong(BED_SLEEP_POS, headPos(player.level(), sleepingPos.get()).asLong());
        }
    }

    /**
     * Sleep marks and the head position are read before clearSleepMarks, and the marks are cleared
     * before the length check, so a short nap still wipes them.
     */
    public static void onPlayerWakeUp(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        boolean groundSleep = data.getBoolean(GROUND_SLEEP);
        boolean bedSleep = data.getBoolean(BED_SLEEP);
        // Fewer than 100 ticks (five seconds) in bed count as no sleep: no cure, no growth, no
        // reward.
        boolean validSleep = player.getSleepTimer() >= 100;
        boolean hadStiffNeck = player.hasEffect(Soldarel.STIFF_NECK_EFFECT);
        BlockPos groundSleepPos = data.contains(GROUND_SLEEP_POS, Tag.TAG_LONG) ? BlockPos.of(data.getLong(GROUND_SLEEP_POS)) : null;
        BlockPos bedSleepPos = data.contains(BED_SLEEP_POS, Tag.TAG_LONG) ? BlockPos.of(data.getLong(BED_SLEEP_POS)) : null;
        clearSleepMarks(player);

        if (!validSleep) {
            return;
        }

        // A full sleep always cures an existing stiff neck, and a player who had one cannot catch
        // a new one on the same wake-up, since the else branch is skipped.
        if (hadStiffNeck) {
            player.removeEffect(Soldarel.STIFF_NECK_EFFECT);
        } else if (groundSleep && player.getRandom().nextDouble() < SoldarelConfig.COMMON.pillowStiffNeckChance.get()) {
            // nextInt(2) gives amplifier 0 or 1, and 2400 ticks is two minutes.
            applyStiffNeck(player, player.getRandom().nextInt(2), 2400);
            Soldarel.awardAdvancement(player, Soldarel.STIFF_NECK_ADVANCEMENT, "slept_on_pillow");
        }

        if (groundSleep && groundSleepPos != null) {
            growGroundPillowPlant(player, groundSleepPos);
        }

        // The bed reward comes after growth, so a plant finishing on this wake-up still gives the
        // player an effect.
        if (bedSleep) {
            if (bedSleepPos != null) {
                growBedPillowPlant(player, bedSleepPos);
            }
            // Index from 0 to size-1; with 11 entries each effect has a 1 in 11 chance, given at
            // amplifier 0 for 2400 ticks.
            Holder<MobEffect> effect = BED_REWARD_EFFECTS.get(player.getRandom().nextInt(BED_REWARD_EFFECTS.size()));
            player.addEffect(new MobEffectInstance(effect, 2400, 0, false, true, true));
        }
    }

    /**
     * Shift-use on either half of a pillowed bed takes the pillow back into the inventory. The
     * client returns success without touching data, which makes the hand swing, while the server
     * does the removal.
     */
    public static InteractionResult tryRemoveBedPillow(Level level, BlockPos clickedPos, Player player, BlockHitResult hitResult) {
        if (!player.isShiftKeyDown() || !isBed(level.getBlockState(clickedPos))) {
            return InteractionResult.PASS;
        }

        BlockPos headPos = headPos(level, clickedPos);
        PillowBlock.PillowColor color = getBedPillowColor(level, headPos);
        if (color == null) {
            return InteractionResult.PASS;
        }

        if (!level.isClientSide()) {
            // Buckwheat must be read first, because setting the colour to null also removes the
            // buckwheat, seed and growth keys; any seed still planted is lost.
            boolean buckwheat = hasBedPillowBuckwheat(level, headPos);
            setBedPillowColor(level, headPos, null);
            ItemStack stack = new ItemStack(Soldarel.PILLOW_ITEMS.get(color).get());
            if (buckwheat) {
                applyBuckwheatEnchantment(stack, level);
            }
            // If the inventory has no room, the pillow is dropped at the player instead.
            if (!player.getInventory().add(stack)) {
                player.drop(stack, false);
            }
            level.playSound(null, headPos, SoundEvents.WOOL_BREAK, SoundSource.BLOCKS, 0.65F, 1.25F);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    /**
     * Returns false and changes nothing when the bed already has a pillow. The setters cast the
     * level to ServerLevel, so this must run on the server.
     */
    public static boolean placePillowOnBed(Level level, BlockPos clickedPos, Player player, PillowBlock.PillowColor color, ItemStack stack) {
        BlockPos headPos = headPos(level, clickedPos);
        if (getBedPillowColor(level, headPos) != null) {
            return false;
        }

        setBedPillowColor(level, headPos, color);
        // The buckwheat flag comes from the item's enchantment, so it survives when the pillow is
        // taken back off later.
        setBedPillowBuckwheat(level, headPos, hasBuckwheatEnchantment(stack, level));
        level.playSound(null, headPos, SoundEvents.WOOL_PLACE, SoundSource.BLOCKS, 0.65F, 1.1F);
        return true;
    }

    /**
     * Plants the held seed either in a pillow block or in a bed pillow. Items that
     * PillowPlanting.seedId does not map to a seed pass through to normal use.
     */
    public static InteractionResult tryPlantSeed(Level level, BlockPos clickedPos, Player player, InteractionHand hand) {
        if (player.isShiftKeyDown()) {
            return InteractionResult.PASS;
        }

        ItemStack held = player.getItemInHand(hand);
        ResourceLocation seed = PillowPlanting.seedId(held);
        if (seed == null) {
            return InteractionResult.PASS;
        }

        BlockState state = level.getBlockState(clickedPos);
        if (state.getBlock() instanceof PillowBlock) {
            // The client reports success at once without asking the block entity, so the hand
            // swings even when the server later refuses the seed.
            if (level.isClientSide()) {
                return InteractionResult.SUCCESS;
            }
            // The seed is consumed only after the block entity accepts it, so a refused seed stays
            // in the hand.
            if (!(level.getBlockEntity(clickedPos) instanceof PillowBlockEntity pillow) || !pillow.plant(seed)) {
                return InteractionResult.PASS;
            }
            consumeSeed(player, held);
            level.playSound(null, clickedPos, SoundEvents.CROP_PLANTED, SoundSource.BLOCKS, 0.65F, 1.2F);
            return InteractionResult.SUCCESS;
        }

        if (isBed(state)) {
            BlockPos headPos = headPos(level, clickedPos);
            // A bed takes a seed only when a pillow is present, it has buckwheat, and nothing is
            // already planted.
            if (getBedPillowColor(level, headPos) == null || !hasBedPillowBuckwheat(level, headPos) || getBedPillowSeed(level, headPos) != null) {
                return InteractionResult.PASS;
            }
            if (!level.isClientSide()) {
                // Growth starts at 0; growBedPillowPlant finishes the plant on the third
                // increment.
                setBedPillowPlant(level, headPos, seed, 0);
                consumeSeed(player, held);
                level.playSound(null, headPos, SoundEvents.CROP_PLANTED, SoundSource.BLOCKS, 0.65F, 1.2F);
            }
            return InteractionResult.sidedSuccess(level.isClientSide());
        }

        return InteractionResult.PASS;
    }

    /**
     * The target must be asleep, must not be the player, and the player must hold a pillow in the
     * given hand. The target's position is saved so tickSmothering can pin it in place, and item
     * use starts so the isUsingItem check there holds for as long as the player keeps using the
     * item.
     */
    public static boolean startSmothering(ServerPlayer player, LivingEntity target, InteractionHand hand) {
        if (!target.isSleeping() || target == player || !isPillow(player.getItemInHand(hand))) {
            return false;
        }
        SMOTHERING.put(player.getUUID(), new SmotherState(target.getUUID(), hand, target.position()));
        player.startUsingItem(hand);
        player.level().playSound(null, target.blockPosition(), SoundEvents.WOOL_PLACE, SoundSource.PLAYERS, 0.55F, 0.65F);
        return true;
    }

    /**
     * Using a pillow on a bed lets the player smother whoever sleeps in it, even when the
     * sleeper's hitbox is hard to click.
     */
    public static InteractionResult trySmotherBedSleeper(Level level, BlockPos clickedPos, Player player, InteractionHand hand) {
        if (!(player instanceof ServerPlayer serverPlayer) || !isPillow(player.getItemInHand(hand)) || !isBed(level.getBlockState(clickedPos))) {
            return InteractionResult.PASS;
        }

        BlockPos headPos = headPos(level, clickedPos);
        // The squared distance to the head block's centre must be at most 4, meaning within 2
        // blocks.
        if (player.distanceToSqr(headPos.getX() + 0.5D, headPos.getY() + 0.5D, headPos.getZ() + 0.5D) > 4.0D) {
            return InteractionResult.PASS;
        }

        BlockState headState = level.getBlockState(headPos);
        // Falls back to NORTH when the head position is not a bed, for example when only one half
        // is left.
        Direction facing = headState.getBlock() instanceof BedBlock
            ? headState.getValue(BedBlock.FACING)
            : Direction.NORTH;
        BlockPos footPos = headPos.relative(facing.getOpposite());
        // The box spans both halves and is widened by 0.85 horizontally and 0.75 vertically, so a
        // sleeper's hitbox that sticks out of the bed is still found.
        AABB bedArea = new AABB(footPos)
            .minmax(new AABB(headPos))
            .inflate(0.85D, 0.75D, 0.85D);

        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, bedArea, sleeping -> sleeping != player && sleeping.isSleeping())) {
            Optional<BlockPos> sleepingPos = target.getSleepingPos();
            // Only an entity whose sleeping position is this bed's head or foot counts, so a
            // sleeper in a bed next to it inside the widened box is skipped. The first match wins.
            if (sleepingPos.isPresent() && (sleepingPos.get().equals(headPos) || sleepingPos.get().equals(footPos))) {
                return startSmothering(serverPlayer, target, hand) ? InteractionResult.SUCCESS : InteractionResult.PASS;
            }
        }
        return InteractionResult.PASS;
    }

    /**
     * Server-only. When a pillowed bed breaks, the pillow drops as an item with its buckwheat
     * enchantment; any planted seed is discarded.
     */
    public static void dropBedPillowIfPresent(Level level, BlockPos brokenPos) {
        if (level.isClientSide() || !isBed(level.getBlockState(brokenPos))) {
            return;
        }
        BlockPos headPos = headPos(level, brokenPos);
        PillowBlock.PillowColor color = getBedPillowColor(level, headPos);
        if (color == null) {
            return;
        }

        boolean buckwheat = hasBedPillowBuckwheat(level, headPos);
        setBedPillowColor(level, headPos, null);
        ItemStack stack = new ItemStack(Soldarel.PILLOW_ITEMS.get(color).get());
        if (buckwheat) {
            applyBuckwheatEnchantment(stack, level);
        }
        Block.popResource(level, headPos, stack);
    }

    /**
     * Handles only pillow blocks with buckwheat. It removes the block itself and returns true; for
     * any other block it returns false and leaves the block as it was.
     */
    public static boolean dropPillowBlockWithData(Level level, BlockPos pos, Player player) {
        BlockState state = level.getBlockState(pos);
        if (level.isClientSide() || !(state.getBlock() instanceof PillowBlock pillowBlock)) {
            return false;
        }
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (!(blockEntity instanceof PillowBlockEntity pillow) || !pillow.hasBuckwheat()) {
            return false;
        }

        // Removing the block directly skips its usual drop, so the only drop is the enchanted
        // stack made below.
        level.removeBlock(pos, false);
        level.levelEvent(player, LevelEvent.PARTICLES_DESTROY_BLOCK, pos, Block.getId(state));
        level.playSound(null, pos, SoundEvents.WOOL_BREAK, SoundSource.BLOCKS, 0.65F, 1.25F);
        // Players in creative mode get no drop.
        if (!player.getAbilities().instabuild) {
            ItemStack stack = new ItemStack(Soldarel.PILLOW_ITEMS.get(pillowBlock.color()).get());
            applyBuckwheatEnchantment(stack, level);
            Block.popResource(level, pos, stack);
        }
        return true;
    }

    /**
     * Runs every tick for every living entity. Neck tracking works on the change in head yaw and
     * pitch between one call and the next, stored in persistent data.
     */
    public static void afterLivingTick(LivingEntity entity) {
        growBedPlantForSleepingMob(entity);
        MobEffectInstance stiffNeck = entity.getEffect(Soldarel.STIFF_NECK_EFFECT);
        if (stiffNeck == null) {
            // Sends -1 once when the effect has ended. clearNeckTracking then removes LAST_YAW, so
            // this does not repeat on later ticks.
            if (entity.getPersistentData().contains(LAST_YAW, Tag.TAG_FLOAT)) {
                SoldarelNetwork.syncStiffNeck(entity, -1);
            }
            clearNeckTracking(entity);
            return;
        }
        // Resyncs the amplifier once a second (every 20 ticks) while the effect lasts.
        if (entity.tickCount % 20 == 0) {
            SoldarelNetwork.syncStiffNeck(entity, stiffNeck.getAmplifier());
        }

        CompoundTag data = entity.getPersistentData();
        float currentYaw = entity.getYHeadRot();
        float currentPitch = entity.getXRot();
        // On the first tick with the effect no angles are stored yet, so there is no penalty; this
        // tick only records the baseline below.
        if (data.contains(LAST_YAW, Tag.TAG_FLOAT) && data.contains(LAST_PITCH, Tag.TAG_FLOAT)) {
            // Level is amplifier + 1, so amplifier 0 gives level 1.
            int level = stiffNeck.getAmplifier() + 1;
            // wrapDegrees takes the short way round: a last yaw of 350 and a current yaw of 10
            // gives a delta of 20, not 340.
            float yawDelta = Math.abs(Mth.wrapDegrees(currentYaw - data.getFloat(LAST_YAW)));
            float pitchDelta = Math.abs(currentPitch - data.getFloat(LAST_PITCH));
            // Level 1 gives 42 - 7 = 35 degrees, level 3 gives 21, and level 4 or more gives 18,
            // the floor.
            float fastTurnThreshold = Math.max(18.0F, 42.0F - level * 7.0F);
            // Pitch counts 1.25 times as much: a yaw change of 20 plus a pitch change of 12 scores
            // 35, which at level 1 is not above the threshold. The check runs only when tickCount
            // is a multiple of 8, so fast turns on other ticks go unpunished.
            if (yawDelta + pitchDelta * 1.25F > fastTurnThreshold && entity.tickCount % 8 == 0) {
                // Damage is 0.5 + 0.5 × level, so 1.0 at level 1 and 3.0 at level 5.
                entity.hurt(entity.damageSources().source(STIFF_NECK_PAIN), 0.5F + level * 0.5F);
                entity.level().playSound(null, entity.blockPosition(), SoundEvents.BONE_BLOCK_BREAK, SoundSource.PLAYERS, 0.7F, 1.35F);
                maybeIncreaseStiffNeck(entity, stiffNeck);
            }

            // Pitch limit: level 1 allows ±47 degrees, level 3 allows ±31, and level 5 would give
            // 15, raised to the floor of 18.
            float maxPitch = Math.max(18.0F, 55.0F - level * 8.0F);
            // Players are left out of the clamp; only other entities have their pitch forced back
            // inside the limit.
            if (!(entity instanceof ServerPlayer) && (currentPitch > maxPitch || currentPitch < -maxPitch)) {
                float clampedPitch = Mth.clamp(currentPitch, -maxPitch, maxPitch);
                entity.setXRot(clampedPitch);
            }
        }

        // Angles are saved after any clamp, so the next tick measures from the clamped pitch.
        data.putFloat(LAST_YAW, entity.getYHeadRot());
        data.putFloat(LAST_PITCH, entity.getXRot());
        relaxNearHeat(entity, stiffNeck);
    }

    /**
     * Every 100 ticks, sends this player the state of all loaded pillowed beds within 32 blocks
     * horizontally and 8 vertically.
     */
    public static void syncNearbyBedPillows(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level) || player.tickCount % 100 != 0) {
            return;
        }
        BlockPos center = player.blockPosition();
        int radius = 32;
        // Chunk range from shifting the edges right by 4: a centre x of 100 gives chunks 4 through
        // 8, and a centre x of -5 gives -3 through 1, since >> rounds toward negative infinity.
        for (int chunkX = (center.getX() - radius) >> 4; chunkX <= (center.getX() + radius) >> 4; chunkX++) {
            for (int chunkZ = (center.getZ() - radius) >> 4; chunkZ <= (center.getZ() + radius) >> 4; chunkZ++) {
                // getChunkNow returns null for chunks that are not loaded; those are skipped
                // rather than loaded.
                LevelChunk chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
                if (chunk == null) {
                    continue;
                }
                // Only block entity positions are scanned, which is enough because pillow data
                // always sits on a bed's block entity.
                for (BlockPos pos : chunk.getBlockEntitiesPos()) {
                    if (Math.abs(pos.getX() - center.getX()) > radius
                        || Math.abs(pos.getY() - center.getY()) > 8
                        || Math.abs(pos.getZ() - center.getZ()) > radius) {
                        continue;
                    }
                    BlockState state = chunk.getBlockState(pos);
                    // Only head halves are sent, since pillow data is stored only there.
                    if (!(state.getBlock() instanceof BedBlock) || state.getValue(BedBlock.PART) != BedPart.HEAD) {
                        continue;
                    }
                    PillowBlock.PillowColor color = getBedPillowColor(level, pos);
                    if (color != null) {
                        SoldarelNetwork.syncBedPillow(player, pos.immutable(), color, getBedPillowSeed(level, pos), getBedPillowGrowth(level, pos));
                    }
                }
            }
        }
    }

    /**
     * Always false on the client, because the enchantment is looked up through the server level's
     * registry access.
     */
    public static boolean hasBuckwheatEnchantment(ItemStack stack, Level level) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return false;
        }
        Optional<Holder.Reference<Enchantment>> enchantment = serverLevel.registryAccess()
            .lookupOrThrow(Registries.ENCHANTMENT)
            .get(Soldarel.BUCKWHEAT_PILLOW_ENCHANTMENT);
        return enchantment.isPresent() && stack.getEnchantmentLevel(enchantment.get()) > 0;
    }

    /**
     * Scans every active smothering entry, so it costs one pass over the map per call.
     */
    public static boolean isBeingSmothered(LivingEntity target) {
        UUID targetId = target.getUUID();
        return SMOTHERING.values().stream().anyMatch(state -> state.target.equals(targetId));
    }

    /**
     * Frees the target's bed by clearing its occupied flag, then drops every smothering entry
     * aimed at the target, whichever player started it.
     */
    public static void stopSmothering(LivingEntity target) {
        clearOccupiedBed(target);
        UUID targetId = target.getUUID();
        SMOTHERING.values().removeIf(state -> state.target.equals(targetId));
    }

    /**
     * Standing near heat slowly loosens a stiff neck. HEAT_TICKS counts ticks in a row near heat
     * and goes back to 0 on any tick away from it.
     */
    private static void relaxNearHeat(LivingEntity entity, MobEffectInstance stiffNeck) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        CompoundTag data = entity.getPersistentData();
        if (!nearHeat(level, entity.blockPosition())) {
            data.putInt(HEAT_TICKS, 0);
            return;
        }

        int heatTicks = data.getInt(HEAT_TICKS) + 1;
        data.putInt(HEAT_TICKS, heatTicks);
        // At amplifier 0 the counter keeps rising but nothing changes, so heat never removes the
        // effect entirely.
        if (heatTicks < SoldarelConfig.COMMON.stiffNeckHeatTicksPerLevel.get() || stiffNeck.getAmplifier() <= 0) {
            return;
        }

        data.putInt(HEAT_TICKS, 0);
        int newAmplifier = stiffNeck.getAmplifier() - 1;
        // The effect is removed before being added again at the lower amplifier, because addEffect
        // would not lower an existing stronger instance. The remaining duration is kept.
        entity.removeEffectNoUpdate(Soldarel.STIFF_NECK_EFFECT);
        entity.addEffect(new MobEffectInstance(Soldarel.STIFF_NECK_EFFECT, stiffNeck.getDuration(), newAmplifier, false, false, true));
        SoldarelNetwork.syncStiffNeck(entity, newAmplifier);
        level.playSound(null, entity.blockPosition(), SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 0.25F, 1.8F);
    }

    private static void applyStiffNeck(LivingEntity entity, int amplifier, int duration) {
        entity.addEffect(new MobEffectInstance(Soldarel.STIFF_NECK_EFFECT, duration, amplifier, false, false, true));
        entity.level().playSound(null, entity.blockPosition(), SoundEvents.BONE_BLOCK_BREAK, SoundSource.PLAYERS, 0.65F, 1.15F);
    }

    /**
     * A painful turn has a configured chance of raising the amplifier by one, up to
     * MAX_STIFF_NECK_LEVEL; the remaining duration is kept.
     */
    private static void maybeIncreaseStiffNeck(LivingEntity entity, MobEffectInstance effect) {
        if (!SoldarelConfig.COMMON.stiffNeckLevelUpEnabled.get() || effect.getAmplifier() >= MAX_STIFF_NECK_LEVEL) {
            return;
        }
        if (entity.getRandom().nextDouble() >= SoldarelConfig.COMMON.stiffNeckLevelUpChance.get()) {
            return;
        }
        entity.addEffect(new MobEffectInstance(Soldarel.STIFF_NECK_EFFECT, effect.getDuration(), effect.getAmplifier() + 1, false, false, true));
        entity.level().playSound(null, entity.blockPosition(), SoundEvents.BONE_BLOCK_BREAK, SoundSource.PLAYERS, 0.9F, 0.75F);
    }

    /**
     * Advances this player's smothering by one tick. The entry is dropped when the target is gone
     * or dead or awake, the player stops using the item or no longer holds a pillow in that hand,
     * or the squared distance exceeds 6.25 (2.5 blocks).
     */
    private static void tickSmothering(ServerPlayer player) {
        SmotherState state = SMOTHERING.get(player.getUUID());
        if (state == null) {
            return;
        }
        ItemStack stack = player.getItemInHand(state.hand);
        Entity entity = player.serverLevel().getEntity(state.target);
        if (!(entity instanceof LivingEntity target) || !player.isUsingItem() || !isPillow(stack) || !target.isAlive() || !target.isSleeping() || player.distanceToSqr(target) > 6.25) {
            SMOTHERING.remove(player.getUUID());
            return;
        }

        state.ticks++;
        // A mob target stops pathfinding and loses its attack target, so it cannot act while
        // pinned.
        if (target instanceof Mob mob) {
            mob.getNavigation().stop();
            mob.setTarget(null);
        }
        target.setDeltaMovement(Vec3.ZERO);
        // Snaps the target back once it drifts more than 0.03 blocks (squared 0.0009) from where
        // smothering began.
        if (target.position().distanceToSqr(state.targetPos) > 0.0009) {
            target.teleportTo(state.targetPos.x, state.targetPos.y, state.targetPos.z);
        }
        // Thirty ticks of blindness, renewed every tick, so it lasts while smothering goes on and
        // fades soon after.
        target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 30, 0, false, false, false));
        // Air drops by 8 per tick and is floored at 0.
        target.setAirSupply(Math.max(0, target.getAirSupply() - 8));
        // Every 8th tick deals 2.5 damage. Velocity is saved before the hurt and restored after,
        // which cancels knockback; hurtMarked makes the restored velocity reach clients.
        if (state.ticks % 8 == 0) {
            Vec3 oldMovement = target.getDeltaMovement();
            target.hurt(target.damageSources().source(PILLOW_SMOTHER), 2.5F);
            target.setDeltaMovement(oldMovement);
            target.hurtMarked = true;
            player.level().playSound(null, target.blockPosition(), SoundEvents.WOOL_HIT, SoundSource.PLAYERS, 0.08F, 0.55F);
            if (!target.isAlive()) {
                Soldarel.awardAdvancement(player, Soldarel.DREAM_KILL_ADVANCEMENT, "smothered_sleeping_entity");
            }
        }
    }

    /**
     * Non-player sleepers on a pillowed bed grow its plant at most once per in-game day. Players
     * are excluded because their growth happens on waking.
     */
    private static void growBedPlantForSleepingMob(LivingEntity entity) {
        if (entity instanceof ServerPlayer || !entity.isSleeping() || !(entity.level() instanceof ServerLevel level)) {
            return;
        }
        Optional<BlockPos> sleepingPos = entity.getSleepingPos();
        if (sleepingPos.isEmpty() || !hasPillow(level, sleepingPos.get())) {
            return;
        }
        CompoundTag data = entity.getPersistentData();
        // The day index is the day time divided by 24000, so a day time of 50000 gives day 2.
        long day = level.getDayTime() / 24000L;
        if (data.getLong(BED_SLEEP_GROW_DAY) == day) {
            return;
        }
        data.putLong(BED_SLEEP_GROW_DAY, day);
        growBedPillowPlant(entity, headPos(level, sleepingPos.get()));
    }

    /**
     * Players in creative mode keep their seed.
     */
    private static void consumeSeed(Player player, ItemStack held) {
        if (!player.getAbilities().instabuild) {
            held.shrink(1);
        }
    }

    /**
     * Whether a ground pillow's plant is ready is decided by the block entity's growOnce. The seed
     * is read before clearPlant, since the finish step still needs it.
     */
    private static void growGroundPillowPlant(LivingEntity sleeper, BlockPos pos) {
        if (!(sleeper.level().getBlockEntity(pos) instanceof PillowBlockEntity pillow) || pillow.seed() == null) {
            return;
        }
        ResourceLocation seed = pillow.seed();
        if (pillow.growOnce()) {
            finishPillowPlant(sleeper, pos, seed);
            pillow.clearPlant();
        } else {
            sleeper.level().playSound(null, pos, SoundEvents.BONE_MEAL_USE, SoundSource.BLOCKS, 0.55F, 1.4F);
        }
    }

    /**
     * Each call adds one growth stage. Starting from 0, the stored value becomes 1, then 2, and
     * the third call reaches 3, which finishes the plant and clears the seed.
     */
    private static void growBedPillowPlant(LivingEntity sleeper, BlockPos headPos) {
        ResourceLocation seed = getBedPillowSeed(sleeper.level(), headPos);
        if (seed == null) {
            return;
        }
        int growth = getBedPillowGrowth(sleeper.level(), headPos) + 1;
        if (growth >= 3) {
            finishPillowPlant(sleeper, headPos, seed);
            clearBedPillowPlant(sleeper.level(), headPos);
        } else {
            setBedPillowPlant(sleeper.level(), headPos, seed, growth);
            sleeper.level().playSound(null, headPos, SoundEvents.BONE_MEAL_USE, SoundSource.BLOCKS, 0.55F, 1.4F);
        }
    }

    /**
     * A special head crop goes on the sleeper's head slot as a single item, and any helmet already
     * there is dropped as a copy first. Other results drop above the pillow. A seed drop may
     * follow either way.
     */
    private static void finishPillowPlant(LivingEntity sleeper, BlockPos pos, ResourceLocation seed) {
        ItemStack result = PillowPlanting.result(seed);
        if (PillowPlanting.isSpecialHeadCrop(seed)) {
            ItemStack helmet = sleeper.getItemBySlot(EquipmentSlot.HEAD);
            if (!helmet.isEmpty()) {
                Block.popResource(sleeper.level(), sleeper.blockPosition(), helmet.copy());
            }
            sleeper.setItemSlot(EquipmentSlot.HEAD, result.copyWithCount(1));
        } else {
            Block.popResource(sleeper.level(), pos.above(), result);
        }
        PillowPlanting.seedDrop(seed, sleeper.getRandom())
            .ifPresent(seedStack -> Block.popResource(sleeper.level(), pos.above(), seedStack));
        sleeper.level().playSound(null, pos, SoundEvents.CROP_BREAK, SoundSource.BLOCKS, 0.75F, 1.2F);
    }

    /**
     * Does nothing on the client, and does nothing if the enchantment is missing from the
     * registry; otherwise adds it at level 1.
     */
    private static void applyBuckwheatEnchantment(ItemStack stack, Level level) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        serverLevel.registryAccess()
            .lookupOrThrow(Registries.ENCHANTMENT)
            .get(Soldarel.BUCKWHEAT_PILLOW_ENCHANTMENT)
            .ifPresent(enchantment -> stack.enchant(enchantment, 1));
    }

    public static boolean isPillow(ItemStack stack) {
        return stack.getItem() instanceof PillowItem;
    }

    /**
     * Checks a box from 2 below to 2 beside on x and z, and from 1 below to 2 above the centre: 5
     * × 4 × 5 = 100 positions. Any fire, soul fire, lava or campfire counts.
     */
    private static boolean nearHeat(ServerLevel level, BlockPos center) {
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-2, -1, -2), center.offset(2, 2, 2))) {
            BlockState state = level.getBlockState(pos);
            if (state.is(Blocks.FIRE)
                || state.is(Blocks.SOUL_FIRE)
                || state.is(Blocks.LAVA)
                || state.is(BlockTags.CAMPFIRES)) {
                return true;
            }
        }
        return false;
    }

    private static void clearNeckTracking(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        data.remove(LAST_YAW);
        data.remove(LAST_PITCH);
        data.remove(HEAT_TICKS);
    }

    /**
     * Works out both halves from whichever half the sleeper is recorded in, then clears the
     * occupied flag on each, so the bed can be used again.
     */
    private static void clearOccupiedBed(LivingEntity target) {
        Optional<BlockPos> sleepingPos = target.getSleepingPos();
        if (sleepingPos.isEmpty()) {
            return;
        }
        Level level = target.level();
        BlockPos pos = sleepingPos.get();
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof BedBlock)) {
            return;
        }
        Direction facing = state.getValue(BedBlock.FACING);
        BlockPos head = state.getValue(BedBlock.PART) == BedPart.HEAD ? pos : pos.relative(facing);
        BlockPos foot = state.getValue(BedBlock.PART) == BedPart.FOOT ? pos : pos.relative(facing.getOpposite());
        clearOccupiedBedPart(level, head);
        clearOccupiedBedPart(level, foot);
    }

    /**
     * Writes only when the flag is actually set, which avoids a block update for halves that are
     * already free.
     */
    private static void clearOccupiedBedPart(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof BedBlock && state.hasProperty(BedBlock.OCCUPIED) && state.getValue(BedBlock.OCCUPIED)) {
            level.setBlock(pos, state.setValue(BedBlock.OCCUPIED, false), Block.UPDATE_ALL);
        }
    }

    /**
     * Returns the head half of a bed; a FOOT half moves one step along FACING, which points from
     * foot to head. For a non-bed the position comes back unchanged, so callers may pass any
     * position.
     */
    private static BlockPos headPos(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof BedBlock)) {
            return pos;
        }
        if (state.getValue(BedBlock.PART) == BedPart.HEAD) {
            return pos;
        }
        Direction facing = state.getValue(BedBlock.FACING);
        return pos.relative(facing);
    }

    /**
     * Null when there is no block entity or no colour key; this null is the meaning of "no pillow"
     * everywhere else.
     */
    public static PillowBlock.PillowColor getBedPillowColor(Level level, BlockPos headPos) {
        BlockEntity blockEntity = level.getBlockEntity(headPos);
        if (blockEntity == null) {
            return null;
        }
        CompoundTag data = blockEntity.getPersistentData();
        if (!data.contains(BED_PILLOW_COLOR, Tag.TAG_STRING)) {
            return null;
        }
        return PillowBlock.PillowColor.byName(data.getString(BED_PILLOW_COLOR));
    }

    /**
     * Accepts either half of a bed, since the lookup moves to the head first.
     */
    private static boolean hasPillow(Level level, BlockPos bedPos) {
        return isBed(level.getBlockState(bedPos)) && getBedPillowColor(level, headPos(level, bedPos)) != null;
    }

    /**
     * A null colour removes the pillow and every piece of data tied to it. The ServerLevel cast
     * means callers must run this on the server.
     */
    private static void setBedPillowColor(Level level, BlockPos headPos, PillowBlock.PillowColor color) {
        BlockEntity blockEntity = level.getBlockEntity(headPos);
        if (blockEntity == null) {
            return;
        }
        CompoundTag data = blockEntity.getPersistentData();
        if (color == null) {
            data.remove(BED_PILLOW_COLOR);
            data.remove(BED_PILLOW_BUCKWHEAT);
            data.remove(BED_PILLOW_SEED);
            data.remove(BED_PILLOW_GROWTH);
            SoldarelNetwork.syncBedPillow((ServerLevel) level, headPos, null, null, 0);
        } else {
            data.putString(BED_PILLOW_COLOR, color.getSerializedName());
            SoldarelNetwork.syncBedPillow((ServerLevel) level, headPos, color, getBedPillowSeed(level, headPos), getBedPillowGrowth(level, headPos));
        }
        // Marks the block entity changed so the persistent data is saved, and sends a block update
        // for the head position.
        blockEntity.setChanged();
        level.sendBlockUpdated(headPos, level.getBlockState(headPos), level.getBlockState(headPos), Block.UPDATE_ALL);
    }

    private static boolean hasBedPillowBuckwheat(Level level, BlockPos headPos) {
        BlockEntity blockEntity = level.getBlockEntity(headPos);
        return blockEntity != null && blockEntity.getPersistentData().getBoolean(BED_PILLOW_BUCKWHEAT);
    }

    /**
     * Unlike the other setters this only syncs and sends no block update; placePillowOnBed calls
     * it right after setBedPillowColor, which already did.
     */
    private static void setBedPillowBuckwheat(Level level, BlockPos headPos, boolean buckwheat) {
        BlockEntity blockEntity = level.getBlockEntity(headPos);
        if (blockEntity == null) {
            return;
        }
        blockEntity.getPersistentData().putBoolean(BED_PILLOW_BUCKWHEAT, buckwheat);
        blockEntity.setChanged();
        SoldarelNetwork.syncBedPillow((ServerLevel) level, headPos, getBedPillowColor(level, headPos), getBedPillowSeed(level, headPos), getBedPillowGrowth(level, headPos));
    }

    private static ResourceLocation getBedPillowSeed(Level level, BlockPos headPos) {
        BlockEntity blockEntity = level.getBlockEntity(headPos);
        if (blockEntity != null && blockEntity.getPersistentData().contains(BED_PILLOW_SEED, Tag.TAG_STRING)) {
            return ResourceLocation.parse(blockEntity.getPersistentData().getString(BED_PILLOW_SEED));
        }
        return null;
    }

    /**
     * A missing block entity or a missing key both read as growth 0.
     */
    private static int getBedPillowGrowth(Level level, BlockPos headPos) {
        BlockEntity blockEntity = level.getBlockEntity(headPos);
        return blockEntity == null ? 0 : blockEntity.getPersistentData().getInt(BED_PILLOW_GROWTH);
    }

    /**
     * Overwrites both the seed and the growth stage, then syncs them.
     */
    private static void setBedPillowPlant(Level level, BlockPos headPos, ResourceLocation seed, int growth) {
        BlockEntity blockEntity = level.getBlockEntity(headPos);
        if (blockEntity == null) {
            return;
        }
        CompoundTag data = blockEntity.getPersistentData();
        data.putString(BED_PILLOW_SEED, seed.toString());
        data.putInt(BED_PILLOW_GROWTH, growth);
        blockEntity.setChanged();
        level.sendBlockUpdated(headPos, level.getBlockState(headPos), level.getBlockState(headPos), Block.UPDATE_ALL);
        SoldarelNetwork.syncBedPillow((ServerLevel) level, headPos, getBedPillowColor(level, headPos), seed, growth);
    }

    /**
     * Removes only the plant and keeps the pillow and its buckwheat flag, so the same bed can be
     * planted again.
     */
    private static void clearBedPillowPlant(Level level, BlockPos headPos) {
        BlockEntity blockEntity = level.getBlockEntity(headPos);
        if (blockEntity == null) {
            return;
        }
        CompoundTag data = blockEntity.getPersistentData();
        data.remove(BED_PILLOW_SEED);
        data.remove(BED_PILLOW_GROWTH);
        blockEntity.setChanged();
        level.sendBlockUpdated(headPos, level.getBlockState(headPos), level.getBlockState(headPos), Block.UPDATE_ALL);
        SoldarelNetwork.syncBedPillow((ServerLevel) level, headPos, getBedPillowColor(level, headPos), null, 0);
    }

    /**
     * Per-player smothering record: the target's UUID, the hand holding the pillow, the position
     * to pin the target to, and a tick counter that sets when damage is dealt.
     */
    private static final class SmotherState {
        private final java.util.UUID target;
        private final InteractionHand hand;
        private final Vec3 targetPos;
        private int ticks;

        private SmotherState(java.util.UUID target, InteractionHand hand, Vec3 targetPos) {
            this.target = target;
            this.hand = hand;
            this.targetPos = targetPos;
        }
    }
}

/*
 * Keeps the server-side state for pillows: pillows placed on beds, seeds grown on pillows, the
 * stiff-neck effect, and players smothering sleeping entities. A bed's pillow lives in the
 * persistent data of the block entity at the bed's head half. Each setter below writes that data
 * and then pushes it to clients through SoldarelNetwork. Sleep is tracked with marks in the
 * player's persistent data. beforePlayerTick and markGroundPillowSleep set the marks, and
 * onPlayerWakeUp reads and clears them before it applies stiff neck, plant growth and rewards.
 * Smother attempts live in a static map keyed by the attacker and are advanced from that
 * attacker's own tick. Stiff neck is run from afterLivingTick for each living entity.
 */
package com.soldarel.content;

import com.soldarel.Soldarel;
import com.soldarel.SoldarelConfig;
import com.soldarel.network.SoldarelNetwork;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class PillowManager {
    /**
     * Key in the bed head's block-entity data that holds the pillow color's serialized name. A bed
     * counts as pillowed exactly when this key is present.
     */
    public static final String BED_PILLOW_COLOR = "SoldarelBedPillowColor";
    public static final String SUPPRESS_PILLOW_SPAWN_MESSAGE = "SoldarelSuppressPillowSpawnMessage";
    /**
     * These three keys sit beside BED_PILLOW_COLOR in the bed head's data: a buckwheat flag, the
     * planted seed id as a string, and the growth stage as an int. Clearing the color removes all
     * four.
     */
    private static final String BED_PILLOW_BUCKWHEAT = "SoldarelBedPillowBuckwheat";
    private static final String BED_PILLOW_SEED = "SoldarelBedPillowSeed";
    private static final String BED_PILLOW_GROWTH = "SoldarelBedPillowGrowth";
    /**
     * Keys in a player's persistent data, set while sleeping and consumed by onPlayerWakeUp. The
     * _POS keys hold BlockPos.asLong values.
     */
    private static final String GROUND_SLEEP = "SoldarelGroundPillowSleep";
    private static final String GROUND_SLEEP_POS = "SoldarelGroundPillowSleepPos";
    private static final String BED_SLEEP = "SoldarelBedPillowSleep";
    private static final String BED_SLEEP_POS = "SoldarelBedPillowSleepPos";
    /**
     * Day index (day time / 24000) of the last bed-plant growth for a sleeping non-player. It
     * makes a mob that sleeps over many ticks grow the plant only once per day.
     */
    private static final String BED_SLEEP_GROW_DAY = "SoldarelBedPillowGrowDay";
    /**
     * Head yaw and pitch from the previous tick, plus a run of ticks spent near heat. These are
     * kept only while an entity has stiff neck and are removed once the effect is gone.
     */
    private static final String LAST_YAW = "SoldarelStiffNeckLastYaw";
    private static final String LAST_PITCH = "SoldarelStiffNeckLastPitch";
    private static final String HEAT_TICKS = "SoldarelStiffNeckHeatTicks";
    /**
     * Highest amplifier maybeIncreaseStiffNeck raises to. afterLivingTick counts this as level 5,
     * because it uses amplifier + 1.
     */
    private static final int MAX_STIFF_NECK_LEVEL = 4;

    /**
     * One smother attempt per player, keyed by the smothering player's UUID, so a new
     * startSmothering replaces that player's earlier one. The map is static and held only in
     * memory, and it is shared by all levels.
     */
    private static final Map<UUID, SmotherState> SMOTHERING = new HashMap<>();

    public static final ResourceKey<DamageType> STIFF_NECK_PAIN = ResourceKey.create(Registries.DAMAGE_TYPE, Soldarel.id("stiff_neck_pain"));
    public static final ResourceKey<DamageType> PILLOW_SMOTHER = ResourceKey.create(Registries.DAMAGE_TYPE, Soldarel.id("pillow_smother"));

    /**
     * One entry is picked uniformly at random when a player wakes from a full sleep on a pillowed
     * bed. It is given for 2400 ticks at amplifier 0.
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

    private PillowManager() {}

    /**
     * Only the block class is checked, so both the head and foot halves count.
     */
    public static boolean isBed(BlockState state) {
        return state.getBlock() instanceof net.minecraft.world.level.block.BedBlock;
    }

    /**
     * Stores the ground pillow's position so that onPlayerWakeUp can grow the seed planted in that
     * pillow block.
     */
    public static void markGroundPillowSleep(ServerPlayer player, BlockPos pos) {
        player.getPersistentData().putBoolean(GROUND_SLEEP, true);
        player.getPersistentData().putLong(GROUND_SLEEP_POS, pos.asLong());
    }

    /**
     * Leaves BED_SLEEP_GROW_DAY and the neck-tracking keys in place. Those are handled elsewhere
     * in this class.
     */
    public static void clearSleepMarks(ServerPlayer player) {
        player.getPersistentData().remove(GROUND_SLEEP);
        player.getPersistentData().remove(GROUND_SLEEP_POS);
        player.getPersistentData().remove(BED_SLEEP);
        player.getPersistentData().remove(BED_SLEEP_POS);
    }

    /**
     * Smothering is advanced before the sleep check because the attacker is awake. While the
     * player sleeps on a pillowed bed, the mark is rewritten every tick with the head position,
     * since the sleeping position can be either half. Nothing here clears the mark, so it lasts
     * until wake-up.
     */
    public static void beforePlayerTick(ServerPlayer player) {
        tickSmothering(player);
        if (!player.isSleeping()) return;
        var sleepPos = player.getSleepingPos();
        if (sleepPos.isPresent() && hasPillow(player.level(), sleepPos.get())) {
            player.getPersistentData().putBoolean(BED_SLEEP, true);
            player.getPersistentData().putLong(BED_SLEEP_POS, headPos(player.level(), sleepPos.get()).asLong());
        }
    }

    public static void onPlayerWakeUp(ServerPlayer player) {
        // All marks are read before clearSleepMarks, so they are removed even when the sleep was
        // too short to count.
        CompoundTag data = player.getPersistentData();
        boolean groundSleep = data.getBoolean(GROUND_SLEEP);
        boolean bedSleep = data.getBoolean(BED_SLEEP);
        // A sleep timer of 100 ticks is the point at which vanilla counts a sleep as long enough.
        boolean slept = player.getSleepTimer() >= 100;
        boolean hadNeck = player.hasEffect(Soldarel.STIFF_NECK_EFFECT);
        BlockPos groundPos = data.contains(GROUND_SLEEP_POS, Tag.TAG_LONG)
                ? BlockPos.of(data.getLong(GROUND_SLEEP_POS)) : null;
        BlockPos bedPos = data.contains(BED_SLEEP_POS, Tag.TAG_LONG)
                ? BlockPos.of(data.getLong(BED_SLEEP_POS)) : null;
        clearSleepMarks(player);
        if (!slept) return;

        // Any full sleep cures an existing stiff neck instead of rolling for a new one. Otherwise
        // a ground sleep rolls against the config chance; with a chance of 0.25, a roll of 0.1
        // gives stiff neck at amplifier 0 or 1 for 480000 ticks, which is 20 in-game days.
        if (hadNeck) {
            player.removeEffect(Soldarel.STIFF_NECK_EFFECT);
        } else if (groundSleep && player.getRandom().nextDouble() < SoldarelConfig.COMMON.pillowStiffNeckChance.get()) {
            applyStiffNeck(player, player.getRandom().nextInt(2), 480_000);
            Soldarel.awardAdvancement(player, Soldarel.STIFF_NECK_ADVANCEMENT, "slept_on_pillow");
        }

        if (groundSleep && groundPos != null) growGroundPillowPlant(player, groundPos);
        // The reward effect is given even if the stored head position is missing; only the plant
        // growth needs that position.
        if (bedSleep) {
            if (bedPos != null) growBedPillowPlant(player, bedPos);
            Holder<MobEffect> reward = BED_REWARD_EFFECTS.get(player.getRandom().nextInt(BED_REWARD_EFFECTS.size()));
            player.addEffect(new MobEffectInstance(reward, 2400, 0, false, true, true));
        }
    }

    /**
     * Sneak-use on either half of a pillowed bed takes the pillow off. It returns PASS when there
     * is no pillow, so normal bed use goes ahead. The client reports success without changing
     * anything.
     */
    public static InteractionResult tryRemoveBedPillow(Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!player.isShiftKeyDown() || !isBed(level.getBlockState(pos))) return InteractionResult.PASS;
        BlockPos headPos = headPos(level, pos);
        PillowBlock.PillowColor color = getBedPillowColor(level, headPos);
        if (color == null) return InteractionResult.PASS;
        if (!level.isClientSide()) {
            // The buckwheat flag must be read before setBedPillowColor(null), because clearing the
            // color also wipes that flag.
            boolean buckwheat = hasBedPillowBuckwheat(level, headPos);
            setBedPillowColor(level, headPos, null);
            ItemStack pillow = new ItemStack(Soldarel.PILLOW_ITEMS.get(color).get());
            if (buckwheat) applyBuckwheatEnchantment(pillow, level);
            // If the inventory has no room, the pillow is dropped at the player instead.
            if (!player.getInventory().add(pillow)) {
                player.drop(pillow, false);
            }
            level.playSound(null, headPos, SoundEvents.WOOL_BREAK, SoundSource.BLOCKS, 0.65F, 1.25F);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    /**
     * Returns false if the bed already has a pillow. This method does not shrink the stack. The
     * color is written before the buckwheat flag, so the sync sent from setBedPillowBuckwheat
     * already carries the color.
     */
    public static boolean placePillowOnBed(Level level, BlockPos bedPos, Player player, PillowBlock.PillowColor color, ItemStack stack) {
        BlockPos pillowPos = headPos(level, bedPos);
        if (getBedPillowColor(level, pillowPos) != null) return false;
        setBedPillowColor(level, pillowPos, color);
        setBedPillowBuckwheat(level, pillowPos, hasBuckwheatEnchantment(stack, level));
        level.playSound(null, pillowPos, SoundEvents.WOOL_PLACE, SoundSource.BLOCKS, 0.65F, 1.1F);
        return true;
    }

    /**
     * A seed can go into one of two places. On a ground pillow block, planting is handed to its
     * block entity. On a bed, it goes into the data at the bed's head. Sneaking passes, so the
     * pillow can be removed instead.
     */
    public static InteractionResult tryPlantSeed(Level level, BlockPos pos, Player player, InteractionHand hand) {
        if (player.isShiftKeyDown()) return InteractionResult.PASS;
        ItemStack stack = player.getItemInHand(hand);
        ResourceLocation seed = PillowPlanting.seedId(stack);
        if (seed == null) return InteractionResult.PASS;
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof PillowBlock) {
            // The client answers SUCCESS for a pillow block without knowing whether the server's
            // plant call will accept the seed.
            if (level.isClientSide()) return InteractionResult.SUCCESS;
            if (level.getBlockEntity(pos) instanceof PillowBlockEntity pillow && pillow.plant(seed)) {
                consumeSeed(player, stack);
                level.playSound(null, pos, SoundEvents.CROP_PLANTED, SoundSource.BLOCKS, 0.65F, 1.2F);
                return InteractionResult.SUCCESS;
            }
            return InteractionResult.PASS;
        }
        if (!isBed(state)) return InteractionResult.PASS;
        BlockPos headPos = headPos(level, pos);
        // A bed only takes a seed if it has a pillow, that pillow is buckwheat, and no seed is
        // planted yet. A new seed starts at growth 0.
        if (getBedPillowColor(level, headPos) == null || !hasBedPillowBuckwheat(level, headPos) || getBedPillowSeed(level, headPos) != null) return InteractionResult.PASS;
        if (!level.isClientSide()) {
            setBedPillowPlant(level, headPos, seed, 0);
            consumeSeed(player, stack);
            level.playSound(null, headPos, SoundEvents.CROP_PLANTED, SoundSource.BLOCKS, 0.65F, 1.2F);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    /**
     * The target must be asleep, must not be the player, and the player must hold a pillow in that
     * hand. The target's position is saved so tickSmothering can pin it there. startUsingItem
     * keeps the player in the using state, and tickSmothering cancels once that state ends.
     */
    public static boolean startSmothering(ServerPlayer player, LivingEntity target, InteractionHand hand) {
        if (!target.isSleeping() || target == player || !isPillow(player.getItemInHand(hand))) return false;
        SMOTHERING.put(player.getUUID(), new SmotherState(target.getUUID(), hand, target.position()));
        player.startUsingItem(hand);
        player.level().playSound(null, target.blockPosition(), SoundEvents.WOOL_PLACE, SoundSource.PLAYERS, 0.55F, 0.65F);
        return true;
    }

    /**
     * Runs on the server only. The player must be within 2 blocks of the head's centre (distance
     * squared 4).
     */
    public static InteractionResult trySmotherBedSleeper(Level level, BlockPos hitPos, Player player, InteractionHand hand) {
        if (!(player instanceof ServerPlayer serverPlayer) || !isPillow(player.getItemInHand(hand)) || !isBed(level.getBlockState(hitPos))) return InteractionResult.PASS;
        BlockPos headPos = headPos(level, hitPos);
        if (player.distanceToSqr(headPos.getX() + 0.5D, headPos.getY() + 0.5D, headPos.getZ() + 0.5D) > 4.0D) return InteractionResult.PASS;
        BlockState headState = level.getBlockState(headPos);
        // Falls back to NORTH when the head position does not hold a bed.
        Direction facing = headState.getBlock() instanceof BedBlock ? headState.getValue(BedBlock.FACING) : Direction.NORTH;
        BlockPos footPos = headPos.relative(facing.getOpposite());
        // The box covers both halves and is widened by 0.85 sideways and 0.75 up and down. For a
        // bed facing north with its head at (0,64,0), the foot is (0,64,1) and the box spans x
        // -0.85..1.85, y 63.25..65.75, z -0.85..2.85.
        AABB bed = new AABB(footPos).minmax(new AABB(headPos)).inflate(0.85D, 0.75D, 0.85D);
        List<LivingEntity> entities = level.getEntitiesOfClass(LivingEntity.class, bed, entity -> entity != player && entity.isSleeping());
        for (LivingEntity entity : entities) {
            var sleepingPos = entity.getSleepingPos();
            // The first sleeper whose sleeping position is on either half of this bed is chosen.
            // Sleepers in the box who belong to a neighbouring bed are skipped.
            if (sleepingPos.isPresent() && (sleepingPos.get().equals(headPos) || sleepingPos.get().equals(footPos))) {
                return startSmothering(serverPlayer, entity, hand) ? InteractionResult.SUCCESS : InteractionResult.PASS;
            }
        }
        return InteractionResult.PASS;
    }

    /**
     * Runs on the server only and works from either half. The pillow is popped at the head, with
     * buckwheat carried over as the enchantment, and all stored pillow data is cleared.
     */
    public static void dropBedPillowIfPresent(Level level, BlockPos pos) {
        if (level.isClientSide() || !isBed(level.getBlockState(pos))) return;
        BlockPos headPos = headPos(level, pos);
        PillowBlock.PillowColor color = getBedPillowColor(level, headPos);
        if (color == null) return;
        boolean buckwheat = hasBedPillowBuckwheat(level, headPos);
        setBedPillowColor(level, headPos, null);
        ItemStack pillow = new ItemStack(Soldarel.PILLOW_ITEMS.get(color).get());
        if (buckwheat) applyBuckwheatEnchantment(pillow, level);
        Block.popResource(level, headPos, pillow);
    }

    /**
     * Only handles pillow blocks that hold buckwheat. For anything else it returns false, so
     * normal breaking applies. The block is removed without drops, and the level event with the
     * broken state's id plays the break effect.
     */
    public static boolean dropPillowBlockWithData(Level level, BlockPos pos, Player player) {
        BlockState state = level.getBlockState(pos);
        if (level.isClientSide() || !(state.getBlock() instanceof PillowBlock pillowBlock) || !(level.getBlockEntity(pos) instanceof PillowBlockEntity pillow) || !pillow.hasBuckwheat()) {
            return false;
        }
        level.removeBlock(pos, false);
        level.levelEvent(player, 2001, pos, Block.getId(state));
        level.playSound(null, pos, SoundEvents.WOOL_BREAK, SoundSource.BLOCKS, 0.65F, 1.25F);
        // Players in instabuild (creative) mode get no item.
        if (!player.getAbilities().instabuild) {
            ItemStack drop = new ItemStack(Soldarel.PILLOW_ITEMS.get(pillowBlock.color()).get());
            applyBuckwheatEnchantment(drop, level);
            Block.popResource(level, pos, drop);
        }
        return true;
    }

    /**
     * Bed-plant growth for sleeping mobs runs first, whether or not the entity has stiff neck.
     */
    public static void afterLivingTick(LivingEntity entity) {
        growBedPlantForSleepingMob(entity);
        MobEffectInstance neck = entity.getEffect(Soldarel.STIFF_NECK_EFFECT);
        if (neck == null) {
            // When the effect ends, -1 is sent to clients once, only if tracking data was left
            // from an earlier tick, and then the tracking is cleared.
            if (entity.getPersistentData().contains(LAST_YAW, Tag.TAG_FLOAT)) {
                SoldarelNetwork.syncStiffNeck(entity, -1);
            }
            clearNeckTracking(entity);
            return;
        }
        // The current amplifier is sent again every 20 ticks.
        if (entity.tickCount % 20 == 0) {
            SoldarelNetwork.syncStiffNeck(entity, neck.getAmplifier());
        }
        CompoundTag data = entity.getPersistentData();
        float yaw = entity.getYHeadRot();
        float pitch = entity.getXRot();
        // Pain needs both values from the previous tick, so the first tick with the effect only
        // records them.
        if (data.contains(LAST_YAW, Tag.TAG_FLOAT) && data.contains(LAST_PITCH, Tag.TAG_FLOAT)) {
            int level = neck.getAmplifier() + 1;
            // Yaw change is wrapped into ±180 degrees so that crossing the 0/360 seam is not
            // counted as a large turn, and pitch change is weighted by 1.25. Turning 30° of yaw
            // and 10° of pitch gives 42.5.
            float turning = Math.abs(Mth.wrapDegrees(yaw - data.getFloat(LAST_YAW))) + Math.abs(pitch - data.getFloat(LAST_PITCH)) * 1.25F;
            // At level 1 the threshold is 35. It reaches 18 at level 4 (42-28=14, raised to 18)
            // and stays at 18 for level 5.
            float threshold = Math.max(18.0F, 42.0F - level * 7.0F);
            // Pain is only checked on ticks divisible by 8. The damage is 1.0 at level 1 and rises
            // by 0.5 per level to 3.0 at level 5.
            if (turning > threshold && entity.tickCount % 8 == 0) {
                entity.hurt(entity.damageSources().source(STIFF_NECK_PAIN), 0.5F + level * 0.5F);
                entity.level().playSound(null, entity.blockPosition(), SoundEvents.BONE_BLOCK_BREAK, SoundSource.PLAYERS, 0.7F, 1.35F);
                maybeIncreaseStiffNeck(entity, neck);
            }
            // Pitch limit for non-players. It is 47 degrees at level 1 and, from level 5 on,
            // 55-40=15, raised to 18. Player pitch is not clamped here.
            float max = Math.max(18.0F, 55.0F - level * 8.0F);
            if (!(entity instanceof ServerPlayer) && (pitch > max || pitch < -max)) {
                entity.setXRot(Mth.clamp(pitch, -max, max));
            }
        }
        // Read again from the entity so that a pitch just clamped above is what gets stored.
        data.putFloat(LAST_YAW, entity.getYHeadRot());
        data.putFloat(LAST_PITCH, entity.getXRot());
        relaxNearHeat(entity, neck);
    }

    /**
     * Runs every 100 ticks per player. It resends each pillowed bed head within 32 blocks
     * horizontally and 8 vertically. Chunk columns come from (coordinate ± 32) >> 4, so x=100
     * covers chunks 4 to 8. Chunks that are not loaded are skipped.
     */
    public static void syncNearbyBedPillows(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level) || player.tickCount % 100 != 0) return;
        BlockPos origin = player.blockPosition();
        int horizontal = 32;
        int vertical = 8;
        for (int cx = origin.getX() - horizontal >> 4; cx <= origin.getX() + horizontal >> 4; cx++) {
            for (int cz = origin.getZ() - horizontal >> 4; cz <= origin.getZ() + horizontal >> 4; cz++) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) continue;
                for (BlockPos pos : chunk.getBlockEntitiesPos()) {
                    if (Math.abs(pos.getX() - origin.getX()) > horizontal
                            || Math.abs(pos.getY() - origin.getY()) > vertical
                            || Math.abs(pos.getZ() - origin.getZ()) > horizontal) {
                        continue;
                    }
                    BlockState state = chunk.getBlockState(pos);
                    // Only head halves are sent, because pillow data is kept on the head.
                    if (!(state.getBlock() instanceof BedBlock) || state.getValue(BedBlock.PART) != BedPart.HEAD) continue;
                    PillowBlock.PillowColor color = getBedPillowColor(level, pos);
                    if (color != null) {
                        SoldarelNetwork.syncBedPillow(player, pos.immutable(), color, getBedPillowSeed(level, pos), getBedPillowGrowth(level, pos));
                    }
                }
            }
        }
    }

    /**
     * Always false on the client, because the enchantment lookup needs the server registry. It is
     * also false if the enchantment is missing from the registry.
     */
    public static boolean hasBuckwheatEnchantment(ItemStack stack, Level level) {
        if (!(level instanceof ServerLevel serverLevel)) return false;
        return serverLevel.registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                .get(Soldarel.BUCKWHEAT_PILLOW_ENCHANTMENT)
                .filter(holder -> stack.getEnchantmentLevel(holder) > 0)
                .isPresent();
    }

    /**
     * Scans every active smother attempt for this entity as a target.
     */
    public static boolean isBeingSmothered(LivingEntity entity) {
        UUID uuid = entity.getUUID();
        return SMOTHERING.values().stream().anyMatch(state -> state.target.equals(uuid));
    }

    /**
     * Frees the target's bed first, while its sleeping position is still readable. It then drops
     * every attempt aimed at this entity, from any attacker.
     */
    public static void stopSmothering(LivingEntity entity) {
        clearOccupiedBed(entity);
        UUID uuid = entity.getUUID();
        SMOTHERING.values().removeIf(state -> state.target.equals(uuid));
    }

    /**
     * The counter resets on any tick away from heat, so only unbroken time near heat counts. Once
     * it reaches the config value, the amplifier drops by one and keeps the remaining duration. At
     * amplifier 0 nothing is removed, and the counter keeps rising.
     */
    private static void relaxNearHeat(LivingEntity entity, MobEffectInstance neck) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        CompoundTag data = entity.getPersistentData();
        if (!nearHeat(level, entity.blockPosition())) {
            data.putInt(HEAT_TICKS, 0);
            return;
        }
        int ticks = data.getInt(HEAT_TICKS) + 1;
        data.putInt(HEAT_TICKS, ticks);
        if (ticks >= SoldarelConfig.COMMON.stiffNeckHeatTicksPerLevel.get() && neck.getAmplifier() > 0) {
            data.putInt(HEAT_TICKS, 0);
            int newLevel = neck.getAmplifier() - 1;
            // The effect is removed first so that adding it back at a lower amplifier takes
            // effect, rather than being ignored beside the stronger instance.
            entity.removeEffectNoUpdate(Soldarel.STIFF_NECK_EFFECT);
            entity.addEffect(new MobEffectInstance(Soldarel.STIFF_NECK_EFFECT, neck.getDuration(), newLevel, false, false, true));
            SoldarelNetwork.syncStiffNeck(entity, newLevel);
            level.playSound(null, entity.blockPosition(), SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 0.25F, 1.8F);
        }
    }

    /**
     * level is the amplifier, so 0 is the first level.
     */
    private static void applyStiffNeck(LivingEntity entity, int level, int duration) {
        entity.addEffect(new MobEffectInstance(Soldarel.STIFF_NECK_EFFECT, duration, level, false, false, true));
        entity.level().playSound(null, entity.blockPosition(), SoundEvents.BONE_BLOCK_BREAK, SoundSource.PLAYERS, 0.65F, 1.15F);
    }

    /**
     * Needs the config switch on and an amplifier below the cap. It then rolls the config chance.
     * The raised effect keeps the current remaining duration.
     */
    private static void maybeIncreaseStiffNeck(LivingEntity entity, MobEffectInstance current) {
        if (!SoldarelConfig.COMMON.stiffNeckLevelUpEnabled.get() || current.getAmplifier() >= MAX_STIFF_NECK_LEVEL) return;
        if (entity.getRandom().nextDouble() >= SoldarelConfig.COMMON.stiffNeckLevelUpChance.get()) return;
        entity.addEffect(new MobEffectInstance(
                Soldarel.STIFF_NECK_EFFECT,
                current.getDuration(),
                current.getAmplifier() + 1,
                false,
                false,
                true
        ));
        entity.level().playSound(null, entity.blockPosition(), SoundEvents.BONE_BLOCK_BREAK, SoundSource.PLAYERS, 0.9F, 0.75F);
    }

    /**
     * The attempt is dropped if any of these holds: the target is unloaded or not living, the
     * player stopped using the item, the hand no longer holds a pillow, the target died or woke,
     * or the target is more than 2.5 blocks away (6.25 squared).
     */
    private static void tickSmothering(ServerPlayer player) {
        SmotherState state = SMOTHERING.get(player.getUUID());
        if (state == null) return;
        ItemStack stack = player.getItemInHand(state.hand);
        Entity targetEntity = player.serverLevel().getEntity(state.target);
        if (!(targetEntity instanceof LivingEntity target) || !player.isUsingItem() || !isPillow(stack) || !target.isAlive() || !target.isSleeping() || player.distanceToSqr(target) > 6.25D) {
            SMOTHERING.remove(player.getUUID());
            return;
        }
        state.ticks++;
        if (target instanceof Mob mob) {
            mob.getNavigation().stop();
            mob.setTarget(null);
        }
        target.setDeltaMovement(Vec3.ZERO);
        // The target is pulled back if it drifts more than 0.03 blocks (0.0009 squared) from where
        // the attempt began.
        if (target.position().distanceToSqr(state.targetPos) > 0.0009D) {
            target.teleportTo(state.targetPos.x, state.targetPos.y, state.targetPos.z);
        }
        // The 30-tick blindness and the loss of 8 air per tick (never below 0) are applied again
        // on every tick of the attempt.
        target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 30, 0, false, false, false));
        target.setAirSupply(Math.max(0, target.getAirSupply() - 8));
        // Every 8th tick deals 2.5 damage. The velocity saved before the hit is restored so no
        // knockback moves the target, and hurtMarked makes the restored velocity reach the client.
        if (state.ticks % 8 == 0) {
            Vec3 velocity = target.getDeltaMovement();
            target.hurt(target.damageSources().source(PILLOW_SMOTHER), 2.5F);
            target.setDeltaMovement(velocity);
            target.hurtMarked = true;
            player.level().playSound(null, target.blockPosition(), SoundEvents.WOOL_HIT, SoundSource.PLAYERS, 0.08F, 0.55F);
            // The advancement is awarded only when this hit is the one that kills.
            if (!target.isAlive()) {
                Soldarel.awardAdvancement(player, Soldarel.DREAM_KILL_ADVANCEMENT, "smothered_sleeping_entity");
            }
        }
    }

    /**
     * Only sleeping non-players on a pillowed bed. Players grow their bed plants on waking, in
     * onPlayerWakeUp.
     */
    private static void growBedPlantForSleepingMob(LivingEntity entity) {
        if (entity instanceof ServerPlayer || !entity.isSleeping() || !(entity.level() instanceof ServerLevel level)) return;
        var sleepPos = entity.getSleepingPos();
        if (sleepPos.isEmpty() || !hasPillow(level, sleepPos.get())) return;
        CompoundTag data = entity.getPersistentData();
        // A day time of 50000 gives day 2, so any further ticks during day 2 do nothing.
        long day = level.getDayTime() / 24000L;
        if (data.getLong(BED_SLEEP_GROW_DAY) == day) return;
        data.putLong(BED_SLEEP_GROW_DAY, day);
        growBedPillowPlant(entity, headPos(level, sleepPos.get()));
    }

    private static void consumeSeed(Player player, ItemStack stack) {
        if (!player.getAbilities().instabuild) stack.shrink(1);
    }

    /**
     * Does nothing if the position holds no pillow block entity or no seed. The seed is read
     * before growOnce, so it is still known for the harvest after clearPlant.
     */
    private static void growGroundPillowPlant(LivingEntity entity, BlockPos pos) {
        if (!(entity.level().getBlockEntity(pos) instanceof PillowBlockEntity pillow) || pillow.seed() == null) return;
        ResourceLocation seed = pillow.seed();
        if (pillow.growOnce()) {
            finishPillowPlant(entity, pos, seed);
            pillow.clearPlant();
        } else {
            entity.level().playSound(null, pos, SoundEvents.BONE_MEAL_USE, SoundSource.BLOCKS, 0.55F, 1.4F);
        }
    }

    /**
     * Growth is incremented and stored until it reaches 3. A seed planted at 0 goes to 1, then 2,
     * and is harvested on the third growth.
     */
    private static void growBedPillowPlant(LivingEntity entity, BlockPos pillowPos) {
        ResourceLocation seed = getBedPillowSeed(entity.level(), pillowPos);
        if (seed == null) return;
        int growth = getBedPillowGrowth(entity.level(), pillowPos) + 1;
        if (growth >= 3) {
            finishPillowPlant(entity, pillowPos, seed);
            clearBedPillowPlant(entity.level(), pillowPos);
        } else {
            setBedPillowPlant(entity.level(), pillowPos, seed, growth);
            entity.level().playSound(null, pillowPos, SoundEvents.BONE_MEAL_USE, SoundSource.BLOCKS, 0.55F, 1.4F);
        }
    }

    /**
     * A special head crop goes into the entity's head slot, and a copy of any item already there
     * is dropped at the entity. Other results drop above the pillow, as does any random seed drop.
     */
    private static void finishPillowPlant(LivingEntity entity, BlockPos pos, ResourceLocation seed) {
        ItemStack result = PillowPlanting.result(seed);
        if (PillowPlanting.isSpecialHeadCrop(seed)) {
            ItemStack oldHelmet = entity.getItemBySlot(EquipmentSlot.HEAD);
            if (!oldHelmet.isEmpty()) Block.popResource(entity.level(), entity.blockPosition(), oldHelmet.copy());
            entity.setItemSlot(EquipmentSlot.HEAD, result.copyWithCount(1));
        } else {
            Block.popResource(entity.level(), pos.above(), result);
        }
        PillowPlanting.seedDrop(seed, entity.getRandom()).ifPresent(drop -> Block.popResource(entity.level(), pos.above(), drop));
        entity.level().playSound(null, pos, SoundEvents.CROP_BREAK, SoundSource.BLOCKS, 0.75F, 1.2F);
    }

    /**
     * Does nothing on the client. On the server it adds the enchantment at level 1, if the
     * registry has it.
     */
    private static void applyBuckwheatEnchantment(ItemStack stack, Level level) {
        if (!(level instanceof ServerLevel serverLevel)) return;
        serverLevel.registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                .get(Soldarel.BUCKWHEAT_PILLOW_ENCHANTMENT)
                .ifPresent(holder -> stack.enchant(holder, 1));
    }

    public static boolean isPillow(ItemStack stack) {
        return stack.getItem() instanceof PillowItem;
    }

    /**
     * Searches x and z ±2 and y from -1 to +2 around the position, which is 5×4×5 = 100 blocks.
     */
    private static boolean nearHeat(ServerLevel level, BlockPos pos) {
        for (BlockPos p : BlockPos.betweenClosed(pos.offset(-2, -1, -2), pos.offset(2, 2, 2))) {
            BlockState state = level.getBlockState(p);
            if (state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE) || state.is(Blocks.LAVA) || state.is(BlockTags.CAMPFIRES)) {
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
     * The sleeping position may be either half, so the other half is found by stepping along or
     * against FACING. Both halves are then cleared.
     */
    private static void clearOccupiedBed(LivingEntity entity) {
        var sleepPos = entity.getSleepingPos();
        if (sleepPos.isEmpty()) return;
        Level level = entity.level();
        BlockPos sourcePos = sleepPos.get();
        BlockState state = level.getBlockState(sourcePos);
        if (!(state.getBlock() instanceof BedBlock)) return;
        Direction facing = state.getValue(BedBlock.FACING);
        BlockPos headPos = state.getValue(BedBlock.PART) == BedPart.HEAD ? sourcePos : sourcePos.relative(facing);
        BlockPos footPos = state.getValue(BedBlock.PART) == BedPart.FOOT ? sourcePos : sourcePos.relative(facing.getOpposite());
        clearOccupiedBedPart(level, headPos);
        clearOccupiedBedPart(level, footPos);
    }

    /**
     * Flag 3 both notifies neighbours and sends the change to clients.
     */
    private static void clearOccupiedBedPart(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof BedBlock && state.hasProperty(BedBlock.OCCUPIED) && state.getValue(BedBlock.OCCUPIED)) {
            level.setBlock(pos, state.setValue(BedBlock.OCCUPIED, false), 3);
        }
    }

    /**
     * A position without a bed comes back unchanged. A foot half steps one block toward FACING to
     * reach its head.
     */
    private static BlockPos headPos(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof BedBlock)) return pos;
        if (state.getValue(BedBlock.PART) == BedPart.HEAD) return pos;
        return pos.relative(state.getValue(BedBlock.FACING));
    }

    /**
     * Returns null if there is no block entity or the color key is absent.
     */
    public static PillowBlock.PillowColor getBedPillowColor(Level level, BlockPos pos) {
        var blockEntity = level.getBlockEntity(pos);
        if (blockEntity == null) return null;
        CompoundTag data = blockEntity.getPersistentData();
        if (!data.contains(BED_PILLOW_COLOR, Tag.TAG_STRING)) return null;
        return PillowBlock.PillowColor.byName(data.getString(BED_PILLOW_COLOR));
    }

    /**
     * Reads the pillow from the head, whichever half pos is.
     */
    private static boolean hasPillow(Level level, BlockPos pos) {
        return isBed(level.getBlockState(pos)) && getBedPillowColor(level, headPos(level, pos)) != null;
    }

    /**
     * A null color clears all four pillow keys. The cast to ServerLevel means this may only be
     * called on the server. The block update is sent after the custom sync as well.
     */
    private static void setBedPillowColor(Level level, BlockPos pos, PillowBlock.PillowColor color) {
        var blockEntity = level.getBlockEntity(pos);
        if (blockEntity == null) return;
        CompoundTag data = blockEntity.getPersistentData();
        if (color == null) {
            data.remove(BED_PILLOW_COLOR);
            data.remove(BED_PILLOW_BUCKWHEAT);
            data.remove(BED_PILLOW_SEED);
            data.remove(BED_PILLOW_GROWTH);
            SoldarelNetwork.syncBedPillow((ServerLevel) level, pos, null, null, 0);
        } else {
            data.putString(BED_PILLOW_COLOR, color.getSerializedName());
            SoldarelNetwork.syncBedPillow((ServerLevel) level, pos, color, getBedPillowSeed(level, pos), getBedPillowGrowth(level, pos));
        }
        blockEntity.setChanged();
        BlockState blockState = level.getBlockState(pos);
        level.sendBlockUpdated(pos, blockState, blockState, 3);
    }

    /**
     * False when there is no block entity or the flag is absent.
     */
    private static boolean hasBedPillowBuckwheat(Level level, BlockPos pos) {
        var blockEntity = level.getBlockEntity(pos);
        return blockEntity != null && blockEntity.getPersistentData().getBoolean(BED_PILLOW_BUCKWHEAT);
    }

    /**
     * Sends the full current state after writing, but no block update.
     */
    private static void setBedPillowBuckwheat(Level level, BlockPos pos, boolean buckwheat) {
        var blockEntity = level.getBlockEntity(pos);
        if (blockEntity == null) return;
        blockEntity.getPersistentData().putBoolean(BED_PILLOW_BUCKWHEAT, buckwheat);
        blockEntity.setChanged();
        SoldarelNetwork.syncBedPillow((ServerLevel) level, pos, getBedPillowColor(level, pos), getBedPillowSeed(level, pos), getBedPillowGrowth(level, pos));
    }

    /**
     * Returns null when there is no block entity or no seed key.
     */
    private static ResourceLocation getBedPillowSeed(Level level, BlockPos pos) {
        var blockEntity = level.getBlockEntity(pos);
        if (blockEntity == null || !blockEntity.getPersistentData().contains(BED_PILLOW_SEED, Tag.TAG_STRING)) return null;
        return ResourceLocation.parse(blockEntity.getPersistentData().getString(BED_PILLOW_SEED));
    }

    /**
     * Returns 0 when the block entity or the key is missing.
     */
    private static int getBedPillowGrowth(Level level, BlockPos pos) {
        var blockEntity = level.getBlockEntity(pos);
        return blockEntity == null ? 0 : blockEntity.getPersistentData().getInt(BED_PILLOW_GROWTH);
    }

    /**
     * Writes the seed and stage together, marks the block entity changed, sends a block update,
     * and syncs with the pillow's current color.
     */
    private static void setBedPillowPlant(Level level, BlockPos pos, ResourceLocation seed, int growth) {
        var blockEntity = level.getBlockEntity(pos);
        if (blockEntity == null) return;
        CompoundTag data = blockEntity.getPersistentData();
        data.putString(BED_PILLOW_SEED, seed.toString());
        data.putInt(BED_PILLOW_GROWTH, growth);
        blockEntity.setChanged();
        BlockState blockState = level.getBlockState(pos);
        level.sendBlockUpdated(pos, blockState, blockState, 3);
        SoldarelNetwork.syncBedPillow((ServerLevel) level, pos, getBedPillowColor(level, pos), seed, growth);
    }

    /**
     * Clears only the plant, so the pillow and its buckwheat flag remain. The sync sends seed null
     * and growth 0.
     */
    private static void clearBedPillowPlant(Level level, BlockPos pos) {
        var blockEntity = level.getBlockEntity(pos);
        if (blockEntity == null) return;
        CompoundTag data = blockEntity.getPersistentData();
        data.remove(BED_PILLOW_SEED);
        data.remove(BED_PILLOW_GROWTH);
        blockEntity.setChanged();
        BlockState blockState = level.getBlockState(pos);
        level.sendBlockUpdated(pos, blockState, blockState, 3);
        SoldarelNetwork.syncBedPillow((ServerLevel) level, pos, getBedPillowColor(level, pos), null, 0);
    }

    /**
     * ticks counts the ticks since the attempt began. tickSmothering deals damage each time it
     * reaches a multiple of 8.
     */
    private static final class SmotherState {
        private final UUID target;
        private final InteractionHand hand;
        private final Vec3 targetPos;
        private int ticks;

        private SmotherState(UUID target, InteractionHand hand, Vec3 targetPos) {
            this.target = target;
            this.hand = hand;
            this.targetPos = targetPos;
        }
    }
}

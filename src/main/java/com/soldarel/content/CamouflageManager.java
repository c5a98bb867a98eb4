/*
 * Turns a living entity that keeps the disguise effect into copies of the block it stands on.
 * After it stays still long enough, the server fills a block-aligned volume sized to its bounding
 * box with that block state, freezes and hides the entity inside, and records which entity owns
 * each placed block. afterEntityTick calls tick while the effect is present, moving a per-entity
 * state from watching to prepared to active. While active, movement, input, a missing block, a
 * close threat or losing the effect ends it through clear, which removes the owned blocks,
 * restores physics and visibility, and starts a re-hide cooldown. Static maps hold server state,
 * block ownership and cooldowns, plus client-side data set through the public setters for the
 * local player's own blocks and for item entities drawn as another item.
 */
package com.soldarel.content;

import com.soldarel.Soldarel;
import com.soldarel.network.SoldarelNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class CamouflageManager {
    /**
     * Still ticks needed at amplifier 0; any amplifier above 0 uses STRONG_HIDE_TICKS instead, so
     * at 20 ticks per second that is two seconds versus one.
     */
    private static final int NORMAL_HIDE_TICKS = 40;
    private static final int STRONG_HIDE_TICKS = 20;
    /**
     * keepActive skips movement and input checks until activeTicks exceeds this, which covers its
     * first six calls (activeTicks 0 through 5).
     */
    private static final int ACTIVE_GRACE_TICKS = 5;
    /**
     * Squared threshold: 0.0009 is 0.03 blocks squared, so displacement of 0.03 blocks or less
     * still counts as standing still.
     */
    private static final double MOVE_EPSILON_SQUARED = 0.0009D;
    private static final int REHIDE_COOLDOWN_TICKS = 60;
    /**
     * Per-entity state keyed by UUID, created on the first unsuppressed tick and removed by clear.
     */
    private static final Map<UUID, CamouflageState> STATES = new HashMap<>();
    /**
     * Keys are immutable copies, so later mutation of a caller's position object cannot disturb
     * the map.
     */
    private static final Map<BlockPos, UUID> BLOCK_OWNERS = new HashMap<>();
    // Game time until which an entity may not start hiding again after its camouflage ended.
    private static final Map<UUID, Long> SUPPRESSED_UNTIL = new HashMap<>();
    /**
     * Replaced wholesale by setClientOwnCamouflageBlocks and emptied by
     * clearClientOwnCamouflageBlocks.
     */
    private static final Set<BlockPos> CLIENT_OWN_CAMOUFLAGE_BLOCKS = new HashSet<>();
    /**
     * Keyed by the item entity's numeric id, not its UUID.
     */
    private static final Map<Integer, ResourceLocation> CLIENT_ITEM_ENTITY_DISGUISES = new HashMap<>();

    private CamouflageManager() {
    }

    /**
     * Server only. Dead entities are cleared, suppressed ones are skipped without creating state,
     * and an active state is maintained by keepActive. Otherwise the entity is held still and
     * still ticks are counted, with the counter reset on movement, until tryActivate runs.
     */
    public static void tick(LivingEntity entity, int amplifier) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        if (!entity.isAlive()) {
            clear(entity);
            return;
        }
        if (SUPPRESSED_UNTIL.getOrDefault(entity.getUUID(), 0L) > level.getGameTime()) {
            return;
        }
        // The cooldown has expired or never existed, so drop its entry.
        SUPPRESSED_UNTIL.remove(entity.getUUID());

        // The first call records the current position as the reference and captures the physics
        // flags that clear later restores.
        CamouflageState state = STATES.computeIfAbsent(entity.getUUID(), id -> CamouflageState.watching(entity, entity.position()));
        // Guards against advancing twice in one game tick when tick is reached more than once.
        if (state.lastTickTime == level.getGameTime()) {
            return;
        }
        state.lastTickTime = level.getGameTime();
        if (state.active) {
            keepActive(level, entity, state);
            return;
        }

        // For a mob this snaps it back to lastPosition first, so the movement check below finds no
        // displacement for mobs.
        prepareToHide(entity, state);
        if (movedWhilePreparing(entity, state)) {
            state.lastPosition = entity.position();
            state.stillTicks = 0;
            return;
        }

        state.stillTicks++;
        // Example: amplifier 1 needs 20; the first still call makes stillTicks 1, so tryActivate
        // first runs on the 20th consecutive still call.
        int requiredTicks = amplifier > 0 ? STRONG_HIDE_TICKS : NORMAL_HIDE_TICKS;
        if (state.stillTicks >= requiredTicks) {
            // A failed activation resets stillTicks, so the full wait starts over.
            tryActivate(level, entity, state);
        }
    }

    public static boolean isCamouflaged(LivingEntity entity) {
        CamouflageState state = STATES.get(entity.getUUID());
        return state != null && state.active;
    }

    /**
     * prepared is set on the first non-active tick and only goes away when the state is removed.
     */
    public static boolean isPreparing(LivingEntity entity) {
        CamouflageState state = STATES.get(entity.getUUID());
        return state != null && state.prepared && !state.active;
    }

    /**
     * Runs after the entity's own movement. Active entities are pinned back to the anchor and
     * dropped as a target by nearby mobs, and prepared ones are held still. Any state whose entity
     * lost the effect or is not on a server level is cleared.
     */
    public static void afterEntityTick(LivingEntity entity) {
        if (entity.level() instanceof ServerLevel && entity.hasEffect(Soldarel.DISGUISE_EFFECT)) {
            MobEffectInstance effect = entity.getEffect(Soldarel.DISGUISE_EFFECT);
            if (effect != null) {
                tick(entity, effect.getAmplifier());
            }
        }

        CamouflageState state = STATES.get(entity.getUUID());
        if (state == null) {
            return;
        }
        if (!(entity.level() instanceof ServerLevel level) || !entity.hasEffect(Soldarel.DISGUISE_EFFECT)) {
            clear(state);
            return;
        }
        if (state.active) {
            freezeCamouflaged(entity, state);
            clearNearbyTargets(level, entity);
            return;
        }
        if (state.prepared) {
            holdStillForHiding(entity, state);
        }
    }

    public static boolean isCamouflageBlock(BlockPos pos) {
        return BLOCK_OWNERS.containsKey(pos.immutable());
    }

    /**
     * Breaking any one owned block ends the owner's whole camouflage, and clear removes the
     * remaining owned blocks.
     */
    public static void breakCamouflageBlock(BlockPos pos) {
        UUID owner = BLOCK_OWNERS.get(pos.immutable());
        if (owner == null) {
            return;
        }
        CamouflageState state = STATES.get(owner);
        if (state != null) {
            clear(state);
        }
    }

    /**
     * Only the owning entity passes, so an unowned position or any other entity gives false.
     */
    public static boolean canEntityPassThroughCamouflage(BlockPos pos, Entity entity) {
        UUID owner = BLOCK_OWNERS.get(pos.immutable());
        return owner != null && owner.equals(entity.getUUID());
    }

    /**
     * Client only. True just for a player with the disguise effect at a position in the set
     * received for the local player.
     */
    public static boolean shouldClientIgnoreOwnCamouflageCollision(Level level, BlockPos pos, Entity entity, BlockState state) {
        if (!level.isClientSide() || !(entity instanceof Player player) || !player.hasEffect(Soldarel.DISGUISE_EFFECT)) {
            return false;
        }
        return CLIENT_OWN_CAMOUFLAGE_BLOCKS.contains(pos.immutable());
    }

    public static boolean isClientOwnCamouflageBlock(BlockPos pos) {
        return CLIENT_OWN_CAMOUFLAGE_BLOCKS.contains(pos.immutable());
    }

    /**
     * An empty list leaves the set empty.
     */
    public static void setClientOwnCamouflageBlocks(List<BlockPos> positions) {
        CLIENT_OWN_CAMOUFLAGE_BLOCKS.clear();
        for (BlockPos position : positions) {
            CLIENT_OWN_CAMOUFLAGE_BLOCKS.add(position.immutable());
        }
    }

    public static void clearClientOwnCamouflageBlocks() {
        CLIENT_OWN_CAMOUFLAGE_BLOCKS.clear();
    }

    public static void setClientItemEntityDisguise(int entityId, ResourceLocation disguiseId) {
        CLIENT_ITEM_ENTITY_DISGUISES.put(entityId, disguiseId);
    }

    public static void clearClientItemEntityDisguise(int entityId) {
        CLIENT_ITEM_ENTITY_DISGUISES.remove(entityId);
    }

    /**
     * A stack from Soldarel.disguiseStack wins, keeping the original count. Otherwise only a
     * ginger stack with a registered disguise id is drawn as that item. EMPTY means no disguise:
     * no mapping, a non-ginger stack, or an id resolving to air or to ginger itself.
     */
    public static ItemStack clientItemEntityRenderStack(ItemEntity entity, ItemStack originalStack) {
        ItemStack disguisedStack = Soldarel.disguiseStack(originalStack);
        if (!disguisedStack.isEmpty()) {
            disguisedStack.setCount(originalStack.getCount());
            return disguisedStack;
        }

        ResourceLocation disguiseId = CLIENT_ITEM_ENTITY_DISGUISES.get(entity.getId());
        if (disguiseId == null || !originalStack.is(Soldarel.GINGER.get())) {
            return ItemStack.EMPTY;
        }

        Item disguiseItem = BuiltInRegistries.ITEM.get(disguiseId);
        if (disguiseItem == Items.AIR || disguiseItem == Soldarel.GINGER.get()) {
            return ItemStack.EMPTY;
        }

        disguisedStack = new ItemStack(disguiseItem, originalStack.getCount());
        return disguisedStack;
    }

    /**
     * The state is removed from STATES here, so the inner clear's own removal finds nothing.
     */
    public static void clear(LivingEntity entity) {
        CamouflageState state = STATES.remove(entity.getUUID());
        if (state != null) {
            clear(state);
        }
    }

    public static void clearAll() {
        // Copied first because clear(state) removes entries from STATES while the loop runs.
        List<CamouflageState> states = List.copyOf(STATES.values());
        for (CamouflageState state : states) {
            clear(state);
        }
        STATES.clear();
        BLOCK_OWNERS.clear();
        SUPPRESSED_UNTIL.clear();
    }

    /**
     * Drops noPhysics and noGravity for non-spectators and sets invisibility to match the
     * invisibility effect. If the disguise effect remains and the player's surroundings look like
     * leftover camouflage of the block below, those blocks become air.
     */
    public static void resetPlayerAfterLogin(ServerPlayer player) {
        if (!player.isSpectator()) {
            player.noPhysics = false;
            player.setNoGravity(false);
        }
        player.setInvisible(player.hasEffect(MobEffects.INVISIBILITY));

        if (!player.hasEffect(Soldarel.DISGUISE_EFFECT)) {
            return;
        }

        ServerLevel level = player.serverLevel();
        BlockPos basePos = BlockPos.containing(player.getX(), player.getY(), player.getZ());
        BlockState source = level.getBlockState(basePos.below());
        // The block under the player is taken as the mimicked block, matching how tryActivate
        // picks it.
        if (!canMimic(level, basePos.below(), source)) {
            return;
        }

        List<BlockPos> positions = createCamouflagePositions(player, basePos);
        // Needs at least one block equal to the source and no other non-air block. All-air
        // surroundings or any different block leave the world untouched.
        if (!looksLikeStaleCamouflage(level, positions, source)) {
            return;
        }

        // Remove camouflage blocks left around the player from an earlier session.
        for (BlockPos pos : positions) {
            // Air positions are skipped; only blocks equal to the source are removed.
            if (level.getBlockState(pos).equals(source)) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
    }

    /**
     * Ends the camouflage on loss of the effect, moving off the anchor, movement input after the
     * grace period, or an air block among the positions. Otherwise it re-freezes the entity and
     * counts the tick.
     */
    private static void keepActive(ServerLevel level, LivingEntity entity, CamouflageState state) {
        boolean movedAway = state.activeTicks > ACTIVE_GRACE_TICKS && moved(state.anchorPosition, entity.position());
        // freezeCamouflaged zeroes these input fields each tick, so a non-zero value here means
        // new input arrived since the last freeze.
        boolean triedMovement = state.activeTicks > ACTIVE_GRACE_TICKS
                && (Math.abs(entity.xxa) > 0.01F || Math.abs(entity.yya) > 0.01F || Math.abs(entity.zza) > 0.01F);
        if (!entity.hasEffect(Soldarel.DISGUISE_EFFECT) || movedAway || triedMovement || blocksMissing(level, state)) {
            clear(state);
            return;
        }

        // Mobs only: a close threat breaks cover, and the mob targets that threat right away.
        if (entity instanceof Mob mob) {
            LivingEntity closeThreat = findCloseThreat(mob);
            if (closeThreat != null) {
                clear(state);
                mob.setTarget(closeThreat);
                return;
            }
        }

        freezeCamouflaged(entity, state);
        state.activeTicks++;
        clearNearbyTargets(level, entity);
    }

    /**
     * The source is the block under the cell containing the entity's feet. It must be mimicable,
     * and every target position must be air or replaceable, or the still count restarts from the
     * current position.
     */
    private static void tryActivate(ServerLevel level, LivingEntity entity, CamouflageState state) {
        BlockPos basePos = BlockPos.containing(entity.getX(), entity.getY(), entity.getZ());
        BlockPos belowPos = basePos.below();
        BlockState source = level.getBlockState(belowPos);
        List<BlockPos> positions = createCamouflagePositions(entity, basePos);
        if (!canMimic(level, belowPos, source) || !canReplaceAll(level, positions)) {
            state.stillTicks = 0;
            state.lastPosition = entity.position();
            return;
        }

        // The anchor is the exact position at activation; keepActive measures movement from it and
        // freezeCamouflaged snaps back to it.
        state.active = true;
        state.level = level;
        state.positions = positions;
        state.placedState = source;
        state.anchorPosition = entity.position();
        state.activeTicks = 0;
        freezeCamouflaged(entity, state);
        if (entity instanceof ServerPlayer player) {
            SoldarelNetwork.sendCamouflageBlocks(player, state.positions);
        }
        // Ownership is recorded before each setBlock, so isCamouflageBlock already holds for a
        // position while its placement updates run.
        for (BlockPos pos : state.positions) {
            BLOCK_OWNERS.put(pos, entity.getUUID());
            level.setBlock(pos, source, Block.UPDATE_ALL);
        }
    }

    /**
     * Requires a non-air block with no block entity, a full-cube collision shape and a sturdy top
     * face.
     */
    private static boolean canMimic(ServerLevel level, BlockPos pos, BlockState state) {
        return !state.isAir()
                && !state.hasBlockEntity()
                && state.isCollisionShapeFullBlock(level, pos)
                && state.isFaceSturdy(level, pos, Direction.UP);
    }

    private static boolean canReplace(BlockState state) {
        return state.isAir() || state.canBeReplaced();
    }

    private static boolean canReplaceAll(ServerLevel level, List<BlockPos> positions) {
        for (BlockPos pos : positions) {
            if (!canReplace(level.getBlockState(pos))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Worked example: a 0.6 by 1.8 box gives width 1 and height 2, offsets 0..0, so two positions:
     * base and the one above. Width 1.4 rounds up to 2, giving offsets 0..1, a 2x2 footprint
     * toward +x and +z. Width 3 gives offsets -1..1.
     */
    private static List<BlockPos> createCamouflagePositions(LivingEntity entity, BlockPos basePos) {
        int width = Math.max(1, (int) Math.ceil(entity.getBbWidth()));
        int height = Math.max(1, (int) Math.ceil(entity.getBbHeight()));
        int minOffset = -((width - 1) / 2);
        int maxOffset = width / 2;

        List<BlockPos> positions = new ArrayList<>();
        for (int y = 0; y < height; y++) {
            for (int x = minOffset; x <= maxOffset; x++) {
                for (int z = minOffset; z <= maxOffset; z++) {
                    positions.add(basePos.offset(x, y, z).immutable());
                }
            }
        }
        return positions;
    }

    private static void prepareToHide(LivingEntity entity, CamouflageState state) {
        holdStillForHiding(entity, state);
        state.prepared = true;
    }

    /**
     * Non-spectator players are not pinned, only given normal physics and gravity. Mobs lose
     * navigation and target and are zeroed and snapped to lastPosition. Other living entities are
     * left alone.
     */
    private static void holdStillForHiding(LivingEntity entity, CamouflageState state) {
        if (entity instanceof Player player && !player.isSpectator()) {
            entity.noPhysics = false;
            entity.setNoGravity(false);
            return;
        }

        if (entity instanceof Mob mob) {
            mob.getNavigation().stop();
            mob.setTarget(null);
            entity.setNoGravity(true);
            entity.setDeltaMovement(Vec3.ZERO);
            entity.xxa = 0.0F;
            entity.yya = 0.0F;
            entity.zza = 0.0F;
            entity.setPos(state.lastPosition);
        }
    }

    /**
     * noPhysics lets the entity sit inside its own placed blocks without collision. Position is
     * forced to the anchor every call.
     */
    private static void freezeCamouflaged(LivingEntity entity, CamouflageState state) {
        entity.noPhysics = true;
        entity.setNoGravity(true);
        entity.setDeltaMovement(Vec3.ZERO);
        entity.xxa = 0.0F;
        entity.yya = 0.0F;
        entity.zza = 0.0F;
        if (entity instanceof Mob mob) {
            mob.getNavigation().stop();
        }
        entity.setInvisible(true);
        entity.setPos(state.anchorPosition);
    }

    /**
     * Only air counts as missing; a position holding some other block does not end the camouflage.
     */
    private static boolean blocksMissing(ServerLevel level, CamouflageState state) {
        for (BlockPos pos : state.positions) {
            if (level.getBlockState(pos).isAir()) {
                return true;
            }
        }
        return false;
    }

    private static boolean looksLikeStaleCamouflage(ServerLevel level, List<BlockPos> positions, BlockState source) {
        boolean foundSolidSourceBlock = false;
        for (BlockPos pos : positions) {
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) {
                continue;
            }
            if (!state.equals(source) || state.hasBlockEntity()) {
                return false;
            }
            foundSolidSourceBlock = true;
        }
        return foundSolidSourceBlock;
    }

    /**
     * 4.0 squared is a two-block radius for the mob's own target. Failing that, a Monster picks up
     * the first live, non-creative, non-spectator player within 2 blocks of its box. A mob that is
     * not a Monster picks up the first live Monster there.
     */
    private static LivingEntity findCloseThreat(Mob mob) {
        LivingEntity target = mob.getTarget();
        if (target != null && mob.distanceToSqr(target) <= 4.0D) {
            return target;
        }

        if (mob instanceof Monster) {
            for (Player player : mob.level().getEntitiesOfClass(
                    Player.class,
                    mob.getBoundingBox().inflate(2.0D),
                    player -> player.isAlive() && !player.isCreative() && !player.isSpectator()
            )) {
                return player;
            }
        }

        for (Monster monster : mob.level().getEntitiesOfClass(Monster.class, mob.getBoundingBox().inflate(2.0D), LivingEntity::isAlive)) {
            if (monster != mob && !(mob instanceof Monster)) {
                return monster;
            }
        }
        return null;
    }

    /**
     * Every mob within 32 blocks that targets the hidden entity drops the target and stops
     * navigating.
     */
    private static void clearNearbyTargets(ServerLevel level, LivingEntity hidden) {
        AABB area = hidden.getBoundingBox().inflate(32.0D);
        for (Mob mob : level.getEntitiesOfClass(Mob.class, area, mob -> mob.getTarget() == hidden)) {
            mob.setTarget(null);
            mob.getNavigation().stop();
        }
    }

    private static boolean moved(Vec3 oldPosition, Vec3 newPosition) {
        return oldPosition.distanceToSqr(newPosition) > MOVE_EPSILON_SQUARED;
    }

    /**
     * For players, vertical change is ignored, so falling or settling does not reset the count,
     * while any horizontal input counts even without displacement.
     */
    private static boolean movedWhilePreparing(LivingEntity entity, CamouflageState state) {
        Vec3 position = entity.position();
        if (entity instanceof Player) {
            double dx = position.x - state.lastPosition.x;
            double dz = position.z - state.lastPosition.z;
            boolean horizontalInput = Math.abs(entity.xxa) > 0.01F || Math.abs(entity.zza) > 0.01F;
            boolean horizontalMoved = dx * dx + dz * dz > MOVE_EPSILON_SQUARED;
            return horizontalInput || horizontalMoved;
        }
        return moved(state.lastPosition, position);
    }

    /**
     * Always removes the state and restores flags. Blocks, client sync and the cooldown only
     * follow an active camouflage.
     */
    private static void clear(CamouflageState state) {
        STATES.remove(state.entity.getUUID());
        if (state.active && state.level != null) {
            for (BlockPos pos : state.positions) {
                removeBlockIfStillCamouflage(state.level, pos, state.entity.getUUID());
                BLOCK_OWNERS.remove(pos);
            }
            if (state.entity instanceof ServerPlayer player) {
                SoldarelNetwork.clearCamouflageBlocks(player);
            }
            // Example: ending at game time 1000 stores 1060, and tick returns early through time
            // 1059.
            SUPPRESSED_UNTIL.put(state.entity.getUUID(), state.level.getGameTime() + REHIDE_COOLDOWN_TICKS);
        }

        // Non-players and spectators get their captured flags back, with spectators kept
        // noPhysics; other players are forced back to normal physics and gravity.
        if (!(state.entity instanceof Player player) || player.isSpectator()) {
            state.entity.noPhysics = state.oldNoPhysics || state.entity.isSpectator();
            state.entity.setNoGravity(state.oldNoGravity);
        } else {
            state.entity.noPhysics = false;
            state.entity.setNoGravity(false);
        }
        state.entity.setInvisible(state.entity.hasEffect(MobEffects.INVISIBILITY));
    }

    /**
     * Removes only a non-air block still owned by this entity. The caller drops the ownership
     * entry afterwards.
     */
    private static void removeBlockIfStillCamouflage(ServerLevel level, BlockPos pos, UUID owner) {
        if (owner.equals(BLOCK_OWNERS.get(pos)) && !level.getBlockState(pos).isAir()) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    private static final class CamouflageState {
        private final LivingEntity entity;
        private ServerLevel level;
        private Vec3 lastPosition;
        private Vec3 anchorPosition;
        /**
         * Empty until activation, so the loops in blocksMissing and clear do nothing for a state
         * that never activated.
         */
        private List<BlockPos> positions = List.of();
        private BlockState placedState;
        private boolean active;
        private boolean prepared;
        private boolean oldNoPhysics;
        private boolean oldNoGravity;
        private int stillTicks;
        private int activeTicks;
        /**
         * -1 never equals a game time, so the first tick always passes the once-per-tick guard.
         */
        private long lastTickTime = -1L;

        private CamouflageState(LivingEntity entity, Vec3 lastPosition) {
            this.entity = entity;
            this.lastPosition = lastPosition;
            this.anchorPosition = lastPosition;
            this.oldNoPhysics = entity.noPhysics;
            this.oldNoGravity = entity.isNoGravity();
        }

        private static CamouflageState watching(LivingEntity entity, Vec3 lastPosition) {
            return new CamouflageState(entity, lastPosition);
        }
    }
}

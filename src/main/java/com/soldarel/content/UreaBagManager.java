/*
 * Lets a bag be carried by a player or mob and hold other players inside it, and keeps all of that
 * state in entity persistent-data tags rather than in fields. A carrier keeps a copy of the bag
 * block entity's saved data under CARRIED_BAG_KEY. Placing the bag writes that data back into a
 * new block entity. Each contained player keeps a CONTAINED_BAG tag with the bag's block position
 * and, while the bag is carried, the carrier's UUID. Per-tick hooks reapply the carrier's burden
 * slowdown and jump damping, drag contained players along with the carrier, and resend state to
 * clients every 20 ticks. Struggling, death and the heavy-slam throw take players or the bag out
 * of these states.
 */
package com.soldarel.content;

import com.soldarel.Soldarel;
import com.soldarel.network.SoldarelNetwork;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Only static methods, so every call rereads its state from the entities' persistent data.
 */
public final class UreaBagManager {
    /**
     * The carried compound is read for the "Players" list, "Burden" and "PackedHeight" keys.
     */
    public static final String CARRIED_BAG_KEY = "SoldarelCarriedUreaBag";
    /**
     * Stored on a contained player: a compound with a "Pos" long and, while the bag is carried, a
     * Carrier UUID.
     */
    private static final String CONTAINED_BAG = "SoldarelContainedUreaBag";
    /**
     * Count of struggle attempts; containPlayer resets it to 0 each time a player is put in a bag.
     */
    private static final String CONTAINED_STRUGGLE = "SoldarelContainedUreaBagStruggle";
    private static final String CONTAINED_CARRIER = "Carrier";
    /**
     * UUID of the player a non-player carrier follows; only transferCarriedBag sets it.
     */
    private static final String FOLLOW_OWNER = "SoldarelUreaBagFollowOwner";
    /**
     * Base count before Unbreaking is added: requiredStrugglesToEscape adds 4 per level, so
     * Unbreaking II needs 8 + 8 = 16 struggles.
     */
    private static final int STRUGGLES_TO_ESCAPE = 8;

    private UreaBagManager() {
    }

    /**
     * The tag type must be a compound; any other tag under the key counts as not carrying.
     */
    public static boolean isCarrying(LivingEntity entity) {
        return entity.getPersistentData().contains(CARRIED_BAG_KEY, Tag.TAG_COMPOUND);
    }

    public static void carryBag(ServerPlayer player, UreaBagBlockEntity bag) {
        CompoundTag carried = bag.saveBagData(player.registryAccess());
        setCarriedBag(player, carried);
        // Pulls contained players to the new carrier at once instead of waiting for the next tick
        // hook.
        keepContainedPlayersNear(player, carried);
    }

    public static void setCarriedBag(LivingEntity entity, CompoundTag carried) {
        // Stores a copy, so later edits to the caller's tag do not reach the stored one. A missing
        // PackedHeight reads as 0.
        entity.getPersistentData().put(CARRIED_BAG_KEY, carried.copy());
        SoldarelNetwork.syncCarriedUreaBag(entity, true, carried.getFloat("PackedHeight"));
    }

    public static boolean placeCarriedBag(ServerPlayer player, BlockPos pos) {
        // The cast picks the LivingEntity overload rather than calling this method again.
        return placeCarriedBag((LivingEntity) player, pos);
    }

    /**
     * Returns false and changes nothing if the entity carries no bag or the target block can't be
     * replaced; after the block is set, the carried tag is always cleared and true is returned.
     */
    public static boolean placeCarriedBag(LivingEntity entity, BlockPos pos) {
        if (!isCarrying(entity)) {
            return false;
        }

        Level level = entity.level();
        BlockState state = level.getBlockState(pos);
        if (!state.canBeReplaced()) {
            return false;
        }

        // Copied before the removal further down, so the block entity loads data that is
        // independent of the entity tag.
        CompoundTag carried = entity.getPersistentData().getCompound(CARRIED_BAG_KEY).copy();
        level.setBlock(pos, Soldarel.UREA_BAG.get().defaultBlockState(), Block.UPDATE_ALL);
        if (level.getBlockEntity(pos) instanceof UreaBagBlockEntity bag) {
            bag.loadBagData(carried, entity.registryAccess());
            if (level instanceof ServerLevel serverLevel) {
                // Each online contained player is moved into the placed block and has their
                // struggle count reset; offline UUIDs are skipped here.
                for (UUID uuid : bag.getContainedPlayers()) {
                    ServerPlayer contained = serverLevel.getServer().getPlayerList().getPlayer(uuid);
                    if (contained != null) {
                        containPlayer(contained, pos);
                    }
                }
            }
        }
        entity.getPersistentData().remove(CARRIED_BAG_KEY);
        entity.getPersistentData().remove(FOLLOW_OWNER);
        if (entity instanceof ServerPlayer player) {
            clearBurdenEffect(player);
        }
        // 0.125F is the height sent with every "not carrying" sync in this class.
        SoldarelNetwork.syncCarriedUreaBag(entity, false, 0.125F);
        return true;
    }

    public static boolean placeCarriedBagNear(LivingEntity entity) {
        // Null when no replaceable block exists above the entity; the && then skips the placement.
        BlockPos placePos = findDeathPlacement(entity);
        return placePos != null && placeCarriedBag(entity, placePos);
    }

    /**
     * Unlike placeCarriedBag, this always clears the carried bag. If no spot is found, the bag
     * drops as a new default item stack that carries none of the saved data, and contained players
     * are not moved into a placed block.
     */
    public static boolean placeCarriedBagAfterDeath(LivingEntity entity) {
        if (!isCarrying(entity)) {
            return false;
        }

        CompoundTag carried = entity.getPersistentData().getCompound(CARRIED_BAG_KEY).copy();
        BlockPos placePos = findDeathPlacement(entity);
        if (placePos != null) {
            Level level = entity.level();
            level.setBlock(placePos, Soldarel.UREA_BAG.get().defaultBlockState(), Block.UPDATE_ALL);
            if (level.getBlockEntity(placePos) instanceof UreaBagBlockEntity bag) {
                bag.loadBagData(carried, entity.registryAccess());
            }
        } else {
            entity.level().addFreshEntity(new ItemEntity(entity.level(), entity.getX(), entity.getY(), entity.getZ(), new ItemStack(Soldarel.UREA_BAG_ITEM.get())));
        }
        entity.getPersistentData().remove(CARRIED_BAG_KEY);
        entity.getPersistentData().remove(FOLLOW_OWNER);
        if (entity instanceof ServerPlayer player) {
            clearBurdenEffect(player);
        }
        SoldarelNetwork.syncCarriedUreaBag(entity, false, 0.125F);
        return true;
    }

    /**
     * Refuses when the player has no bag or the receiver already has one, so one entity never
     * holds two carried bags.
     */
    public static boolean transferCarriedBag(ServerPlayer player, LivingEntity carrier) {
        if (!isCarrying(player) || isCarrying(carrier)) {
            return false;
        }

        // The data is copied and the player's state cleared before the receiver gets it, and
        // setCarriedBag stores its own copy.
        CompoundTag carried = player.getPersistentData().getCompound(CARRIED_BAG_KEY).copy();
        player.getPersistentData().remove(CARRIED_BAG_KEY);
        clearBurdenEffect(player);
        SoldarelNetwork.syncCarriedUreaBag(player, false, 0.125F);
        setCarriedBag(carrier, carried);
        // Only bags handed over this way make the receiver follow the giver, and followBagOwner
        // acts on villagers alone.
        carrier.getPersistentData().putUUID(FOLLOW_OWNER, player.getUUID());
        keepContainedPlayersNear(carrier, carried);
        return true;
    }

    /**
     * Puts the player at the block centre, 0.2 above its floor; for a bag at (10, 64, -3) that is
     * (10.5, 64.2, -2.5).
     */
    public static void containPlayer(ServerPlayer player, BlockPos bagPos) {
        CompoundTag tag = new CompoundTag();
        tag.putLong("Pos", bagPos.asLong());
        player.getPersistentData().put(CONTAINED_BAG, tag);
        player.getPersistentData().putInt(CONTAINED_STRUGGLE, 0);
        player.setInvisible(true);
        player.setNoGravity(true);
        // With no physics, collision does not push the player out of the bag's block space.
        player.noPhysics = true;
        player.teleportTo(bagPos.getX() + 0.5D, bagPos.getY() + 0.2D, bagPos.getZ() + 0.5D);
        player.setDeltaMovement(Vec3.ZERO);
        SoldarelNetwork.syncContainedUreaBag(player, true);
    }

    /**
     * UUIDs of players who are not online are skipped and keep whatever contained tag they have.
     */
    public static void releaseContainedPlayers(ServerLevel level, List<UUID> players, Vec3 releasePos) {
        for (UUID uuid : players) {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(uuid);
            if (player != null) {
                releaseContainedPlayer(player, releasePos);
            }
        }
    }

    /**
     * Undoes containPlayer and also removes mining fatigue, which contained players get from an
     * Unbreaking bag.
     */
    public static void releaseContainedPlayer(ServerPlayer player, Vec3 releasePos) {
        player.getPersistentData().remove(CONTAINED_BAG);
        player.getPersistentData().remove(CONTAINED_STRUGGLE);
        player.setInvisible(false);
        player.setNoGravity(false);
        player.noPhysics = false;
        clearContainedEffects(player);
        player.teleportTo(releasePos.x, releasePos.y, releasePos.z);
        player.setDeltaMovement(Vec3.ZERO);
        SoldarelNetwork.syncContainedUreaBag(player, false);
    }

    /**
     * Runs on the server only. The 40-tick slowdown is renewed every tick, so it lasts as long as
     * the bag is carried. The client sync is only repeated once per second.
     */
    public static void afterPlayerTick(Player player) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }

        if (isCarrying(serverPlayer)) {
            CompoundTag carried = serverPlayer.getPersistentData().getCompound(CARRIED_BAG_KEY);
            applyBurden(serverPlayer, carried.getInt("Burden"));
            reduceJumpVelocity(serverPlayer, carried.getInt("Burden"));
            keepContainedPlayersNear(serverPlayer, carried);
            if (serverPlayer.tickCount % 20 == 0) {
                SoldarelNetwork.syncCarriedUreaBag(serverPlayer, true, carried.getFloat("PackedHeight"));
            }
        }

        // A player who is both carrying and contained is handled by both branches in the same
        // tick.
        if (serverPlayer.getPersistentData().contains(CONTAINED_BAG, Tag.TAG_COMPOUND)) {
            keepContainedPlayerStill(serverPlayer);
        }
    }

    /**
     * Players are skipped because afterPlayerTick handles them; mobs get no slowdown or jump
     * damping, only contained-player dragging, following and sync.
     */
    public static void afterLivingTick(LivingEntity entity) {
        if (entity instanceof Player || entity.level().isClientSide() || !isCarrying(entity)) {
            return;
        }

        CompoundTag carried = entity.getPersistentData().getCompound(CARRIED_BAG_KEY);
        keepContainedPlayersNear(entity, carried);
        followBagOwner(entity);
        if (entity.tickCount % 20 == 0) {
            SoldarelNetwork.syncCarriedUreaBag(entity, true, carried.getFloat("PackedHeight"));
        }
    }

    /**
     * Any carried bag is dropped from the data without being placed. Both client syncs are sent
     * even if the player was in neither state.
     */
    public static void clearPlayerStates(ServerPlayer player) {
        if (player.getPersistentData().contains(CONTAINED_BAG, Tag.TAG_COMPOUND)) {
            releaseContainedPlayer(player, player.position());
        }
        player.getPersistentData().remove(CARRIED_BAG_KEY);
        clearBurdenEffect(player);
        SoldarelNetwork.syncCarriedUreaBag(player, false, 0.125F);
        SoldarelNetwork.syncContainedUreaBag(player, false);
    }

    /**
     * Reads Burden from the carried tag; a missing key gives 0, which still damps upward speed by
     * the amplifier-0 factor of 0.78.
     */
    public static void reduceJump(Player player) {
        if (!isCarrying(player)) {
            return;
        }

        int burden = player.getPersistentData().getCompound(CARRIED_BAG_KEY).getInt("Burden");
        reduceJumpVelocity(player, burden);
    }

    /**
     * Each call adds one struggle. At the threshold the player is removed from the placed block
     * entity and from any carrier's Players list, the carrier's Burden drops by one player's
     * weight (floored at 0), and the player is released.
     */
    public static void struggleContainedPlayer(ServerPlayer player) {
        if (!player.getPersistentData().contains(CONTAINED_BAG, Tag.TAG_COMPOUND)) {
            return;
        }

        int struggles = player.getPersistentData().getInt(CONTAINED_STRUGGLE) + 1;
        player.getPersistentData().putInt(CONTAINED_STRUGGLE, struggles);
        // Recomputed on every struggle. If no bag block entity is at Pos, Unbreaking counts as 0
        // and the base of 8 applies.
        int required = requiredStrugglesToEscape(player);
        if (struggles < required) {
            return;
        }

        CompoundTag tag = player.getPersistentData().getCompound(CONTAINED_BAG);
        BlockPos pos = BlockPos.of(tag.getLong("Pos"));
        if (player.level().getBlockEntity(pos) instanceof UreaBagBlockEntity bag) {
            bag.removeContainedPlayer(player.getUUID());
        }
        // bagData is the carrier's stored compound, not a copy, so the removeIf and the Burden
        // update below change the carrier's real data.
        CarriedBag carried = findContainingCarrier(player);
        if (carried != null) {
            carried.bagData().getList("Players", Tag.TAG_COMPOUND).removeIf(entry -> entry instanceof CompoundTag playerEntry
                    && playerEntry.hasUUID("UUID") && playerEntry.getUUID("UUID").equals(player.getUUID()));
            carried.bagData().putInt("Burden", Math.max(0, carried.bagData().getInt("Burden") - UreaBagBlockEntity.PLAYER_WEIGHT_PER_BLOCK));
        }
        // Released at the bottom centre of Pos raised by 0.35; for Pos (4, 70, 9) that is (4.5,
        // 70.35, 9.5).
        releaseContainedPlayer(player, Vec3.atBottomCenterOf(pos).add(0.0D, 0.35D, 0.0D));
        player.level().playSound(null, pos, SoundEvents.WOOL_BREAK, SoundSource.BLOCKS, 0.8F, 1.25F);
    }

    /**
     * Does nothing unless the dead player is contained. The dead player is removed from the bag
     * first, so releaseContents leaves them out. Release suppression is set before the bag
     * releases its contents and the block is destroyed without drops. The player's contained state
     * is cleared without teleporting, whether or not a bag block was found.
     */
    public static void destroyContainingBagOnDeath(ServerPlayer player) {
        if (!player.getPersistentData().contains(CONTAINED_BAG, Tag.TAG_COMPOUND)) {
            return;
        }

        CompoundTag tag = player.getPersistentData().getCompound(CONTAINED_BAG);
        BlockPos pos = BlockPos.of(tag.getLong("Pos"));
        if (player.level().getBlockEntity(pos) instanceof UreaBagBlockEntity bag) {
            bag.removeContainedPlayer(player.getUUID());
            bag.setSuppressRelease(true);
            bag.releaseContents();
            player.level().destroyBlock(pos, false);
            player.level().levelEvent(2001, pos, Block.getId(Soldarel.UREA_BAG.get().defaultBlockState().setValue(UreaBagBlock.PACKED, true)));
        }

        player.getPersistentData().remove(CONTAINED_BAG);
        player.getPersistentData().remove(CONTAINED_STRUGGLE);
        player.setInvisible(false);
        player.setNoGravity(false);
        player.noPhysics = false;
        clearContainedEffects(player);
        SoldarelNetwork.syncContainedUreaBag(player, false);
    }

    /**
     * factor = max(0.25, 1 - 0.22 * (amplifier + 1)). Amplifier 0 gives 0.78, amplifier 2 gives
     * 0.34, and amplifier 4 (1 - 1.1 < 0) is clamped to 0.25. Only rising motion is scaled, and
     * hurtMarked makes the server send the new velocity to the client.
     */
    public static void reduceJumpVelocity(Player player, int burden) {
        int amplifier = burdenAmplifier(burden);
        double factor = Math.max(0.25D, 1.0D - 0.22D * (amplifier + 1));
        Vec3 movement = player.getDeltaMovement();
        if (movement.y > 0.0D) {
            player.setDeltaMovement(movement.x, movement.y * factor, movement.z);
            player.hurtMarked = true;
        }
    }

    private static void applyBurden(ServerPlayer player, int burden) {
        int amplifier = burdenAmplifier(burden);
        // Amplifier follows burdenAmplifier; the arguments hide the particles but keep the effect
        // icon.
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, amplifier, false, false, true));
    }

    private static int burdenAmplifier(int burden) {
        // Burden divided by 64 and clamped to 0..4: 130 gives 2, 300 gives 4, and negative values
        // give 0.
        return Math.max(0, Math.min(4, burden / 64));
    }

    private static int requiredStrugglesToEscape(ServerPlayer player) {
        CompoundTag tag = player.getPersistentData().getCompound(CONTAINED_BAG);
        BlockPos pos = BlockPos.of(tag.getLong("Pos"));
        int unbreaking = 0;
        if (player.level().getBlockEntity(pos) instanceof UreaBagBlockEntity bag) {
            unbreaking = bag.getUnbreakingLevel(player.registryAccess());
        }
        return STRUGGLES_TO_ESCAPE + unbreaking * 4;
    }

    /**
     * Needs a carried bag, a server level, Heavy Slam above 0, sneaking and not riding anything.
     * Otherwise it returns false before any state changes.
     */
    public static boolean throwHeavySlamBag(ServerPlayer player) {
        if (!isCarrying(player) || !(player.level() instanceof ServerLevel level)) {
            return false;
        }

        CompoundTag carried = player.getPersistentData().getCompound(CARRIED_BAG_KEY).copy();
        int heavySlam = UreaBagBlockEntity.getHeavySlamLevel(carried, level.registryAccess());
        if (heavySlam <= 0 || !player.isShiftKeyDown() || player.isPassenger()) {
            return false;
        }

        Vec3 look = player.getLookAngle().normalize();
        // The search starts in the block 1.15 blocks ahead of the eyes along the look direction.
        BlockPos spawnPos = findFallingBagSpawn(level, BlockPos.containing(player.getEyePosition().add(look.scale(1.15D))));
        if (spawnPos == null) {
            return false;
        }

        player.getPersistentData().remove(CARRIED_BAG_KEY);
        clearBurdenEffect(player);
        SoldarelNetwork.syncCarriedUreaBag(player, false, 0.125F);

        // FallingBlockEntity.fall takes the block that is in the world at spawnPos, so the packed
        // bag block is placed first.
        level.setBlock(spawnPos, Soldarel.UREA_BAG.get().defaultBlockState().setValue(UreaBagBlock.PACKED, true), Block.UPDATE_ALL);

        FallingBlockEntity falling = FallingBlockEntity.fall(level, spawnPos, Soldarel.UREA_BAG.get().defaultBlockState().setValue(UreaBagBlock.PACKED, true));
        CompoundTag fallingData = carried.copy();
        // With Heavy Slam 2, the stored damage is 11. setHurtsEntities gets 5 per block fallen,
        // capped at 28. The launch is look * 1.4 plus 0.41 upward.
        fallingData.putFloat("SoldarelHeavySlamDamage", 5.0F + heavySlam * 3.0F);
        fallingData.putBoolean("SoldarelHeavySlamDropBag", true);
        // The bag data travels with the falling entity in blockData; disableDrop stops the falling
        // block's own item drop.
        falling.blockData = fallingData;
        falling.setHurtsEntities(3.0F + heavySlam, 12 + heavySlam * 8);
        falling.disableDrop();
        falling.setDeltaMovement(look.scale(0.9D + heavySlam * 0.25D).add(0.0D, 0.25D + heavySlam * 0.08D, 0.0D));
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.ANVIL_PLACE, SoundSource.PLAYERS, 0.8F, 0.85F);
        return true;
    }

    /**
     * Checks the start block and up to three blocks above it, returning the first replaceable one
     * or null.
     */
    private static BlockPos findFallingBagSpawn(ServerLevel level, BlockPos start) {
        BlockPos.MutableBlockPos cursor = start.mutable();
        for (int i = 0; i < 4; i++) {
            if (level.getBlockState(cursor).canBeReplaced()) {
                return cursor.immutable();
            }
            cursor.move(0, 1, 0);
        }
        return null;
    }

    private static void clearBurdenEffect(ServerPlayer player) {
        player.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
    }

    private static void clearContainedEffects(ServerPlayer player) {
        player.removeEffect(MobEffects.DIG_SLOWDOWN);
    }

    /**
     * Only villagers with a FOLLOW_OWNER UUID follow. They stop when the owner is offline or a
     * spectator, walk toward the owner beyond 2.5 blocks (6.25 squared) and walk faster beyond 8
     * blocks (64 squared).
     */
    private static void followBagOwner(LivingEntity entity) {
        if (!(entity instanceof Villager villager) || !entity.getPersistentData().hasUUID(FOLLOW_OWNER) || !(entity.level() instanceof ServerLevel level)) {
            return;
        }

        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(entity.getPersistentData().getUUID(FOLLOW_OWNER));
        if (owner == null || owner.isSpectator()) {
            villager.getNavigation().stop();
            return;
        }

        double distance = villager.distanceToSqr(owner);
        if (distance > 6.25D) {
            villager.getNavigation().moveTo(owner, distance > 64.0D ? 1.05D : 0.8D);
        } else {
            villager.getNavigation().stop();
        }
    }

    /**
     * Scans upward one layer at a time, from the entity's Y (raised to the minimum build height)
     * to the top. Each layer tries the entity's column first, then the four side neighbours, then
     * the four diagonals. Null means no replaceable block exists in that 3x3 stack.
     */
    private static BlockPos findDeathPlacement(LivingEntity entity) {
        Level level = entity.level();
        BlockPos origin = entity.blockPosition();
        int minY = level.getMinBuildHeight();
        int maxY = level.getMaxBuildHeight();
        int[][] offsets = new int[][]{
            {0, 0},
            {1, 0},
            {-1, 0},
            {0, 1},
            {0, -1},
            {1, 1},
            {1, -1},
            {-1, 1},
            {-1, -1}
        };

        for (int y = Math.max(minY, origin.getY()); y < maxY; y++) {
            for (int[] offset : offsets) {
                BlockPos candidate = new BlockPos(origin.getX() + offset[0], y, origin.getZ() + offset[1]);
                if (level.getBlockState(candidate).canBeReplaced()) {
                    return candidate;
                }
            }
        }

        return null;
    }

    /**
     * Runs on every call, which is every tick from the tick hooks. Each online player listed with
     * a UUID is hidden, put into floating no-physics mode, tagged with this carrier and its
     * position, and moved to 0.35 above the carrier. The client sync here is not throttled.
     */
    private static void keepContainedPlayersNear(LivingEntity carrier, CompoundTag carried) {
        if (!(carrier.level() instanceof ServerLevel level)) {
            return;
        }

        ListTag players = carried.getList("Players", Tag.TAG_COMPOUND);
        Vec3 pos = carrier.position().add(0.0D, 0.35D, 0.0D);
        for (int i = 0; i < players.size(); i++) {
            CompoundTag playerTag = players.getCompound(i);
            if (!playerTag.hasUUID("UUID")) {
                continue;
            }
            ServerPlayer contained = level.getServer().getPlayerList().getPlayer(playerTag.getUUID("UUID"));
            if (contained != null) {
                contained.setInvisible(true);
                contained.setNoGravity(true);
                contained.noPhysics = true;
                // For a player who has no tag yet, getCompound returns a new empty compound; the
                // put below then makes them contained.
                CompoundTag containedTag = contained.getPersistentData().getCompound(CONTAINED_BAG);
                containedTag.putUUID(CONTAINED_CARRIER, carrier.getUUID());
                containedTag.putLong("Pos", BlockPos.containing(pos).asLong());
                contained.getPersistentData().put(CONTAINED_BAG, containedTag);
                teleportContainedToCarrier(contained, carrier, pos);
                contained.setDeltaMovement(Vec3.ZERO);
                applyContainedMiningFatigue(contained, carried);
                SoldarelNetwork.syncContainedUreaBag(contained, true);
            }
        }
    }

    /**
     * Follows a carrier when one is found. Otherwise it pins the player to the placed bag at Pos,
     * releasing them where they stand if that block is no longer a bag.
     */
    private static void keepContainedPlayerStill(ServerPlayer player) {
        CompoundTag tag = player.getPersistentData().getCompound(CONTAINED_BAG);
        CarriedBag carried = findContainingCarrier(player);
        if (carried != null) {
            Vec3 pos = carried.carrier().position().add(0.0D, 0.35D, 0.0D);
            tag.putUUID(CONTAINED_CARRIER, carried.carrier().getUUID());
            tag.putLong("Pos", BlockPos.containing(pos).asLong());
            player.getPersistentData().put(CONTAINED_BAG, tag);
            player.setInvisible(true);
            player.setNoGravity(true);
            player.noPhysics = true;
            teleportContainedToCarrier(player, carried.carrier(), pos);
            player.setDeltaMovement(Vec3.ZERO);
            applyContainedMiningFatigue(player, carried.bagData());
            if (player.tickCount % 20 == 0) {
                SoldarelNetwork.syncContainedUreaBag(player, true);
            }
            return;
        }

        // Dropping the Carrier UUID stops later lookups from searching for a carrier that no
        // longer holds this player.
        tag.remove(CONTAINED_CARRIER);
        player.getPersistentData().put(CONTAINED_BAG, tag);
        BlockPos pos = BlockPos.of(tag.getLong("Pos"));
        if (!player.level().getBlockState(pos).is(Soldarel.UREA_BAG.get())) {
            releaseContainedPlayer(player, player.position());
            return;
        }
        player.setInvisible(true);
        player.setNoGravity(true);
        player.noPhysics = true;
        player.teleportTo(pos.getX() + 0.5D, pos.getY() + 0.2D, pos.getZ() + 0.5D);
        player.setDeltaMovement(Vec3.ZERO);
        if (player.level().getBlockEntity(pos) instanceof UreaBagBlockEntity bag) {
            int unbreaking = bag.getUnbreakingLevel(player.registryAccess());
            applyContainedMiningFatigue(player, unbreaking);
        }
        if (player.tickCount % 20 == 0) {
            SoldarelNetwork.syncContainedUreaBag(player, true);
        }
    }

    /**
     * The ServerLevel overload also applies the carrier's rotation and can move the player into
     * the carrier's level. Head and body yaw are copied as well.
     */
    private static void teleportContainedToCarrier(ServerPlayer player, LivingEntity carrier, Vec3 pos) {
        if (carrier.level() instanceof ServerLevel level) {
            player.teleportTo(level, pos.x, pos.y, pos.z, carrier.getYRot(), carrier.getXRot());
        } else {
            player.teleportTo(pos.x, pos.y, pos.z);
            player.setYRot(carrier.getYRot());
            player.setXRot(carrier.getXRot());
        }
        player.yHeadRot = carrier.getYHeadRot();
        player.yBodyRot = carrier.yBodyRot;
    }

    private static void applyContainedMiningFatigue(ServerPlayer player, CompoundTag bagData) {
        applyContainedMiningFatigue(player, UreaBagBlockEntity.getUnbreakingLevel(bagData, player.registryAccess()));
    }

    /**
     * No fatigue below Unbreaking I. The amplifier is the level minus 1, capped at 4, so
     * Unbreaking III gives amplifier 2.
     */
    private static void applyContainedMiningFatigue(ServerPlayer player, int unbreaking) {
        if (unbreaking <= 0) {
            return;
        }
        player.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 40, Math.min(4, unbreaking - 1), false, false, true));
    }

    /**
     * Searches every online player's carried bag first, then the entity named by the recorded
     * Carrier UUID in every level. A match needs the player's UUID in the carrier's Players list,
     * so a stale Carrier UUID yields null.
     */
    private static CarriedBag findContainingCarrier(ServerPlayer player) {
        UUID uuid = player.getUUID();
        for (ServerPlayer candidate : player.server.getPlayerList().getPlayers()) {
            if (!isCarrying(candidate)) {
                continue;
            }

            CompoundTag bagData = candidate.getPersistentData().getCompound(CARRIED_BAG_KEY);
            if (containsPlayer(bagData, uuid)) {
                return new CarriedBag(candidate, bagData);
            }
        }

        CompoundTag contained = player.getPersistentData().getCompound(CONTAINED_BAG);
        if (contained.hasUUID(CONTAINED_CARRIER)) {
            for (ServerLevel level : player.server.getAllLevels()) {
                if (level.getEntity(contained.getUUID(CONTAINED_CARRIER)) instanceof LivingEntity candidate && isCarrying(candidate)) {
                    CompoundTag bagData = candidate.getPersistentData().getCompound(CARRIED_BAG_KEY);
                    if (containsPlayer(bagData, uuid)) {
                        return new CarriedBag(candidate, bagData);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Entries without a UUID never match; an empty or missing list returns false.
     */
    private static boolean containsPlayer(CompoundTag bagData, UUID uuid) {
        ListTag players = bagData.getList("Players", Tag.TAG_COMPOUND);
        for (int i = 0; i < players.size(); i++) {
            CompoundTag playerTag = players.getCompound(i);
            if (playerTag.hasUUID("UUID") && playerTag.getUUID("UUID").equals(uuid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pairs a carrier with its stored bag compound, not a copy, so changes through bagData change
     * the carrier's data.
     */
    private record CarriedBag(LivingEntity carrier, CompoundTag bagData) {
    }
}

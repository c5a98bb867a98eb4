/*
 * Runs a handheld projector item on the server. Holding use charges a cast, and once the delay has
 * passed it either spawns a copy of the rune's stored mob in front of the player or starts a
 * self-projection, then tracks that session until it ends. Charges live in CHARGING, keyed by
 * player, and live sessions live in ACTIVE, keyed by device token; a projection stays valid only
 * while the item's data and the per-level ProjectorLedger agree. The flow is begin, then useTick
 * on each use tick, which calls cast when the delay is reached; inventoryTick and the server tick
 * re-check sessions and end them through cancelSession. Death, logout and dimension change all go
 * through removeActor, and server stop empties both maps.
 */
package com.soldarel.content.projector;

import com.soldarel.ItemAvailability;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "soldarel")
public final class PortableProjectionManager {
    /**
     * The stack is kept as the exact instance and later compared by identity. began is the game
     * time the current charge started, and fired marks that this charge has already cast. readyAt
     * is the earliest game time a looping recast may begin.
     */
    private record Charging(
        UUID token,
        ItemStack stack,
        long began,
        boolean fired,
        ProjectionOptions options,
        CompoundTag preview,
        long readyAt
    ) {
    }

    /**
     * For a self projection, entity holds the owner's own UUID, since cast registers the player's
     * UUID with the ledger.
     */
    private record Session(UUID owner, String dimension, UUID entity, boolean self) {
    }

    /**
     * Holds at most one charge per player, because begin always calls stopCharging before storing
     * a new one.
     */
    private static final Map<UUID, Charging> CHARGING = new HashMap<>();
    /**
     * Keeps each session's owner, dimension and entity, so it can still be ended after the device
     * has left the inventory.
     */
    private static final Map<UUID, Session> ACTIVE = new HashMap<>();

    /**
     * Returns null when the stored dimension text cannot be parsed or names a level this server
     * lacks; every caller checks for that null.
     */
    @Nullable
    private static ServerLevel world(MinecraftServer server, String dimension) {
        ResourceLocation id = ResourceLocation.tryParse(dimension);
        return id == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
    }

    /**
     * Looks the key up under the message.soldarel.portable_projector prefix and shows it on the
     * action bar, which is what the true flag selects.
     */
    private static void message(ServerPlayer actor, String key) {
        actor.displayClientMessage(
            Component.translatable("message.soldarel.portable_projector." + key),
            true);
    }

    /**
     * True only when the device has a token and an Active entity id, and the ledger of the
     * recorded dimension still lists that token with that entity. The player is used only to reach
     * the server.
     */
    public static boolean active(ServerPlayer actor, ItemStack device) {
        CompoundTag data = PortableProjectorData.view(device);
        UUID id = PortableProjectorData.token(device);
        if (id == null || !data.hasUUID("Active")) {
            return false;
        }
        ServerLevel source = world(actor.server, data.getString("Dimension"));
        return source != null && ProjectorLedger.get(source).isActive(id, data.getUUID("Active"));
    }

    public static boolean begin(ServerPlayer actor, ItemStack device) {
        // Any earlier charge is dropped first, so a begin that fails leaves the player with no
        // charge at all.
        stopCharging(actor);
        if (!actor.isAlive() || actor.isSpectator()
            || !device.is(ProjectorContent.PORTABLE.get()) || device.getCount() != 1
            || !ItemAvailability.canObtain(device.getItem())) {
            return false;
        }
        UUID token = PortableProjectorData.ensureToken(device);
        ItemStack rune = PortableProjectorData.rune(device, actor.registryAccess());
        ProjectionOptions options = PortableProjectorData.options(device, actor.registryAccess());
        // An empty entityData result means the rune holds nothing castable in the chosen mode. The
        // message then depends on whether complete mode was requested.
        if (rune.isEmpty() || RuneData.entityData(rune, options.complete()).isEmpty()) {
            message(actor, options.complete() ? "complete_required" : "missing_rune");
            return false;
        }
        // When a projection is already live, only looping mode may go on. Its charge is stored
        // with fired already true, so useTick waits for the live projection to end before
        // recasting.
        boolean occupied = active(actor, device);
        if (occupied && !options.looping()) {
            message(actor, "busy");
            return false;
        }
        // The cooldown is checked only for a fresh cast. A looping recast is held back by readyAt
        // in useTick instead, and cast checks the cooldown again.
        if (!occupied && RuneData.remainingCooldown(rune, actor.serverLevel().getGameTime()) > 0) {
            message(actor, "cooldown");
            return false;
        }
        // Another device's self projection blocks this one, but the same token may go on with its
        // own.
        if (PortableProjectorData.self(device, actor.registryAccess())
            && SelfProjectionManager.active(actor)
            && !token.equals(SelfProjectionManager.device(actor))) {
            message(actor, "busy");
            return false;
        }
        CHARGING.put(actor.getUUID(), new Charging(
            token,
            device,
            actor.serverLevel().getGameTime(),
            occupied,
            options,
            RuneData.preview(rune),
            RuneData.cooldownUntil(rune)));
        // The beam is shown only for a fresh charge. Its length is castTicks of the preview with
        // 50 as the fallback argument, which is the same value useTick waits for.
        if (!occupied) {
            PortableProjectionPayloads.startBeam(
                actor,
                BossSoul.castTicks(RuneData.preview(rune), 50),
                RuneData.preview(rune),
                options);
        }
        return true;
    }

    /**
     * The stop-beam payload is sent only when a charge was actually removed, so calling this again
     * sends nothing more.
     */
    public static void stopCharging(ServerPlayer actor) {
        if (CHARGING.remove(actor.getUUID()) != null) {
            PortableProjectionPayloads.stopBeam(actor);
        }
    }

    public static void useTick(ServerPlayer actor, ItemStack device, int elapsed) {
        Charging cast = CHARGING.get(actor.getUUID());
        // The stack is compared by reference, so a different stack instance carrying the same
        // token does not advance this charge.
        if (cast == null || cast.stack != device
            || !cast.token.equals(PortableProjectorData.token(device))
            || !actor.isAlive() || actor.isSpectator()) {
            return;
        }
        ProjectionOptions options = cast.options;
        // Once fired, a looping device waits until its projection has ended and readyAt has
        // passed. It then stores a fresh charge with a new began and fired false, and shows the
        // beam again.
        if (cast.fired) {
            if (options.looping() && !active(actor, device)) {
                if (actor.serverLevel().getGameTime() < cast.readyAt) {
                    return;
                }
                CHARGING.put(actor.getUUID(), new Charging(
                    cast.token,
                    device,
                    actor.serverLevel().getGameTime(),
                    false,
                    options,
                    cast.preview,
                    cast.readyAt));
                PortableProjectionPayloads.startBeam(
                    actor,
                    BossSoul.castTicks(cast.preview, 50),
                    cast.preview,
                    options);
            }
            return;
        }
        long age = actor.serverLevel().getGameTime() - cast.began;
        // Age counts game ticks from began, so particles appear at ages 0, 5, 10 and so on.
        if (age % 5 == 0) {
            Vec3 point = projectionPosition(actor);
            actor.serverLevel().sendParticles(
                BossSoul.isBoss(cast.preview)
                    ? BossSoul.dust()
                    : net.minecraft.core.particles.ParticleTypes.SOUL,
                point.x, point.y + 0.5, point.z, 4, 0.3, 0.5, 0.3, 0.01);
        }
        // If castTicks gives 50, the cast fires on the tick when age reaches 50.
        if (age < BossSoul.castTicks(cast.preview, 50)) {
            return;
        }
        // The charge is marked fired before casting, with readyAt 200 ticks ahead. For example,
        // firing at tick 1000 means a looping recast can start no sooner than tick 1200.
        CHARGING.put(actor.getUUID(), new Charging(
            cast.token,
            device,
            cast.began,
            true,
            options,
            cast.preview,
            actor.serverLevel().getGameTime() + 200));
        PortableProjectionPayloads.stopBeam(actor);
        // When the cast fails, the player sees "blocked" and both item use and the charge end, so
        // no looping recast follows.
        if (!cast(actor, device)) {
            message(actor, "blocked");
            actor.stopUsingItem();
            stopCharging(actor);
        }
    }

    /**
     * The point lies 3 blocks along the full look vector from the feet, including pitch, then is
     * raised 0.1. Looking downward therefore lowers the point.
     */
    public static Vec3 projectionPosition(LivingEntity actor) {
        return actor.position().add(actor.getLookAngle().scale(3))
            .add(0, 0.1, 0);
    }

    /**
     * The box is rejected if any coordinate is not finite, if it is over 40 on any axis, or if it
     * leaves the world border. Then every overlapped chunk must already be loaded; getChunkNow
     * does not load chunks. A block coordinate shifted right by 4 gives its chunk: x from 15 to 55
     * covers chunks 0 to 3. The 40 cap therefore limits the loop to at most 4 by 4 chunks.
     */
    private static boolean loaded(ServerLevel level, AABB area) {
        if (!java.lang.Double.isFinite(area.minX)
            || !java.lang.Double.isFinite(area.minY)
            || !java.lang.Double.isFinite(area.minZ)
            || !java.lang.Double.isFinite(area.maxX)
            || !java.lang.Double.isFinite(area.maxY)
            || !java.lang.Double.isFinite(area.maxZ)
            || area.getXsize() > 40 || area.getYsize() > 40
            || area.getZsize() > 40
            || !level.getWorldBorder().isWithinBounds(area)) {
            return false;
        }
        for (int x = Mth.floor(area.minX) >> 4;
            x <= Mth.floor(area.maxX) >> 4; x++) {
            for (int z = Mth.floor(area.minZ) >> 4;
                z <= Mth.floor(area.maxZ) >> 4; z++) {
                if (level.getChunkSource().getChunkNow(x, z) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean cast(ServerPlayer actor, ItemStack device) {
        // Every early return before the try has changed nothing yet. From the try onward, the
        // finally block undoes any ledger entry, mob or self projection whenever success is false.
        if (device.isEmpty() || active(actor, device)) {
            return false;
        }
        ServerLevel level = actor.serverLevel();
        ItemStack rune = PortableProjectorData.rune(device, actor.registryAccess());
        List<ItemStack> upgrades = PortableProjectorData.upgrades(device, actor.registryAccess());
        ProjectionOptions options = PortableProjectorData.options(device, actor.registryAccess());
        if (RuneData.remainingCooldown(rune, level.getGameTime()) > 0
            || !ItemAvailability.canObtain(ProjectorContent.RUNE.get())) {
            return false;
        }
        CompoundTag snapshot = RuneData.entityData(rune, options.complete());
        if (snapshot.isEmpty()) {
            return false;
        }

        UUID token = PortableProjectorData.ensureToken(device);
        boolean self = PortableProjectorData.self(device, actor.registryAccess());
        long expire = options.lifetimeTicks() > 0
            ? level.getGameTime() + options.lifetimeTicks()
            : 0L;
        Mob mob = null;
        UUID entityId = null;
        boolean success = false;
        boolean committed = false;
        // The device data and damage are saved here so the catch block can restore them if
        // committing throws.
        CompoundTag originalData = PortableProjectorData.data(device);
        int originalDamage = device.getDamageValue();
        ProjectorLedger ledger = ProjectorLedger.get(level);
        // If the token already has a ledger entry, the cast is refused, so one device never has
        // two projections.
        if (ledger.active(token) != null) {
            return false;
        }
        try {
        if (self) {
            if (SelfProjectionManager.active(actor)) {
                return false;
            }
            // The ledger entry is made before SelfProjectionManager.start. If start returns false,
            // the finally block completes that entry again.
            entityId = actor.getUUID();
            ledger.register(token, entityId);
            success = SelfProjectionManager.start(
                actor, token, RuneData.preview(rune), options.scalePercent(),
                true, expire);
        } else {
            Vec3 position = projectionPosition(actor);
            // Two checks apply before spawning. The area from the eyes to one block above the
            // target, grown by 2, must be loaded. Then a ray from the eyes to half a block above
            // the target must not hit any block collider.
            if (!loaded(level,
                new AABB(actor.getEyePosition(), position.add(0, 1, 0))
                    .inflate(2))) {
                return false;
            }
            BlockHitResult line = level.clip(new ClipContext(
                actor.getEyePosition(), position.add(0, 0.5, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, actor));
            if (line.getType() != HitResult.Type.MISS) {
                return false;
            }
            // The entity is rebuilt from the snapshot, passengers included. Anything that is not a
            // Mob, or that is a multipart entity, is discarded at once.
            Entity restored = EntityType.loadEntityRecursive(
                snapshot, level, entity -> entity);
            if (!(restored instanceof Mob candidate)
                || candidate.isMultipartEntity()) {
                if (restored != null) restored.discard();
                return false;
            }
            mob = candidate;
            // A fresh random UUID keeps the copy from sharing the stored entity's UUID.
            mob.setUUID(UUID.randomUUID());
            mob.moveTo(position.x, position.y, position.z,
                actor.getYRot(), 0);
            mob.setDeltaMovement(Vec3.ZERO);
            // Max health must be finite and positive before the copy is healed to full.
            if (!java.lang.Float.isFinite(mob.getMaxHealth())
                || mob.getMaxHealth() <= 0) {
                return false;
            }
            mob.setHealth(mob.getMaxHealth());
            ProjectionEvents.applyScale(mob, options.scalePercent());
            AABB box = mob.getBoundingBox();
            // After scaling, the box may be at most 16 by 32 by 16. It must also sit inside build
            // height, in loaded chunks, and clear of collisions.
            if (box.getXsize() > 16 || box.getYsize() > 32
                || box.getZsize() > 16
                || box.minY < level.getMinBuildHeight()
                || box.maxY >= level.getMaxBuildHeight()
                || !loaded(level, box.inflate(0.1))
                || !level.noCollision(mob)) {
                return false;
            }
            entityId = mob.getUUID();
            // The mob is marked and registered before it joins the level. Success needs the add to
            // work, the mob not to be removed, and the ledger to still list this token with this
            // entity.
            ProjectionEvents.markPortable(mob, actor, token, options);
            ledger.register(token, entityId);
            success = level.addFreshEntity(mob) && !mob.isRemoved()
                && ledger.isActive(token, entityId);
            if (success) ProjectionPayloads.send(mob);
        }
        if (!success) return false;

        // Commit phase. The cooldown starts and the device data is rewritten; any rejected write
        // throws, and because committed is still false the catch restores the saved device data.
        RuneData.startCooldown(rune, level.getGameTime());
        if (!PortableProjectorData.write(
                device, rune, upgrades, actor.registryAccess())
            || !PortableProjectorData.state(
                device, entityId, level.dimension().location().toString(),
                self, expire, options.scalePercent(), true)
            || !PortableProjectorData.owner(device, actor.getUUID())) {
            throw new IllegalStateException("Portable inventory commit rejected");
        }
        ACTIVE.put(token, new Session(
            actor.getUUID(), level.dimension().location().toString(),
            entityId, self));

        // Without infinite materials the device takes one damage. If that breaks it, the new
        // session is ended at once and copies of the rune and upgrades go back to the inventory,
        // or are dropped when the inventory is full.
        if (!actor.hasInfiniteMaterials()) {
            List<ItemStack> refund = new ArrayList<>();
            refund.add(rune.copy());
            refund.addAll(upgrades.stream().map(ItemStack::copy).toList());
            // The slot is chosen by comparing the device with the off-hand stack by reference;
            // anything else counts as the main hand.
            EquipmentSlot slot = device == actor.getOffhandItem()
                ? EquipmentSlot.OFFHAND
                : EquipmentSlot.MAINHAND;
            device.hurtAndBreak(1, actor, slot);
            if (device.isEmpty()) {
                cancelSession(actor.server, token, ACTIVE.get(token));
                for (ItemStack item : refund) {
                    if (!actor.addItem(item)) {
                        actor.drop(item, false);
                    }
                }
            }
        }
        // From here on, an exception still counts as success, and because success stays true the
        // finally block keeps the projection.
        committed = true;
        actor.getInventory().setChanged();
        actor.inventoryMenu.broadcastChanges();
        Vec3 point = self ? actor.position() : mob.position();
        level.sendParticles(
            net.minecraft.core.particles.ParticleTypes.END_ROD,
            point.x, point.y + 0.6, point.z, 18, 0.4, 0.6, 0.4, 0.02);
        level.playSound(null, actor.blockPosition(),
            SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS,
            0.8f, 1.5f);
        return true;
        } catch (RuntimeException | LinkageError incompatible) {
            if (committed) return true;
            success = false;
            ACTIVE.remove(token);
            if (!device.isEmpty()) {
                device.set(ProjectorContent.PORTABLE_DATA.get(), originalData);
                device.setDamageValue(originalDamage);
            }
            return false;
        } finally {
            if (!success) {
                if (entityId != null) ledger.complete(token, entityId);
                if (mob != null && !mob.isRemoved()) {
                    ProjectionEvents.despawn(mob);
                }
                if (self && token.equals(SelfProjectionManager.device(actor))) {
                    SelfProjectionManager.clear(actor);
                }
            }
        }
    }

    public static void inventoryTick(ServerPlayer actor, ItemStack device) {
        // Gives the device a token if it has none, so the ledger check below has a key.
        UUID token = PortableProjectorData.ensureToken(device);
        CompoundTag data = PortableProjectorData.view(device);
        if (!data.hasUUID("Active")) return;
        ServerLevel source = world(actor.server, data.getString("Dimension"));
        UUID id = data.getUUID("Active");
        boolean owner = data.hasUUID("Owner")
            && data.getUUID("Owner").equals(actor.getUUID());
        // The session stays valid only if this player is the recorded owner, is alive and not
        // spectating, is in the recorded level, and that level's ledger still lists the pair.
        boolean valid = owner && source == actor.serverLevel()
            && actor.isAlive() && !actor.isSpectator()
            && source != null && ProjectorLedger.get(source).isActive(token, id);
        // A timed self projection ends once game time reaches ExpireAt. An ExpireAt of 0 means no
        // time limit, matching the 0 that cast stores for no lifetime.
        if (data.getBoolean("Self") && data.getLong("ExpireAt") > 0
            && source != null
            && source.getGameTime() >= data.getLong("ExpireAt")) {
            valid = false;
        }
        if (!valid) {
            if (source != null) {
                // For the owner field, the player is used if they are the owner; otherwise the
                // stored Owner is used, and the player again only when no Owner is stored.
                cancelSession(actor.server, token, new Session(
                    owner ? actor.getUUID() : data.hasUUID("Owner")
                        ? data.getUUID("Owner") : actor.getUUID(),
                    data.getString("Dimension"), id, data.getBoolean("Self")));
            }
            // These are the reset values used on every ending path: no entity, no dimension, no
            // self flag, no expiry and scale 100.
            PortableProjectorData.state(
                device, null, "", false, 0L, 100, true);
            actor.getInventory().setChanged();
            return;
        }
        // putIfAbsent restores the ACTIVE entry, for example after the maps were cleared, without
        // replacing one that already exists.
        ACTIVE.putIfAbsent(token, new Session(
            actor.getUUID(), data.getString("Dimension"), id,
            data.getBoolean("Self")));
        // A self projection that has lapsed is started again from the stored scale, realism and
        // expiry. If the restart fails, the whole projection is cancelled.
        if (data.getBoolean("Self") && !SelfProjectionManager.active(actor)) {
            ItemStack rune = PortableProjectorData.rune(
                device, actor.registryAccess());
            if (!SelfProjectionManager.start(actor, token, RuneData.preview(rune),
                data.getInt("ActiveScale"), data.getBoolean("ActiveRealistic"),
                data.getLong("ExpireAt"))) {
                cancel(actor, device);
            }
        }
    }

    @Nullable
    private static ItemStack heldDevice(ServerPlayer actor, UUID token) {
        for (int i = 0; i < actor.getInventory().getContainerSize(); i++) {
            ItemStack item = actor.getInventory().getItem(i);
            if (item.is(ProjectorContent.PORTABLE.get())
                && token.equals(PortableProjectorData.token(item))) {
                return item;
            }
        }
        return null;
    }

    /**
     * All of these must hold: the owner is online, alive, not spectating and in the source level;
     * they carry the device; the device names this owner and entity; and the ledger lists the
     * pair.
     */
    public static boolean validProjection(
        ServerLevel source,
        UUID owner,
        UUID device,
        UUID entity
    ) {
        ServerPlayer actor = source.getServer().getPlayerList().getPlayer(owner);
        if (actor == null || !actor.isAlive() || actor.isSpectator()
            || actor.level() != source) {
            return false;
        }
        ItemStack item = heldDevice(actor, device);
        if (item == null) {
            return false;
        }
        CompoundTag data = PortableProjectorData.view(item);
        return data.hasUUID("Owner") && data.getUUID("Owner").equals(owner)
            && data.hasUUID("Active") && data.getUUID("Active").equals(entity)
            && ProjectorLedger.get(source).isActive(device, entity);
    }

    /**
     * Does nothing for a null session. If the dimension resolves, the ledger pair is completed
     * there, and for a mob projection every level is searched and the first match despawned. The
     * owner's self projection is cleared only if it belongs to this device. The ACTIVE entry is
     * always removed last.
     */
    private static void cancelSession(
        MinecraftServer server,
        UUID device,
        @Nullable Session session
    ) {
        if (session == null) {
            return;
        }
        ServerLevel source = world(server, session.dimension);
        if (source != null) {
            ProjectorLedger.get(source).complete(device, session.entity);
            if (!session.self) {
                for (ServerLevel level : server.getAllLevels()) {
                    Entity entity = level.getEntity(session.entity);
                    if (entity != null) {
                        ProjectionEvents.despawn(entity);
                        break;
                    }
                }
            }
        }
        ServerPlayer actor = server.getPlayerList().getPlayer(session.owner);
        if (actor != null && device.equals(SelfProjectionManager.device(actor))) {
            SelfProjectionManager.clear(actor);
        }
        ACTIVE.remove(device);
    }

    /**
     * A device without a token is left alone. Otherwise any live session ends, the device data is
     * reset, and both the charge and item use stop.
     */
    public static void cancel(ServerPlayer actor, ItemStack device) {
        UUID token = PortableProjectorData.token(device);
        if (token == null) {
            return;
        }
        CompoundTag data = PortableProjectorData.view(device);
        if (data.hasUUID("Active")) {
            cancelSession(actor.server, token, new Session(
                actor.getUUID(), data.getString("Dimension"),
                data.getUUID("Active"), data.getBoolean("Self")));
        }
        PortableProjectorData.state(
            device, null, "", false, 0L, 100, true);
        stopCharging(actor);
        actor.stopUsingItem();
        actor.getInventory().setChanged();
    }

    /**
     * First cancels each portable item in the inventory, then any sessions still in ACTIVE for
     * this player, such as those whose device has left the inventory. The entries are copied
     * because cancelSession removes from ACTIVE while the loop runs.
     */
    private static void removeActor(ServerPlayer actor) {
        stopCharging(actor);
        for (int i = 0; i < actor.getInventory().getContainerSize(); i++) {
            ItemStack item = actor.getInventory().getItem(i);
            if (item.is(ProjectorContent.PORTABLE.get())) {
                cancel(actor, item);
            }
        }
        for (Map.Entry<UUID, Session> entry : List.copyOf(ACTIVE.entrySet())) {
            if (entry.getValue().owner.equals(actor.getUUID())) {
                cancelSession(actor.server, entry.getKey(), entry.getValue());
            }
        }
        SelfProjectionManager.clear(actor);
    }

    /**
     * Both loops iterate over copies because stopCharging and cancelSession change the maps. A
     * charge ends when its player is offline, no longer using that exact stack, dead or
     * spectating.
     */
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        for (Map.Entry<UUID, Charging> entry
            : List.copyOf(CHARGING.entrySet())) {
            ServerPlayer actor = server.getPlayerList().getPlayer(entry.getKey());
            Charging charging = entry.getValue();
            if (actor == null) {
                CHARGING.remove(entry.getKey());
            } else if (!actor.isUsingItem()
                || actor.getUseItem() != charging.stack
                || !actor.isAlive() || actor.isSpectator()) {
                stopCharging(actor);
            }
        }
        // A session is cancelled when the owner is missing, dead or spectating, when the device is
        // no longer carried, or when the owner is in another level.
        for (Map.Entry<UUID, Session> entry : List.copyOf(ACTIVE.entrySet())) {
            Session session = entry.getValue();
            ServerPlayer actor = server.getPlayerList().getPlayer(session.owner);
            ItemStack device = actor == null ? null : heldDevice(actor, entry.getKey());
            ServerLevel source = world(server, session.dimension);
            if (actor == null || !actor.isAlive() || actor.isSpectator()
                || device == null || actor.level() != source) {
                cancelSession(server, entry.getKey(), session);
                continue;
            }
            // When the ledger no longer lists the pair, the projection has already ended, so only
            // the map entry and the device data are cleared and nothing is despawned.
            if (source == null
                || !ProjectorLedger.get(source).isActive(
                    entry.getKey(), session.entity)) {
                ACTIVE.remove(entry.getKey());
                PortableProjectorData.state(
                    device, null, "", false, 0L, 100, true);
            }
        }
    }

    /**
     * Death, logout and dimension change all go through removeActor. Sessions are bound to one
     * level, so changing dimension ends them.
     */
    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer actor) {
            removeActor(actor);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer actor) {
            removeActor(actor);
        }
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer actor) {
            removeActor(actor);
        }
    }

    /**
     * Only the in-memory maps are emptied here; no ledger entry, entity or device data is touched.
     */
    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        CHARGING.clear();
        ACTIVE.clear();
    }

    private PortableProjectionManager() {
    }
}

/*
 * Runs a server-side hand-over in which a player gives an award certificate to a nearby living
 * entity. An offer is stored per giver. A player receiver must accept it; any other receiver
 * starts automatically after 20 ticks. begin turns the offer into a ceremony that locks both
 * participants and freezes nearby mobs as witnesses. The server tick walks the receiver up to the
 * giver and plays sounds, and at DURATION it delivers the certificate and grants the advancement.
 * Event handlers block actions by locked entities, withdraw pending offers on other actions, and
 * broadcast sends scene packets to nearby players.
 */
package com.soldarel.content.awards;

import com.soldarel.AwardConfig;
import com.soldarel.network.AwardPayloads;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

@EventBusSubscriber(modid = "soldarel")
public final class AwardCeremonies {
    /**
     * Length of a ceremony in game ticks, counted from begin; finish runs once the age reaches it.
     */
    public static final int DURATION = 170;
    /**
     * Cap on witnesses gathered for one ceremony; MAX_TOTAL_WITNESSES caps the sum over all
     * running ceremonies.
     */
    public static final int MAX_WITNESSES = 64;
    public static final int MAX_TOTAL_WITNESSES = 256;
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Pending offers keyed by giver UUID, so a player has at most one outstanding offer.
     */
    private static final Map<UUID, Offer> OFFERS = new HashMap<>();
    /**
     * Running ceremonies, also keyed by giver UUID.
     */
    private static final Map<UUID, Ceremony> CEREMONIES = new HashMap<>();
    /**
     * Both participants of each running ceremony, each under their own UUID; an entity listed here
     * counts as locked.
     */
    private static final Map<UUID, Ceremony> LOCKS = new HashMap<>();
    /**
     * Mobs frozen as onlookers, keyed by mob UUID and pointing to the ceremony that claimed them.
     */
    private static final Map<UUID, Ceremony> WITNESSES = new HashMap<>();

    private AwardCeremonies() {
    }

    /**
     * Snapshot taken when the offer is made: the hand, the hotbar slot, a one-item copy of the
     * certificate and the game time; valid compares the live state against these.
     */
    private record Offer(ServerPlayer giver, LivingEntity receiver,
                         InteractionHand hand, int selected,
                         ItemStack certificate, long start) {
    }

    /**
     * A running hand-over whose positions are captured once at begin: giverPos pins the giver in
     * place, and the receiver is moved from receiverStart to receiverEnd.
     */
    private static final class Ceremony {
        final Offer offer;
        final long start;
        final Vec3 giverPos;
        final Vec3 receiverStart;
        final Vec3 receiverEnd;
        final List<Mob> witnesses = new ArrayList<>();
        /**
         * Each witness's motion from before it was frozen, restored on release.
         */
        final Map<UUID, Vec3> witnessVelocity = new HashMap<>();

        Ceremony(Offer offer, Vec3 receiverEnd) {
            this.offer = offer;
            // The game time at begin rather than the offer's start, so the ceremony age restarts
            // at zero.
            this.start = offer.giver.level().getGameTime();
            this.giverPos = offer.giver.position();
            this.receiverStart = offer.receiver.position();
            this.receiverEnd = receiverEnd;
        }

        /**
         * Ticks since begin, read from the giver's level clock.
         */
        int age() {
            return (int) (offer.giver.level().getGameTime() - start);
        }
    }

    public static boolean locked(Entity entity) {
        return LOCKS.containsKey(entity.getUUID());
    }

    public static boolean offering(UUID giver) {
        return OFFERS.containsKey(giver);
    }

    /**
     * The true flag shows the text on the action bar instead of in chat.
     */
    private static void message(ServerPlayer player, String key) {
        player.displayClientMessage(Component.translatable("message.soldarel.award." + key), true);
    }

    /**
     * Returns the advancement named by the certificate only when it exists, has a display and the
     * giver has completed it; otherwise null. A giver can therefore only award what they have
     * earned themselves.
     */
    private static AdvancementHolder eligible(Offer o) {
        ResourceLocation id = AwardData.id(o.certificate);
        if (id == null) return null;
        AdvancementHolder holder = o.giver.server.getAdvancements().get(id);
        return holder == null || holder.value().display().isEmpty()
                || !o.giver.getAdvancements().getOrStartProgress(holder).isDone() ? null : holder;
    }

    /**
     * Rechecked every tick and before delivery. Both sides must be alive, present, not spectating
     * and in one level, and the receiver type must be allowed. The giver must still hold an
     * identical certificate in the same hand with the same hotbar slot selected, so switching
     * slots or swapping the item ends the offer or ceremony.
     */
    private static boolean valid(Offer o) {
        return o.giver.isAlive() && !o.giver.isRemoved() && !o.giver.isSpectator()
                && o.receiver.isAlive() && !o.receiver.isRemoved()
                && !o.receiver.isSpectator() && o.receiver != o.giver
                && o.giver.level() == o.receiver.level()
                && AwardConfig.allows(o.receiver.getType())
                && o.giver.getInventory().selected == o.selected
                && !o.giver.getItemInHand(o.hand).isEmpty()
                && ItemStack.isSameItemSameComponents(
                o.giver.getItemInHand(o.hand), o.certificate)
                && eligible(o) != null;
    }

    /**
     * Returns true when the interaction was consumed. Checks run in order and each failure
     * messages the giver, except locked entities and armor stands, which are refused silently.
     */
    public static boolean offer(ServerPlayer giver, LivingEntity receiver,
                                InteractionHand hand) {
        // Offering while an offer is already pending withdraws it instead of making a new one.
        if (cancel(giver)) return true;
        if (locked(giver) || locked(receiver) || receiver instanceof ArmorStand) return false;
        if (!AwardConfig.allows(receiver.getType())) {
            message(giver, "recipient_disabled");
            return false;
        }
        // Only one certificate is snapshotted; the later same-item comparison ignores stack count.
        Offer offer = new Offer(giver, receiver, hand,
                giver.getInventory().selected,
                giver.getItemInHand(hand).copyWithCount(1), giver.level().getGameTime());
        // 25 is five squared, so the receiver must be within five blocks and visible.
        if (!valid(offer) || giver.distanceToSqr(receiver) > 25
                || !giver.hasLineOfSight(receiver)) {
            message(giver, "invalid");
            return false;
        }
        // A player who has already completed the advancement cannot receive it again; mobs are not
        // checked for this.
        if (receiver instanceof ServerPlayer target
                && target.getAdvancements().getOrStartProgress(
                eligible(offer)).isDone()) {
            message(giver, "already_done");
            return false;
        }
        // Entities taller than four blocks, or any that are mounted, ridden or sleeping, are
        // refused before any state is stored.
        if (receiver.getBbHeight() > 4.0F || giver.isPassenger()
                || receiver.isPassenger() || giver.isVehicle()
                || receiver.isVehicle()
                || giver.isSleeping() || receiver.isSleeping()) {
            message(giver, "unsafe");
            return false;
        }
        // Combined cap of 128 pending offers and running ceremonies across the server.
        if (OFFERS.size() + CEREMONIES.size() >= 128) {
            message(giver, "busy");
            return false;
        }
        OFFERS.put(giver.getUUID(), offer);
        // Phase 0 announces a pending offer; all three positions are the current ones because
        // nothing has moved yet.
        broadcast(offer, 0, 0, offer.giver.position(), offer.receiver.position(),
                offer.receiver.position(), new int[0]);
        return true;
    }

    /**
     * giverId is the entity's numeric id in the receiver's level, not a UUID. The call proceeds
     * only if that giver's pending offer names exactly this receiver and the two are within five
     * blocks with line of sight; otherwise it does nothing.
     */
    public static void accept(ServerPlayer receiver, int giverId) {
        Entity entity = receiver.serverLevel().getEntity(giverId);
        if (!(entity instanceof ServerPlayer giver)) return;
        Offer offer = OFFERS.get(giver.getUUID());
        if (offer == null || offer.receiver != receiver
                || receiver.distanceToSqr(giver) > 25.0
                || !receiver.hasLineOfSight(giver)) return;
        begin(offer);
    }

    /**
     * Revalidates the offer, works out where the receiver will stand, then turns the offer into a
     * ceremony; any failed check withdraws the offer.
     */
    private static void begin(Offer offer) {
        if (!valid(offer) || locked(offer.giver) || locked(offer.receiver)
                || offer.giver.distanceToSqr(offer.receiver) > 25.0) {
            cancel(offer.giver);
            return;
        }
        if (offer.receiver instanceof ServerPlayer target
                && target.getAdvancements().getOrStartProgress(
                eligible(offer)).isDone()) {
            message(offer.giver, "already_done");
            cancel(offer.giver);
            return;
        }
        // Only the horizontal offset is used; zeroing Y keeps the stand point at the receiver's
        // height.
        Vec3 delta = offer.receiver.position().subtract(offer.giver.position())
                .multiply(1.0, 0.0, 1.0);
        // Under 0.1 blocks apart horizontally there is no direction to normalize.
        if (delta.lengthSqr() < 0.01) {
            message(offer.giver, "unsafe");
            cancel(offer.giver);
            return;
        }
        // The receiver is walked up to stand 1.4 blocks in front of the giver.
        Vec3 end = offer.giver.position().add(delta.normalize().scale(1.4));
        // Example: giver at (0,64,0) and receiver at (3,64,4) gives a direction of (0.6,0,0.8), so
        // the end is (0.84,64,1.12).
        end = new Vec3(end.x, offer.receiver.getY(), end.z);
        // The hand-over goes ahead only if the two are within one block of height and the straight
        // walk is clear.
        if (Math.abs(offer.receiver.getY() - offer.giver.getY()) > 1.0
                || !safePath(offer.receiver, end)) {
            message(offer.giver, "unsafe");
            cancel(offer.giver);
            return;
        }
        // A player receiver's own pending offer, if any, is withdrawn before they are locked.
        cancel(offer.receiver instanceof ServerPlayer player ? player : null);
        Ceremony ceremony = new Ceremony(offer, end);
        // The move from OFFERS to CEREMONIES and both locks are done together, so the tick loop
        // sees the pair in only one state.
        OFFERS.remove(offer.giver.getUUID());
        CEREMONIES.put(offer.giver.getUUID(), ceremony);
        LOCKS.put(offer.giver.getUUID(), ceremony);
        LOCKS.put(offer.receiver.getUUID(), ceremony);
        // Any open screen is closed on both sides.
        offer.giver.closeContainer();
        if (offer.receiver instanceof ServerPlayer receiverPlayer)
            receiverPlayer.closeContainer();
        // Candidates are mobs within 12 blocks (144 is 12 squared) that the giver can see. The
        // receiver, mounts, riders and anything already claimed by another ceremony or locked are
        // excluded.
        for (Mob mob : offer.giver.serverLevel().getEntitiesOfClass(Mob.class,
                offer.giver.getBoundingBox().inflate(12.0), m ->
                        m != offer.receiver && m.isAlive()
                                && !m.isPassenger() && !m.isVehicle()
                                && m.distanceToSqr(offer.giver) <= 144.0
                                && offer.giver.hasLineOfSight(m)
                                && !WITNESSES.containsKey(m.getUUID())
                                && !locked(m))) {
            // Gathering stops at either cap; the remaining mobs in the query are not frozen.
            if (ceremony.witnesses.size() >= MAX_WITNESSES
                    || WITNESSES.size() >= MAX_TOTAL_WITNESSES) break;
            ceremony.witnesses.add(mob);
            ceremony.witnessVelocity.put(mob.getUUID(), mob.getDeltaMovement());
            WITNESSES.put(mob.getUUID(), ceremony);
            // Motion is zeroed only after being saved; freeze then cancels the mob's ticks.
            mob.setDeltaMovement(Vec3.ZERO);
        }
        sound(ceremony, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.5F, 1.2F);
        // Phase 1 marks the ceremony as running.
        send(ceremony, 1);
    }

    // Each step along the path must be free of collisions and have ground beneath it.
    private static boolean safePath(LivingEntity target, Vec3 end) {
        Vec3 start = target.position();
        // Eight samples at i/8 of the way to end; for a four-block walk that is one every half
        // block. The ground test drops the moved box 0.6 blocks and needs it to collide.
        for (int i = 1; i <= 8; i++) {
            Vec3 p = start.lerp(end, i / 8.0);
            AABB box = target.getBoundingBox().move(p.subtract(start));
            if (!target.level().noCollision(target, box)
                    || target.level().noCollision(target,
                    box.move(0.0, -0.6, 0.0))) return false;
        }
        return true;
    }

    /**
     * Withdraws the giver's pending offer, sends phase 2 and reports whether there was one; a null
     * giver or no offer returns false. Event handlers use the true result to swallow the click
     * that withdrew it. Running ceremonies are not touched.
     */
    public static boolean cancel(ServerPlayer giver) {
        if (giver == null) return false;
        Offer offer = OFFERS.remove(giver.getUUID());
        if (offer == null) return false;
        broadcast(offer, 2, 0, offer.giver.position(), offer.receiver.position(),
                offer.receiver.position(), new int[0]);
        return true;
    }

    /**
     * Ends a ceremony without delivery; the phase 2 packet still goes out, carrying the ceremony's
     * final age.
     */
    private static void abort(Ceremony ceremony) {
        release(ceremony);
        send(ceremony, 2);
    }

    /**
     * Drops all bookkeeping for the ceremony without sending anything. The two-argument removes
     * clear only entries that still point to this ceremony, and witnesses still alive get their
     * saved motion back.
     */
    private static void release(Ceremony ceremony) {
        CEREMONIES.remove(ceremony.offer.giver.getUUID());
        LOCKS.remove(ceremony.offer.giver.getUUID(), ceremony);
        LOCKS.remove(ceremony.offer.receiver.getUUID(), ceremony);
        for (Mob mob : ceremony.witnesses) {
            WITNESSES.remove(mob.getUUID(), ceremony);
            if (mob.isAlive() && !mob.isRemoved())
                mob.setDeltaMovement(ceremony.witnessVelocity.getOrDefault(
                        mob.getUUID(), Vec3.ZERO));
        }
    }

    /**
     * Delivers the certificate once the age reaches DURATION, after rerunning every check, because
     * the giver's hand or the receiver's progress may have changed since begin.
     */
    private static void finish(Ceremony ceremony) {
        Offer offer = ceremony.offer;
        AdvancementHolder holder = eligible(offer);
        if (!valid(offer) || holder == null) {
            abort(ceremony);
            return;
        }
        if (offer.receiver instanceof ServerPlayer target
                && target.getAdvancements().getOrStartProgress(holder).isDone()) {
            message(offer.giver, "already_done");
            abort(ceremony);
            return;
        }
        // The copy is taken before the held stack is shrunk.
        ItemStack certificate = offer.certificate.copy();
        // Players with infinite materials keep their certificate.
        if (!offer.giver.hasInfiniteMaterials())
            offer.giver.getItemInHand(offer.hand).shrink(1);
        // Bookkeeping is cleared before delivery; the later phase 2 send reads only the ceremony's
        // own fields, which stay intact.
        release(ceremony);
        if (offer.receiver instanceof ServerPlayer target) {
            // With a full inventory the certificate is dropped at the player instead.
            if (!target.getInventory().add(certificate))
                target.drop(certificate, false);
            // The remaining criteria are copied into a list before awarding, since each award
            // changes the set being read; granting every one completes the advancement.
            List<String> remaining = new ArrayList<>();
            target.getAdvancements().getOrStartProgress(holder)
                    .getRemainingCriteria().forEach(remaining::add);
            for (String criterion : remaining)
                target.getAdvancements().award(holder, criterion);
        } else if (offer.receiver.getMainHandItem().isEmpty()) {
            offer.receiver.setItemSlot(EquipmentSlot.MAINHAND, certificate);
            if (offer.receiver instanceof Mob mob)
                mob.setDropChance(EquipmentSlot.MAINHAND, 1.0F);
        } else {
            // Otherwise the certificate is spawned as an item half a block above the receiver's
            // feet.
            offer.giver.serverLevel().addFreshEntity(new ItemEntity(
                    offer.giver.serverLevel(), offer.receiver.getX(),
                    offer.receiver.getY() + 0.5, offer.receiver.getZ(), certificate));
        }
        // Records the hand-over for the giver under the advancement id.
        AwardProgress.handedOver(offer.giver, holder.id());
        sound(ceremony, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 0.45F, 1.2F);
        send(ceremony, 2);
        offer.giver.serverLevel().sendParticles(ParticleTypes.HAPPY_VILLAGER,
                offer.receiver.getX(), offer.receiver.getY() + 1.0, offer.receiver.getZ(),
                8, 0.4, 0.5, 0.4, 0.02);
    }

    /**
     * Played at the giver's block for everyone nearby; the null player excludes no one.
     */
    private static void sound(Ceremony ceremony, SoundEvent sound,
                              float volume, float pitch) {
        ceremony.offer.giver.serverLevel().playSound(null,
                ceremony.offer.giver.blockPosition(), sound, SoundSource.PLAYERS,
                volume, pitch);
    }

    /**
     * Turns the entity toward point horizontally and levels its pitch. atan2 measures from +X, and
     * subtracting 90 converts that to yaw, where 0 faces +Z. Example: a point straight along +Z
     * gives 90 - 90 = 0.
     */
    private static void face(LivingEntity entity, Vec3 point) {
        Vec3 delta = point.subtract(entity.position());
        float yaw = (float) (Mth.atan2(delta.z, delta.x) * 180.0 / Math.PI) - 90.0F;
        entity.setYRot(yaw);
        entity.setYHeadRot(yaw);
        entity.yBodyRot = yaw;
        entity.setXRot(0.0F);
    }

    /**
     * Pins the entity at pos with no motion and resets its fall distance. A player more than 0.01
     * blocks off is moved through their connection so the client follows; closer than that, the
     * position is only set on the server.
     */
    private static void position(LivingEntity entity, Vec3 pos) {
        entity.setDeltaMovement(Vec3.ZERO);
        entity.fallDistance = 0.0F;
        if (entity instanceof ServerPlayer player) {
            if (player.connection != null && player.position().distanceToSqr(pos) > 1.0E-4)
                player.connection.teleport(pos.x, pos.y, pos.z, player.getYRot(), 0.0F);
            else
                player.setPos(pos);
        } else
            entity.setPos(pos);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // While the tick rate is frozen, nothing ages or moves.
        if (event.getServer().tickRateManager().isFrozen()) return;
        // Iterates copies because cancel and begin change the maps.
        for (Offer offer : List.copyOf(OFFERS.values())) {
            long age = offer.giver.level().getGameTime() - offer.start;
            // Pending offers lapse after 1200 ticks, when either side becomes invalid, or when the
            // two drift beyond six blocks (36 is six squared).
            if (!valid(offer) || offer.giver.distanceToSqr(offer.receiver) > 36.0
                    || age > 1200) cancel(offer.giver);
            else if (offer.receiver instanceof ServerPlayer) {
                if (age % 20 == 0)
                    broadcast(offer, 0, (int) age, offer.giver.position(),
                            offer.receiver.position(), offer.receiver.position(), new int[0]);
            } else if (age >= 20) begin(offer);
            else if (age % 20 == 0)
                broadcast(offer, 0, (int) age, offer.giver.position(),
                        offer.receiver.position(), offer.receiver.position(), new int[0]);
        }
        for (Ceremony ceremony : List.copyOf(CEREMONIES.values())) {
            try {
                // A ceremony is also aborted when the chunk holding the stand point is unloaded.
                if (!valid(ceremony.offer)
                        || !ceremony.offer.giver.serverLevel().hasChunkAt(
                        BlockPos.containing(ceremony.receiverEnd))) {
                    abort(ceremony);
                    continue;
                }
                int age = ceremony.age();
                if (age >= DURATION) {
                    finish(ceremony);
                    continue;
                }
                // The receiver walks over between ticks 30 and 70.
                Vec3 target = ceremony.receiverStart.lerp(ceremony.receiverEnd,
                        Mth.clamp((age - 30) / 40.0, 0.0, 1.0));
                // Each tick checks only the short step from the receiver's current spot to this
                // tick's target, plus the giver's step back to giverPos. Example: at age 50 the
                // fraction is (50-30)/40 = 0.5, halfway; it clamps to 0 before tick 30 and to 1
                // after tick 70.
                if (!safePath(ceremony.offer.receiver, target)
                        || !safePath(ceremony.offer.giver, ceremony.giverPos)) {
                    abort(ceremony);
                    continue;
                }
                // Both are placed again every tick, so the giver stays still while the receiver
                // advances, and then they are turned to face each other.
                position(ceremony.offer.giver, ceremony.giverPos);
                position(ceremony.offer.receiver, target);
                face(ceremony.offer.giver, target);
                face(ceremony.offer.receiver, ceremony.giverPos);
                // The page sound plays as the walk completes.
                if (age == 70)
                    sound(ceremony, SoundEvents.BOOK_PAGE_TURN, 0.7F, 1.0F);
                // Fires at ages 130, 138, 146, 154 and 162, before the finish at 170.
                if (age >= 130 && age % 8 == 2)
                    sound(ceremony, SoundEvents.PLAYER_ATTACK_WEAK, 0.35F, 1.3F);
                // Periodic phase 1 refresh with the current age.
                if (age % 20 == 0) send(ceremony, 1);
            } catch (RuntimeException error) {
                // A runtime failure ends only this ceremony, and the loop goes on to the rest.
                LOGGER.error("Aborting award ceremony safely", error);
                abort(ceremony);
            }
        }
    }

    /**
     * Cancels the tick of witnesses and locked non-players, so they stand still facing the
     * midpoint between giverPos and receiverEnd. Locked players keep ticking, because tick
     * positions them. Returns at once on the client or when nothing is tracked.
     */
    @SubscribeEvent
    public static void freeze(EntityTickEvent.Pre event) {
        if (event.getEntity().level().isClientSide
                || WITNESSES.isEmpty() && LOCKS.isEmpty()) return;
        Ceremony ceremony = WITNESSES.get(event.getEntity().getUUID());
        if (ceremony == null && !(event.getEntity() instanceof ServerPlayer))
            ceremony = LOCKS.get(event.getEntity().getUUID());
        if (ceremony != null && event.getEntity() instanceof LivingEntity living) {
            living.setDeltaMovement(Vec3.ZERO);
            face(living, ceremony.giverPos.lerp(ceremony.receiverEnd, 0.5));
            event.setCanceled(true);
        }
    }

    /**
     * Handles right-clicks on entities in priority order. Locked parties are blocked. Clicking a
     * giver who offered to you accepts. Any other click while you have a pending offer withdraws
     * it. Clicking a living entity with a certificate in hand makes an offer. Each handled case
     * cancels the event.
     */
    @SubscribeEvent
    public static void interact(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Entity target = event.getTarget();
        if (locked(player) || locked(target)) {
            event.setCanceled(true);
            return;
        }
        if (target instanceof ServerPlayer giver
                && OFFERS.containsKey(giver.getUUID())
                && OFFERS.get(giver.getUUID()).receiver == player) {
            accept(player, giver.getId());
            event.setCanceled(true);
            return;
        }
        if (cancel(player)) {
            event.setCanceled(true);
            return;
        }
        // The event is cancelled whether or not the offer succeeds.
        if (target instanceof LivingEntity living
                && player.getItemInHand(event.getHand()).is(AwardContent.CERTIFICATE.get())) {
            offer(player, living, event.getHand());
            event.setCanceled(true);
        }
    }

    /**
     * Applies the same lock check to clicks at a specific point on an entity.
     */
    @SubscribeEvent
    public static void specific(PlayerInteractEvent.EntityInteractSpecific event) {
        if (locked(event.getEntity()) || locked(event.getTarget()))
            event.setCanceled(true);
    }

    /**
     * A player with a pending offer loses it and the swing is cancelled. Locked players cannot
     * attack, and locked entities and witnesses cannot be hit.
     */
    @SubscribeEvent
    public static void attack(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && (locked(player) || cancel(player))) event.setCanceled(true);
        if (locked(event.getTarget())
                || WITNESSES.containsKey(event.getTarget().getUUID()))
            event.setCanceled(true);
    }

    /**
     * Any block use by a player with a pending offer withdraws it and is swallowed, and locked
     * players cannot use blocks. The next two handlers apply the same rule to block hits and item
     * use.
     */
    @SubscribeEvent
    public static void block(PlayerInteractEvent.RightClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player
                && (locked(player) || cancel(player)))
            event.setCanceled(true);
    }

    @SubscribeEvent
    public static void leftBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player
                && (locked(player) || cancel(player)))
            event.setCanceled(true);
    }

    @SubscribeEvent
    public static void use(PlayerInteractEvent.RightClickItem event) {
        if (event.getEntity() instanceof ServerPlayer player
                && (locked(player) || cancel(player)))
            event.setCanceled(true);
    }

    /**
     * Locked players cannot drop items; the tossed stack is put back into their inventory.
     */
    @SubscribeEvent
    public static void toss(ItemTossEvent event) {
        if (locked(event.getPlayer())) {
            event.setCanceled(true);
            event.getPlayer().getInventory().add(event.getEntity().getItem());
        }
    }

    /**
     * Damage to a participant aborts its ceremony but still lands; damage dealt by a participant
     * or a witness is cancelled.
     */
    @SubscribeEvent
    public static void damaged(LivingIncomingDamageEvent event) {
        Ceremony ceremony = LOCKS.get(event.getEntity().getUUID());
        if (ceremony != null) abort(ceremony);
        if (event.getSource().getEntity() != null
                && (LOCKS.containsKey(event.getSource().getEntity().getUUID())
                || WITNESSES.containsKey(event.getSource().getEntity().getUUID())))
            event.setCanceled(true);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        cleanup(event.getEntity());
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        cleanup(event.getEntity());
    }

    /**
     * Withdraws the player's own offer and any offer aimed at them, then aborts any ceremony they
     * are locked in.
     */
    private static void cleanup(Entity entity) {
        if (entity instanceof ServerPlayer player) cancel(player);
        for (Offer offer : List.copyOf(OFFERS.values()))
            if (offer.receiver == entity) cancel(offer.giver);
        Ceremony ceremony = LOCKS.get(entity.getUUID());
        if (ceremony != null) abort(ceremony);
    }

    /**
     * Releases every ceremony, which restores witness motion, then empties the static maps, which
     * would otherwise keep their contents after this server stops.
     */
    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        for (Ceremony ceremony : List.copyOf(CEREMONIES.values()))
            release(ceremony);
        OFFERS.clear();
        LOCKS.clear();
        WITNESSES.clear();
    }

    /**
     * Builds the packet for a running ceremony from its age, its fixed positions and its witness
     * entity ids.
     */
    private static void send(Ceremony ceremony, int phase) {
        broadcast(ceremony.offer, phase, ceremony.age(), ceremony.giverPos,
                ceremony.receiverStart, ceremony.receiverEnd,
                ceremony.witnesses.stream().mapToInt(Entity::getId).toArray());
    }

    /**
     * Sends one scene packet to the giver, to a player receiver, and to players within 64 blocks
     * (4096 is 64 squared) of pos in the giver's level and, if different, the receiver's level.
     * The set prevents duplicate sends, and players without a connection are skipped. Phase 0 is a
     * pending offer, 1 a running ceremony and 2 an ended one.
     */
    private static void broadcast(Offer offer, int phase, int age, Vec3 pos,
                                  Vec3 start, Vec3 end, int[] witnesses) {
        AwardPayloads.Scene scene = new AwardPayloads.Scene(offer.giver.getId(),
                offer.receiver.getId(), phase, age, pos, start, end,
                offer.certificate, witnesses);
        HashSet<ServerPlayer> audience = new HashSet<>();
        audience.add(offer.giver);
        if (offer.receiver instanceof ServerPlayer p) audience.add(p);
        for (ServerPlayer player : offer.giver.serverLevel().players())
            if (player.distanceToSqr(pos) < 4096.0) audience.add(player);
        if (offer.receiver.level() instanceof ServerLevel level
                && level != offer.giver.level())
            for (ServerPlayer player : level.players())
                if (player.distanceToSqr(pos) < 4096.0) audience.add(player);
        for (ServerPlayer player : audience)
            if (player.connection != null)
                PacketDistributor.sendToPlayer(player, scene);
    }
}

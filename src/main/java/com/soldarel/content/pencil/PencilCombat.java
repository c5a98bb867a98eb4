/*
 * Adds area damage and visual feedback to the pencil's melee swings and projectile impacts. A
 * melee swing first stores, per player, a footprint rectangle sized from the stack's shape and
 * Sweeping Edge level. When the damage event arrives for that same player, tick and primary
 * target, other eligible entities inside the rectangle and at the primary's depth take matching
 * damage. Projectile impacts build the same footprint from the flight direction and hit the struck
 * entity's neighbours with enchantment-adjusted base damage. Both paths draw a spark line with a
 * rectangle outline and play a trident sound.
 */
package com.soldarel.content.pencil;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

@EventBusSubscriber(modid = "soldarel")
public final class PencilCombat {
    /**
     * Base damage of a projectile hit, before enchantments modify it per target.
     */
    public static final float BASE_DAMAGE = 3.0F;
    /**
     * Holds at most one pending swing per player; weak keys let a player object be collected
     * without an explicit removal.
     */
    private static final Map<Player, Swing> SWINGS = new WeakHashMap<>();

    // Wide swing started this tick, consumed when the primary target takes the hit
    private record Swing(int tick, int primaryId, Footprint footprint, float strength) {
    }

    /**
     * Width and height are half-extents along right and up, which are both perpendicular to
     * forward; zero for both means a single-target thrust.
     */
    private record Footprint(Vec3 forward, Vec3 right, Vec3 up, double width, double height) {
        boolean wide() {
            return width > 0.0 || height > 0.0;
        }

        /**
         * Overlap test on the two sideways axes only. Relative is the box centre minus the thrust
         * origin, and the box overlaps when its centre offset along each axis is within the
         * footprint half-extent plus the box's own half-extent there; depth is checked elsewhere.
         */
        boolean overlaps(AABB box, Vec3 relative) {
            return Math.abs(relative.dot(right)) <= width + radius(box, right)
                    && Math.abs(relative.dot(up)) <= height + radius(box, up);
        }

        /**
         * Side and vertical are ±1. The 0.09 floor keeps a footprint that is wide in only one
         * direction from drawing as a flat line.
         */
        Vec3 corner(int side, int vertical) {
            return right.scale(side * Math.max(0.09, width))
                    .add(up.scale(vertical * Math.max(0.09, height)));
        }
    }

    /**
     * Each extra column and each Sweeping Edge level add 0.125 to the half-width, and each extra
     * row adds 0.125 to the half-height. For example, three columns, one row and Sweeping Edge II
     * give width 0.5 and height 0, which still counts as wide. A missing enchantment holder counts
     * as level 0.
     */
    private static Footprint footprint(Level level, ItemStack stack, Vec3 forward, Vec3 right) {
        RocketPencil.Shape shape = RocketPencil.Shape.of(RocketPencil.parts(stack));
        Optional<Holder.Reference<Enchantment>> sweeping = level.registryAccess()
                .registryOrThrow(Registries.ENCHANTMENT)
                .getHolder(Enchantments.SWEEPING_EDGE);
        int sweep = sweeping.map(stack::getEnchantmentLevel).orElse(0);
        return new Footprint(forward, right, forward.cross(right),
                (shape.columns() - 1) * 0.125 + sweep * 0.125,
                (shape.rows() - 1) * 0.125);
    }

    /**
     * Horizontal unit vector from a yaw in radians, used as the sideways axis.
     */
    private static Vec3 right(double yaw) {
        return new Vec3(Math.cos(yaw), 0.0, Math.sin(yaw));
    }

    /**
     * Records the swing against this tick and the intended target so onHit can match it. A
     * non-wide footprint drops any earlier entry, so a stale swing is never reused. Attack
     * strength is captured here for scaling the secondary damage.
     */
    static void beginSwing(Player player, Entity target, ItemStack stack) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        Footprint footprint = footprint(level, stack, player.getLookAngle(), right(Math.toRadians(player.getYRot())));
        if (footprint.wide()) {
            SWINGS.put(player, new Swing(player.tickCount, target.getId(), footprint,
                    player.getAttackStrengthScale(0.5F)));
        } else {
            SWINGS.remove(player);
        }
        showThrust(level, player, player.getEyePosition(), player.entityInteractionRange(), footprint);
    }

    @SubscribeEvent
    public static void onHit(LivingDamageEvent.Post event) {
        // Only direct player melee damage that actually landed is considered.
        if (!event.getSource().is(DamageTypes.PLAYER_ATTACK)
                || !(event.getSource().getDirectEntity() instanceof Player player)
                || !(player.level() instanceof ServerLevel level)
                || event.getNewDamage() <= 0.0F) {
            return;
        }
        LivingEntity primary = event.getEntity();
        Swing swing = SWINGS.get(player);
        // The swing must date from this same tick and target the entity just damaged; otherwise
        // the event belongs to some other attack.
        if (swing == null || swing.tick() != player.tickCount || swing.primaryId() != primary.getId()) {
            return;
        }
        // Removed before any secondary damage is dealt. Each hurt below raises another
        // player-attack damage event, and with the entry gone those nested events return early
        // instead of spreading again.
        SWINGS.remove(player);

        ItemStack stack = player.getMainHandItem();
        if (!RocketPencil.canWrite(stack)) {
            return;
        }

        DamageSource source = event.getSource();
        float baseAttack = (float) player.getAttributeValue(Attributes.ATTACK_DAMAGE);
        // Enchantment bonus against the primary alone, so it can be swapped for each secondary
        // target's own bonus.
        float primaryBonus = EnchantmentHelper.modifyDamage(level, stack, primary, source, baseAttack) - baseAttack;
        Vec3 origin = player.getEyePosition();
        double reach = player.entityInteractionRange();
        // Depth of the primary's centre along the thrust; secondary targets must lie at about this
        // depth.
        double center = primary.getBoundingBox().getCenter().subtract(origin).dot(swing.footprint().forward());

        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class,
                searchBox(origin, reach, swing.footprint()));
        for (LivingEntity target : targets) {
            if (target == primary || !eligible(target, player) || !player.hasLineOfSight(target)
                    || !withinReach(target, swing.footprint(), origin, reach)
                    || !sameDepth(target, primary, origin, center, swing.footprint())) {
                continue;
            }
            float bonus = EnchantmentHelper.modifyDamage(level, stack, target, source, baseAttack)
                    - baseAttack;
            // Original damage with the primary's bonus replaced by this target's, scaled by attack
            // strength. For example, original 7, primary bonus 2.5, target bonus 0 and strength 1
            // give 4.5; hit clamps a negative result to 0.
            float damage = event.getOriginalDamage() + (bonus - primaryBonus) * swing.strength();
            hit(level, target, source, stack, damage, swing.footprint().forward());
        }
    }

    /**
     * Returns false when the stack cannot write, the velocity has no direction, or the primary is
     * ineligible or refuses the damage; returns true once the primary was hit.
     */
    public static boolean projectileImpact(ServerLevel level, Projectile projectile, LivingEntity primary,
                                           ItemStack stack, Vec3 impact, Vec3 velocity) {
        if (!RocketPencil.canWrite(stack)) {
            return false;
        }
        Vec3 forward = velocity.normalize();
        // Vec3.normalize yields the zero vector for near-zero input, so this catches a projectile
        // with no usable direction.
        if (forward.lengthSqr() < 1.0E-5) {
            return false;
        }
        // Horizontal perpendicular of the flight direction. It vanishes for straight up or down
        // flight, where the projectile's yaw supplies the sideways axis instead.
        Vec3 right = new Vec3(forward.z, 0.0, -forward.x).normalize();
        if (right.lengthSqr() < 1.0E-5) {
            right = right(Math.toRadians(projectile.getYRot()));
        }
        Footprint footprint = footprint(level, stack, forward, right);
        Entity owner = projectile.getOwner();
        // Trident damage with the projectile as direct entity, so onHit's player-attack filter
        // never picks these hits up.
        DamageSource source = level.damageSources().trident(projectile, owner);
        if (!eligible(primary, owner)
                || !hit(level, primary, source, stack,
                EnchantmentHelper.modifyDamage(level, stack, primary, source, BASE_DAMAGE), forward)) {
            return false;
        }

        if (footprint.wide()) {
            Vec3 primaryCenter = primary.getBoundingBox().getCenter();
            double center = primaryCenter.subtract(impact).dot(forward);
            // Inflating by width plus height covers the rotated footprint in any orientation.
            AABB box = primary.getBoundingBox().inflate(footprint.width() + footprint.height());
            for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box)) {
                if (target == primary || !eligible(target, owner)
                        || !sameDepth(target, primary, impact, center, footprint)
                        || !footprint.overlaps(target.getBoundingBox(),
                        target.getBoundingBox().getCenter().subtract(impact))) {
                    continue;
                }
                // Skips neighbours behind a block collider as seen from the impact point.
                if (level.clip(new ClipContext(impact, target.getBoundingBox().getCenter(),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, projectile)).getType() != HitResult.Type.MISS) {
                    continue;
                }
                hit(level, target, source, stack,
                        EnchantmentHelper.modifyDamage(level, stack, target, source, BASE_DAMAGE), forward);
            }
        }
        // The effect starts 0.8 behind the impact and runs 0.85 forward, ending just past it.
        showThrust(level, projectile, impact.subtract(forward.scale(0.8)), 0.85, footprint);
        return true;
    }

    private static boolean hit(ServerLevel level, LivingEntity target, DamageSource source, ItemStack stack,
                               float damage, Vec3 forward) {
        // A rejected hurt, such as during invulnerability frames, also skips knockback and
        // post-attack effects.
        if (!target.hurt(source, Math.max(0.0F, damage))) {
            return false;
        }
        float knockback = EnchantmentHelper.modifyKnockback(level, stack, target, source, 0.0F);
        if (knockback > 0.0F) {
            // Knockback comes only from enchantments on the stack and is halved.
            // LivingEntity.knockback pushes away from the given direction, so negating forward
            // pushes the target along the thrust.
            target.knockback(knockback * 0.5, -forward.x, -forward.z);
        }
        EnchantmentHelper.doPostAttackEffectsWithItemSource(level, target, source, stack);
        return true;
    }

    /**
     * Nearest eligible visible target, measured from the eye to the closest point of its box.
     * Returns null when the stack cannot write or its footprint is not wide.
     */
    public static LivingEntity closest(Player player, double reach) {
        ItemStack stack = player.getMainHandItem();
        if (!RocketPencil.canWrite(stack)) {
            return null;
        }

        Vec3 origin = player.getEyePosition();
        Footprint footprint = footprint(player.level(), stack, player.getLookAngle(),
                right(Math.toRadians(player.getYRot())));
        if (!footprint.wide()) {
            return null;
        }

        return player.level().getEntitiesOfClass(LivingEntity.class,
                        searchBox(origin, reach, footprint),
                        target -> eligible(target, player)
                                && player.hasLineOfSight(target)
                                && withinReach(target, footprint, origin, reach))
                .stream()
                .min(Comparator.comparingDouble(target -> target.getBoundingBox().distanceToSqr(origin)))
                .orElse(null);
    }

    /**
     * Effect and sound only, for a swing that hit nothing; the held stack is not checked.
     */
    public static void showMiss(Player player, double reach) {
        Footprint footprint = footprint(player.level(), player.getMainHandItem(), player.getLookAngle(),
                right(Math.toRadians(player.getYRot())));
        showThrust(player.level(), player, player.getEyePosition(), reach, footprint);
    }

    private static void showThrust(Level level, Entity source, Vec3 origin, double reach, Footprint footprint) {
        Vec3 end = origin.add(footprint.forward().scale(reach));
        BlockHitResult block = level.clip(new ClipContext(origin, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source));
        // The line stops at the first block collider, or at full reach when nothing is hit.
        double distance = origin.distanceTo(block.getLocation());
        Vec3 far = block.getLocation();
        // The server broadcasts particles to clients; the client spawns them locally.
        Consumer<Vec3> point = level instanceof ServerLevel server
                ? position -> server.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                position.x, position.y, position.z, 1, 0.0, 0.0, 0.0, 0.0)
                : position -> level.addParticle(ParticleTypes.ELECTRIC_SPARK,
                position.x, position.y, position.z, 0.0, 0.0, 0.0);
        // About three sparks per block, clamped to between 3 and 20; a distance of 2.5 gives 8.
        int steps = Math.clamp((int) Math.ceil(distance * 3.0), 3, 20);
        for (int step = 1; step <= steps; step++) {
            Vec3 position = origin.add(footprint.forward().scale(distance * step / steps));
            // Leaves out points within about 0.55 blocks (0.3 squared) of the origin.
            if (position.distanceToSqr(origin) <= 0.3) {
                continue;
            }
            point.accept(position);
        }

        // Outline of the footprint rectangle drawn at the far point.
        if (footprint.wide()) {
            Vec3 uLeft = far.add(footprint.corner(-1, 1));
            Vec3 uRight = far.add(footprint.corner(1, 1));
            Vec3 dLeft = far.add(footprint.corner(-1, -1));
            Vec3 dRight = far.add(footprint.corner(1, -1));
            outline(point, uLeft, uRight);
            outline(point, uRight, dRight);
            outline(point, dRight, dLeft);
            outline(point, dLeft, uLeft);
        }

        // The client plays the sound only locally; the server, with a null player, sends it to
        // everyone nearby.
        if (level.isClientSide) {
            level.playLocalSound(source.getX(), source.getY(), source.getZ(),
                    SoundEvents.TRIDENT_THROW.value(), SoundSource.PLAYERS, 0.38F, 1.42F, false);
        } else {
            level.playSound(null, source.getX(), source.getY(), source.getZ(),
                    SoundEvents.TRIDENT_THROW, SoundSource.PLAYERS, 0.38F, 1.42F);
        }
    }

    private static void outline(Consumer<Vec3> point, Vec3 start, Vec3 end) {
        // About five points per block, clamped to between 2 and 10; an edge of 1.0 gives 5. The
        // end point is excluded because the next edge starts there.
        int steps = Math.clamp((int) Math.ceil(start.distanceTo(end) * 5.0), 2, 10);
        for (int step = 0; step < steps; step++) {
            point.accept(start.lerp(end, step / (double) steps));
        }
    }

    /**
     * Excludes the owner itself, dead, unpickable, spectating or invulnerable entities, and
     * creative players. With an owner it also excludes allies, pets it owns, and players a player
     * owner may not harm. A null owner skips the alliance and ownership checks.
     */
    private static boolean eligible(LivingEntity target, Entity owner) {
        return target != owner
                && target.isAlive()
                && target.isPickable()
                && !target.isSpectator()
                && !target.isInvulnerable()
                && (owner == null || !owner.isAlliedTo(target) && !target.isAlliedTo(owner)
                && (!(target instanceof OwnableEntity pet) || !owner.getUUID().equals(pet.getOwnerUUID())))
                && (!(target instanceof Player shielded)
                || !shielded.isCreative()
                && (!(owner instanceof Player player) || player.canHarmPlayer(shielded)));
    }

    /**
     * Inflating by both half-extents plus a margin returns every entity the footprint could touch,
     * ready for the exact checks.
     */
    private static AABB searchBox(Vec3 origin, double reach, Footprint footprint) {
        return new AABB(origin, origin.add(footprint.forward().scale(reach)))
                .inflate(footprint.width() + footprint.height() + 0.01);
    }

    private static boolean withinReach(LivingEntity target, Footprint footprint, Vec3 origin, double reach) {
        AABB box = target.getBoundingBox();
        Vec3 relative = box.getCenter().subtract(origin);
        double depth = relative.dot(footprint.forward());
        double extent = radius(box, footprint.forward());
        // The box must extend past the origin, start before reach along forward, lie within reach
        // by distance, and overlap the footprint sideways.
        return depth + extent >= 0.0
                && depth - extent <= reach
                && box.distanceToSqr(origin) <= reach * reach
                && footprint.overlaps(box, relative);
    }

    private static boolean sameDepth(LivingEntity target, LivingEntity primary, Vec3 origin,
                                     double center, Footprint footprint) {
        AABB box = target.getBoundingBox();
        double depth = box.getCenter().subtract(origin).dot(footprint.forward());
        double allowed = radius(primary.getBoundingBox(), footprint.forward()) + radius(box, footprint.forward());
        // The depths may differ by at most the two half-depths combined. Two 0.6-wide boxes on an
        // axis-aligned thrust allow 0.6, so an entity one block behind the primary is skipped.
        return Math.abs(depth - center) <= allowed;
    }

    /**
     * Half the length of the box projected onto a unit axis. A 0.6-wide box gives 0.3 on the x
     * axis and about 0.42 on a horizontal diagonal.
     */
    private static double radius(AABB box, Vec3 axis) {
        return (Math.abs(axis.x) * box.getXsize()
                + Math.abs(axis.y) * box.getYsize()
                + Math.abs(axis.z) * box.getZsize()) * 0.5;
    }

    /**
     * Rises linearly from 0 to 1 as the input goes from 0 to 0.24, then falls back to 0 at 1; both
     * 0.12 and 0.62 give 0.5.
     */
    public static float extension(float partialTicks) {
        float attackTime = 0.24F;
        return partialTicks < attackTime
                ? partialTicks / attackTime
                : (1.0F - partialTicks) / (1.0F - attackTime);
    }

    private PencilCombat() {
    }
}

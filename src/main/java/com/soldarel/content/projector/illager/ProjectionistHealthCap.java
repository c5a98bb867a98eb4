/*
 * Server-side event handlers keep the cap in force: enforce runs when a projection joins a level,
 * and check runs before and after every entity tick. The post-tick handler runs at lowest
 * priority, so modifiers added by other listeners that tick are already counted. check also marks
 * owner-bound projections whose owner resolves to a loaded Projectionist, and runs the
 * controller's equipment enforcement on each Projectionist.
 */
package com.soldarel.content.projector.illager;

import com.soldarel.Soldarel;
import com.soldarel.content.projector.ProjectionEvents;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Caps the max health of marked, owner-bound projections with a tagged transient modifier,
 * computed from all other max-health modifiers.
 */
@EventBusSubscriber(modid = "soldarel")
public final class ProjectionistHealthCap {
    /** Set only for owner-bound projections. */
    public static final String MARKER = "NpcHealthCap";
    /** Twenty hearts. */
    public static final float MAX_HEALTH = 40.0F;
    /**
     * This id lets the recompute skip the cap's own modifier and lets replacements remove exactly
     * that modifier.
     */
    private static final ResourceLocation MODIFIER = Soldarel.id("projectionist_health_cap");

    public static void mark(Mob projection) {
        CompoundTag data = projection.getPersistentData().getCompound("soldarel:projection");
        // Without an Owner UUID nothing is marked, so unowned projections never carry the cap.
        if (!data.hasUUID("Owner")) return;
        data.putBoolean(MARKER, true);
        enforce(projection);
    }

    public static void enforce(Mob projection) {
        CompoundTag data = projection.getPersistentData().getCompound("soldarel:projection");
        // The marker is stored as a boolean but read as a float: true reads as 1.0, while a
        // missing key reads as 0 and returns early.
        if (!data.hasUUID("Owner") || data.getFloat(MARKER) <= 0.0F) return;
        AttributeInstance attribute = projection.getAttribute(Attributes.MAX_HEALTH);
        if (attribute == null) return;
        var existing = attribute.getModifier(MODIFIER);
        double value = attribute.getValue();
        // The work runs only when a cap already exists or the current value is non-finite or above
        // 40; mobs already under the cap with no modifier skip it.
        if (existing != null || !Double.isFinite(value) || value > MAX_HEALTH) {
            // Recompute the value from the base and every modifier except this cap's own.
            double addends = attribute.getBaseValue();
            double multiplyBase = 1.0;
            double totalFactor = 1.0;
            for (var modifier : attribute.getModifiers()) {
                if (modifier.id().equals(MODIFIER)) continue;
                switch (modifier.operation()) {
                    case ADD_VALUE -> addends += modifier.amount();
                    case ADD_MULTIPLIED_BASE -> multiplyBase += modifier.amount();
                    case ADD_MULTIPLIED_TOTAL -> totalFactor *= 1.0 + modifier.amount();
                }
            }
            // This matches the attribute formula (base + additions) * (1 + base multipliers) *
            // product of (1 + total multipliers). For example, base 20 plus 10 with +0.5
            // multiplied base gives 30 * 1.5 = 45, which is over the cap.
            double uncapped = addends * multiplyBase * totalFactor;
            if (!Double.isFinite(uncapped) || uncapped > MAX_HEALTH) {
                // Scale the total to just under the cap; a non-finite total gets the full -1 multiplier.
                double amount = Double.isFinite(uncapped) && uncapped > MAX_HEALTH
                        ? Math.max(-1.0, Math.nextDown(MAX_HEALTH / uncapped - 1.0)) : -1.0;
                // The modifier is replaced only when its amount changes, so a steady total does
                // not churn modifiers on every tick.
                if (existing == null || existing.amount() != amount) {
                    attribute.removeModifier(MODIFIER);
                    attribute.addTransientModifier(new AttributeModifier(
                            MODIFIER, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                }
            } else if (existing != null) attribute.removeModifier(MODIFIER);
        }
        // Current health is clamped down to the new maximum, and a non-finite health is reset to
        // it.
        if (!Float.isFinite(projection.getHealth()) || projection.getHealth() > projection.getMaxHealth())
            projection.setHealth(projection.getMaxHealth());
    }

    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof Mob mob)
                || !ProjectionEvents.isProjection(mob)) return;
        enforce(mob);
    }

    @SubscribeEvent public static void tick(EntityTickEvent.Pre event) { check(event.getEntity()); }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void afterTick(EntityTickEvent.Post event) { check(event.getEntity()); }

    private static void check(Entity entity) {
        if (entity.level().isClientSide()) return;
        if (entity instanceof Projectionist controller) controller.enforceEquipmentAuthority();
        if (!(entity instanceof Mob mob) || !ProjectionEvents.isProjection(mob)) return;
        CompoundTag data = mob.getPersistentData().getCompound("soldarel:projection");
        // Marking happens only while the marker key is absent, so a projection is marked at most
        // once; after that enforce alone runs.
        if (!data.contains(MARKER) && data.hasUUID("Owner")
                && mob.level() instanceof ServerLevel level
                && level.getEntity(data.getUUID("Owner")) instanceof Projectionist)
            mark(mob);
        enforce(mob);
    }

    private ProjectionistHealthCap() {}
}

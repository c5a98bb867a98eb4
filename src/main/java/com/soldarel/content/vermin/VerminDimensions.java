/*
 * Shrinks morphed living entities to a small body whose size scales with their own native size. On
 * both the pre-tick and the post-tick event, refresh compares the entity's morph state and current
 * box with the wanted size, and refreshes dimensions only when they differ. It keeps the feet in
 * place if the new box fits there. While the native size is being read, a thread-local flag is
 * set, and other code can query it through nativeQuery.
 */
package com.soldarel.content.vermin;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "soldarel")
public final class VerminDimensions {
    /**
     * Stores, per entity, whether the morph size was applied on the last refresh.
     */
    public interface Access { boolean soldarel$verminDimensionsActive(); void soldarel$verminDimensionsActive(boolean active); }
    // Set while the entity's own (unmorphed) dimensions are being queried.
    private static final ThreadLocal<Boolean> NATIVE = new ThreadLocal<>();
    /**
     * A native 0.6 by 1.8 body has scale 1, so a morph of that size is 0.6 wide, 0.55 tall and has
     * its eyes at 0.27.
     */
    public static final float WIDTH = 0.6F;
    public static final float HEIGHT = 0.55F;
    public static final float EYE_HEIGHT = 0.27F;

    public static boolean nativeQuery() { return NATIVE.get() == Boolean.TRUE; }

    /**
     * Sets the flag only for the duration of the call and then restores any earlier value, so
     * nested queries keep the outer state.
     */
    public static EntityDimensions nativeDimensions(LivingEntity entity) {
        Boolean previous = NATIVE.get();
        NATIVE.set(Boolean.TRUE);
        try { return entity.getDimensions(Pose.STANDING); }
        finally { if (previous == null) NATIVE.remove(); else NATIVE.set(previous); }
    }

    // Scale by the square root of the native side area relative to a 0.6 x 1.8 body.
    public static float scale(LivingEntity entity) { EntityDimensions original = nativeDimensions(entity); double area = (double) original.width() * original.height(); return Double.isFinite(area) ? Mth.clamp((float) Math.sqrt(Math.max(0.0D, area) / 1.08D), 0.4F, 3.25F) : 1.0F; }

    /**
     * Example: a native 1.2 by 2.7 body has area 3.24, so the scale is sqrt(3) ≈ 1.73 and the
     * morph is about 1.04 wide and 0.95 tall.
     */
    public static EntityDimensions dimensions(LivingEntity entity) {
        float scale = scale(entity);
        return EntityDimensions.scalable(WIDTH * scale, HEIGHT * scale).withEyeHeight(EYE_HEIGHT * scale);
    }

    public static void refresh(LivingEntity entity) {
        if (!(entity instanceof Access access)) return;
        boolean active = VerminMorph.active(entity);
        boolean previous = access.soldarel$verminDimensionsActive();
        // Entities that are not morphed now and were not morphed before need no work.
        if (!active && !previous) return;
        access.soldarel$verminDimensionsActive(active);
        // When leaving the morph, the wanted size is the entity's normal size for its current
        // pose.
        EntityDimensions wanted = active ? dimensions(entity) : entity.getDimensions(entity.getPose());
        // Refreshes only when the morph state changes or the width, height or eye height differ by
        // more than 1e-5.
        if (!(active != previous || Math.abs(entity.getBbWidth() - wanted.width()) > 1.0E-5F || Math.abs(entity.getBbHeight() - wanted.height()) > 1.0E-5F || Math.abs(entity.getEyeHeight() - wanted.eyeHeight()) > 1.0E-5F)) return;
        Vec3 feet = entity.position();
        entity.refreshDimensions();
        // refreshDimensions may shift the entity, so the feet are put back when a box of the
        // wanted size fits there.
        if (!entity.position().equals(feet) && entity.level().noCollision(entity, wanted.makeBoundingBox(feet).deflate(1.0E-7D))) entity.setPos(feet);
    }

    /**
     * Refreshing on both sides of the tick keeps the box right for the movement done within the
     * tick.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void beforeTick(EntityTickEvent.Pre event) { if (event.getEntity() instanceof LivingEntity entity) refresh(entity); }
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void afterTick(EntityTickEvent.Post event) { if (event.getEntity() instanceof LivingEntity entity) refresh(entity); }
    private VerminDimensions() {}
}

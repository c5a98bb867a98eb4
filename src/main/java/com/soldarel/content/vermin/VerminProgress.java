/*
 * Grants two advancements: the morph one when the vermin effect is added to a player or by a
 * player, and the necklace one when frozen is called for a player. award looks the advancement up
 * on the server and grants its done criterion only if it is not already complete, so repeated
 * triggers do nothing further.
 */
package com.soldarel.content.vermin;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

@EventBusSubscriber(modid = "soldarel")
public final class VerminProgress {
    private static final ResourceLocation MORPH = ResourceLocation.fromNamespaceAndPath(
            "soldarel", "adventure/vermin_morph");
    private static final ResourceLocation NECKLACE = ResourceLocation.fromNamespaceAndPath(
            "soldarel", "adventure/not_a_curse");

    private VerminProgress() { }

    private static void award(ServerPlayer player, ResourceLocation id) {
        // A missing advancement id gives null, and then nothing is awarded.
        AdvancementHolder advancement = player.server.getAdvancements().get(id);
        if (advancement != null && !player.getAdvancements().getOrStartProgress(advancement).isDone())
            player.getAdvancements().award(advancement, "done");
    }

    @SubscribeEvent
    public static void added(MobEffectEvent.Added event) {
        // Only a positive or infinite duration counts, so an application lasting zero ticks grants
        // nothing.
        if (event.getEntity().level().isClientSide
                || !event.getEffectInstance().getEffect().equals(VerminContent.EFFECT)
                || !(event.getEffectInstance().isInfiniteDuration()
                        || event.getEffectInstance().getDuration() > 0)) return;

        Entity source = event.getEffectSource();
        // A projectile is replaced by its owner, then a cloud by its owner, so both a thrown
        // potion and a lingering cloud credit the player who made them.
        if (source instanceof Projectile projectile) source = projectile.getOwner();
        if (source instanceof AreaEffectCloud cloud) source = cloud.getOwner();
        if (source instanceof ServerPlayer player) award(player, MORPH);

        // The affected player earns it too; a player who applies the effect to themselves passes
        // through award twice but is granted it once.
        if (event.getEntity() instanceof ServerPlayer player) award(player, MORPH);
    }

    public static void frozen(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) award(player, NECKLACE);
    }
}

/*
 * Arrow entity for a fired rocket pencil. When a crossbow looks for ammo, a pencil or colored
 * stack in the offhand is chosen over other ammo. Hitting a living target runs PencilCombat's
 * impact; when that succeeds, the pencil's tip is consumed, and the bolt then bounces back. A copy
 * of the pickup stack is synced to clients through DISPLAY each time it changes. CLEAR_CONTACT_AT
 * and lastContact keep the bounce from striking again. Those two and the recovery owner are saved
 * to and restored from entity NBT.
 */
package com.soldarel.content.pencil;

import com.soldarel.Soldarel;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingGetProjectileEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

// A fired rocket pencil; the pencil item itself is kept as the pickup stack.
@EventBusSubscriber(modid = "soldarel")
public final class PencilBolt extends AbstractArrow {
    public static final DeferredHolder<EntityType<?>, EntityType<PencilBolt>> TYPE = Soldarel.ENTITY_TYPES
            .register("pencil_bolt", () -> EntityType.Builder.<PencilBolt>of(PencilBolt::new, MobCategory.MISC)
                    .sized(0.35F, 0.35F)
                    .clientTrackingRange(6)
                    .updateInterval(1)
                    .build("soldarel:pencil_bolt"));
    /**
     * Synced copy of the pickup stack, returned by displayStack.
     */
    private static final EntityDataAccessor<ItemStack> DISPLAY = SynchedEntityData.defineId(PencilBolt.class, EntityDataSerializers.ITEM_STACK);
    /**
     * Game time before which findHitEntity finds nothing; it is set 3 ticks ahead on each entity
     * hit.
     */
    private static final EntityDataAccessor<Long> CLEAR_CONTACT_AT = SynchedEntityData.defineId(PencilBolt.class, EntityDataSerializers.LONG);

    /**
     * UUID of the firing player; when set, only that player can pick the bolt up.
     */
    @Nullable
    private UUID recoveryOwner;
    /**
     * UUID of the last entity hit, which canHitEntity then excludes.
     */
    @Nullable
    private UUID lastContact;

    public static void register() {
    }

    public PencilBolt(EntityType<? extends PencilBolt> type, Level level) {
        super(type, level);
    }

    public PencilBolt(Level level, LivingEntity shooter, ItemStack ammo) {
        // A single pencil taken from the ammo stack becomes the pickup stack.
        super(TYPE.get(), shooter, level, ammo.copyWithCount(1), null);
        if (shooter instanceof Player player) {
            recoveryOwner = player.getUUID();
        }
        ItemStack pencil = getPickupItemStackOrigin();
        // INTANGIBLE_PROJECTILE is removed before the first publish, so neither the displayed nor
        // the pickup pencil carries it.
        pencil.remove(DataComponents.INTANGIBLE_PROJECTILE);
        publishStack();
        setSoundEvent(SoundEvents.TRIDENT_HIT_GROUND);
    }

    public static boolean isAmmo(ItemStack stack) {
        // Accepts non-empty stacks that are pencils or have a color index of 0 or more.
        return !stack.isEmpty() && (RocketPencil.isPencil(stack) || RocketPencil.colorOf(stack) >= 0);
    }

    @SubscribeEvent
    public static void chooseOffhandAmmo(LivingGetProjectileEvent event) {
        // Only crossbows are affected, and the offhand stack replaces the chosen projectile only
        // when it is valid ammo.
        if (!(event.getProjectileWeaponItemStack().getItem() instanceof CrossbowItem)) {
            return;
        }
        ItemStack offhand = event.getEntity().getOffhandItem();
        if (isAmmo(offhand)) {
            event.setProjectileItemStack(offhand);
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DISPLAY, ItemStack.EMPTY);
        builder.define(CLEAR_CONTACT_AT, 0L);
    }

    public ItemStack displayStack() {
        return getEntityData().get(DISPLAY);
    }

    public ItemStack getWeaponItem() {
        return getPickupItemStackOrigin();
    }

    private void publishStack() {
        // A copy, so later changes to the pickup stack, such as consumeTip, show only after the
        // next publish.
        getEntityData().set(DISPLAY, getPickupItemStackOrigin().copy());
    }

    @Override
    protected void setPickupItemStack(ItemStack stack) {
        // Keeps DISPLAY in step whenever the base class replaces the pickup stack.
        super.setPickupItemStack(stack);
        publishStack();
    }

    @Override
    protected ItemStack getDefaultPickupItem() {
        return RocketPencil.ITEM.toStack();
    }

    @Override
    @Nullable
    protected EntityHitResult findHitEntity(Vec3 start, Vec3 end) {
        // For a short window after a hit, no entity is found at all, letting the bolt fly clear
        // while bouncing.
        return level().getGameTime() < getEntityData().get(CLEAR_CONTACT_AT) ? null : super.findHitEntity(start, end);
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        // Never hits its owner or the entity it last struck.
        return !ownedBy(entity) && !entity.getUUID().equals(lastContact) && super.canHitEntity(entity);
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        // Only the server applies the impact, tip use and bounce.
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        lastContact = hit.getEntity().getUUID();
        getEntityData().set(CLEAR_CONTACT_AT, level.getGameTime() + 3L);
        Vec3 incoming = getDeltaMovement();
        ItemStack pencil = getPickupItemStackOrigin();
        // The tip is used only when the target is living, the pencil can write, the impact returns
        // true and pickup is not creative-only.
        if (hit.getEntity() instanceof LivingEntity primary
                && RocketPencil.canWrite(pencil)
                && PencilCombat.projectileImpact(level, this, primary, pencil, hit.getLocation(), incoming.normalize())
                && pickup != AbstractArrow.Pickup.CREATIVE_ONLY) {
            RocketPencil.consumeTip(pencil, level);
            publishStack();
        }
        // Bounce back off the target with a small upward lift.
        setPos(hit.getLocation());
        // Horizontal speed is reversed at 24%. Vertical speed is 22% of the reversed value but at
        // least 0.14 upward. For example, incoming (1, -0.5, 0) gives (-0.24, max(0.14, 0.11) =
        // 0.14, 0).
        setDeltaMovement(-incoming.x * 0.24, Math.max(0.14, -incoming.y * 0.22), -incoming.z * 0.24);
        // Marks the new velocity to be sent to clients.
        hurtMarked = true;
        playSound(SoundEvents.TRIDENT_HIT, 0.8F, 1.35F);
    }

    @Override
    protected boolean tryPickup(Player player) {
        // Removed bolts cannot be picked up, and an owned bolt can be picked up only by its owner.
        return !isRemoved() && (recoveryOwner == null || recoveryOwner.equals(player.getUUID())) && super.tryPickup(player);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag data) {
        super.addAdditionalSaveData(data);
        data.putLong("PencilClearContactAt", getEntityData().get(CLEAR_CONTACT_AT));
        if (lastContact != null) {
            data.putUUID("PencilLastContact", lastContact);
        }
        if (recoveryOwner != null) {
            data.putUUID("PencilRecoveryOwner", recoveryOwner);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag data) {
        super.readAdditionalSaveData(data);
        // Missing keys read as 0 and null; a 0 time means no blocking window, since game time
        // starts at 0.
        getEntityData().set(CLEAR_CONTACT_AT, data.getLong("PencilClearContactAt"));
        lastContact = data.hasUUID("PencilLastContact") ? data.getUUID("PencilLastContact") : null;
        recoveryOwner = data.hasUUID("PencilRecoveryOwner") ? data.getUUID("PencilRecoveryOwner") : null;
    }
}

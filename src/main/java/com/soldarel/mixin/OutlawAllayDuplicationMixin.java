/*
 * Gives each allay a conversion spin and ties it into vanilla interaction, duplication, damage,
 * ticking, loading and movement, with OutlawAllayConversion deciding the outcomes. Two synced
 * entity data entries carry the spin's start tick and yaw to clients. A per-allay State object
 * holds server-side data such as the player currently duplicating. mobInteract records a
 * qualifying player only while the vanilla interaction runs, so a successful duplicateAllay can
 * pass that player on. While isConverting reports true, AI, travel, loot pickup and dancing are
 * suppressed.
 */
package com.soldarel.mixin;

import com.soldarel.content.outlawallay.OutlawAllayConfig;
import com.soldarel.content.outlawallay.OutlawAllayConversion;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Allay.class)
public abstract class OutlawAllayDuplicationMixin implements OutlawAllayConversion.Access {
    /**
     * Synced tick at which the conversion spin began; its default is defined in
     * soldarel$defineSpin.
     */
    @Unique
    private static final EntityDataAccessor<Long> soldarel$OUTLAW_SPIN_START =
            SynchedEntityData.defineId(Allay.class, EntityDataSerializers.LONG);

    /**
     * Synced yaw used during the spin, defaulting to 0.
     */
    @Unique
    private static final EntityDataAccessor<Float> soldarel$OUTLAW_SPIN_YAW =
            SynchedEntityData.defineId(Allay.class, EntityDataSerializers.FLOAT);

    /**
     * One State per allay instance, reached by OutlawAllayConversion through the Access interface.
     */
    @Unique
    private final OutlawAllayConversion.State soldarel$outlawState = new OutlawAllayConversion.State();

    @Shadow
    private long duplicationCooldown;

    @Shadow
    @Final
    private static EntityDataAccessor<Boolean> DATA_CAN_DUPLICATE;

    @Override
    public OutlawAllayConversion.State soldarel$outlawState() {
        return soldarel$outlawState;
    }

    @Override
    public long soldarel$outlawSpinStart() {
        return ((Allay) (Object) this).getEntityData().get(soldarel$OUTLAW_SPIN_START);
    }

    @Override
    public float soldarel$outlawSpinYaw() {
        return ((Allay) (Object) this).getEntityData().get(soldarel$OUTLAW_SPIN_YAW);
    }

    @Override
    public void soldarel$outlawSetSpin(long start, float yaw) {
        SynchedEntityData data = ((Allay) (Object) this).getEntityData();
        data.set(soldarel$OUTLAW_SPIN_YAW, yaw);
        data.set(soldarel$OUTLAW_SPIN_START, start);
    }

    @Override
    public long soldarel$outlawDuplicationCooldown() {
        return duplicationCooldown;
    }

    @Override
    public void soldarel$outlawSetDuplicationCooldown(long ticks) {
        // Negative input clamps to zero, and the vanilla can-duplicate flag is true exactly when
        // the cooldown is zero: ticks -5 gives cooldown 0 and true, ticks 100 gives false.
        duplicationCooldown = Math.max(0L, ticks);
        ((Allay) (Object) this).getEntityData().set(DATA_CAN_DUPLICATE, duplicationCooldown == 0L);
    }

    @Inject(method = "defineSynchedData", at = @At("TAIL"))
    private void soldarel$defineSpin(SynchedEntityData.Builder builder, CallbackInfo ci) {
        // A spin start of -1 means no conversion spin is running.
        builder.define(soldarel$OUTLAW_SPIN_START, -1L);
        builder.define(soldarel$OUTLAW_SPIN_YAW, 0.0F);
    }

    @WrapMethod(method = "mobInteract")
    private InteractionResult soldarel$duplicationPlayer(
            Player player, InteractionHand hand, Operation<InteractionResult> original) {
        Allay allay = (Allay) (Object) this;
        // A converting allay rejects every interaction, and the vanilla handler never runs.
        if (OutlawAllayConversion.isConverting(allay)) return InteractionResult.FAIL;
        // The earlier value is restored in the finally block, so a nested call or an exception
        // cannot leave this interaction's player recorded.
        UUID previous = soldarel$outlawState.interactionPlayer;
        // The player's UUID is kept only when conversion is enabled, the allay counts as vanilla,
        // this is the server, and the used hand holds an amethyst shard; otherwise null is passed
        // on to duplicated.
        soldarel$outlawState.interactionPlayer = OutlawAllayConfig.conversionEnabled()
                && OutlawAllayConversion.isVanilla(allay)
                && allay.level() instanceof ServerLevel
                && player.getItemInHand(hand).is(Items.AMETHYST_SHARD) ? player.getUUID() : null;
        try {
            return original.call(player, hand);
        } finally {
            soldarel$outlawState.interactionPlayer = previous;
        }
    }

    @WrapOperation(method = "duplicateAllay", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/Level;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z"))
    private boolean soldarel$successfulDuplication(
            Level level, Entity newborn, Operation<Boolean> original) {
        // duplicated is reported only when the level actually accepted the newborn.
        boolean added = original.call(level, newborn);
        if (added) {
            OutlawAllayConversion.duplicated(
                    (Allay) (Object) this, newborn, soldarel$outlawState.interactionPlayer);
        }
        return added;
    }

    @ModifyExpressionValue(method = "hurt", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/ai/Brain;getMemory("
                    + "Lnet/minecraft/world/entity/ai/memory/MemoryModuleType;)"
                    + "Ljava/util/Optional;"))
    private Optional<UUID> soldarel$allowBreedersMelee(
            Optional<UUID> likedPlayer, DamageSource source, float amount) {
        // When eligibleMelee holds, hurt reads the liked-player memory as empty, so its vanilla
        // check on that memory acts as if no player is liked.
        return OutlawAllayConversion.eligibleMelee((Allay) (Object) this, source)
                ? Optional.empty() : likedPlayer;
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void soldarel$tickConversion(CallbackInfo ci) {
        // Runs after the vanilla tick on every tick, on both sides.
        OutlawAllayConversion.tick((Allay) (Object) this);
    }

    @Inject(method = "readAdditionalSaveData", at = @At("RETURN"))
    private void soldarel$cancelReloadedConversion(CompoundTag tag, CallbackInfo ci) {
        // Any conversion still recorded is cancelled once saved data is read, so a spin never
        // carries over a reload.
        OutlawAllayConversion.cancel((Allay) (Object) this);
    }

    @Inject(method = "customServerAiStep", at = @At("HEAD"), cancellable = true)
    private void soldarel$pauseBrainDuringSpin(CallbackInfo ci) {
        // Skips the whole server AI step for the length of the spin.
        if (OutlawAllayConversion.isConverting((Allay) (Object) this)) ci.cancel();
    }

    @Inject(method = "travel", at = @At("HEAD"), cancellable = true)
    private void soldarel$holdDuringSpin(Vec3 input, CallbackInfo ci) {
        Allay allay = (Allay) (Object) this;
        if (OutlawAllayConversion.isConverting(allay)) {
            // Zeroing velocity as well as skipping travel stops any leftover momentum from moving
            // the allay mid-spin.
            allay.setDeltaMovement(Vec3.ZERO);
            ci.cancel();
        }
    }

    @Inject(method = "canPickUpLoot", at = @At("HEAD"), cancellable = true)
    private void soldarel$noPickupDuringSpin(CallbackInfoReturnable<Boolean> cir) {
        if (OutlawAllayConversion.isConverting((Allay) (Object) this)) cir.setReturnValue(false);
    }

    @Inject(method = "isDancing", at = @At("HEAD"), cancellable = true)
    private void soldarel$noVanillaDanceDuringSpin(CallbackInfoReturnable<Boolean> cir) {
        if (OutlawAllayConversion.isConverting((Allay) (Object) this)) cir.setReturnValue(false);
    }
}

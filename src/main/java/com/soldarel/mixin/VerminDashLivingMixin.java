/*
 * Lets VerminDash turn a living entity's spin attack on and off through SpinAccess. It also stops
 * vanilla's spin-attack contact check while a dash is active.
 */
package com.soldarel.mixin;

import com.soldarel.content.vermin.VerminDash;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class VerminDashLivingMixin implements VerminDash.SpinAccess {
    @Shadow protected int autoSpinAttackTicks;
    @Shadow protected abstract void setLivingEntityFlag(int flag, boolean active);

    @Override
    public void soldarel$verminSpin(boolean active) {
        // Sets the spin-attack timer to 40 ticks or clears it to 0, and sets living-entity flag 4
        // to match, so both always change together.
        autoSpinAttackTicks = active ? 40 : 0;
        setLivingEntityFlag(4, active);
    }

    /**
     * While dashing, vanilla's spin-attack collision handling is skipped, so contact during a dash
     * is left to VerminDash.
     */
    @Inject(method = "checkAutoSpinAttack", at = @At("HEAD"), cancellable = true)
    private void soldarel$ownContact(AABB before, AABB after, CallbackInfo info) {
        if (VerminDash.active((LivingEntity) (Object) this)) info.cancel();
    }
}

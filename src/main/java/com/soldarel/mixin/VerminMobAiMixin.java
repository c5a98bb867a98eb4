/*
 * Gives VerminCombat per-mob AI state and a way to swap a mob's navigation and its move, look and
 * jump controls. synchronizeAi runs at the start of both tick and serverAiStep. After that,
 * serverAiStep either continues into vanilla or is replaced by VerminCombat's melee tick.
 */
package com.soldarel.mixin;

import com.soldarel.content.vermin.VerminCombat;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Vex;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Mob.class)
public abstract class VerminMobAiMixin implements VerminCombat.AiAccess {
    @Shadow protected PathNavigation navigation;
    @Shadow protected MoveControl moveControl;
    @Shadow protected LookControl lookControl;
    @Shadow protected JumpControl jumpControl;
    /**
     * Null until VerminCombat stores a state. It is held only in memory and is changed only
     * through vermin$setAiState.
     */
    @Unique @Nullable private VerminCombat.AiState soldarel$verminAi;

    @Override
    @Unique
    public VerminCombat.AiState vermin$getAiState() {
        return soldarel$verminAi;
    }

    @Override
    @Unique
    public void vermin$setAiState(@Nullable VerminCombat.AiState state) {
        soldarel$verminAi = state;
    }

    /**
     * Overwrites the four shadowed fields directly, so the mob uses the new objects from its next
     * AI step. Nothing here keeps the old ones.
     */
    @Override
    @Unique
    public void vermin$setControls(PathNavigation newNavigation, MoveControl newMoveControl,
                                   LookControl newLookControl, JumpControl newJumpControl) {
        navigation = newNavigation;
        moveControl = newMoveControl;
        lookControl = newLookControl;
        jumpControl = newJumpControl;
    }

    /**
     * Runs after vanilla writes the mob's save data, so VerminCombat adds its gravity entry to the
     * same tag.
     */
    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void soldarel$verminSaveNativeGravity(CompoundTag output, CallbackInfo info) {
        VerminCombat.saveNativeGravity((Mob) (Object) this, output);
    }

    @Inject(method = "tick", at = @At("HEAD"))
    private void soldarel$verminTransition(CallbackInfo info) {
        VerminCombat.synchronizeAi((Mob) (Object) this);
    }

    @Inject(method = "serverAiStep", at = @At("HEAD"), cancellable = true)
    private void soldarel$verminMeleeAi(CallbackInfo info) {
        Mob mob = (Mob) (Object) this;
        // Called here as well as in tick, so the state is current before the checks below.
        VerminCombat.synchronizeAi(mob);
        // A Vex that VerminCombat blocks from attacking skips the whole AI step, without running
        // the melee tick.
        if ((Object) mob instanceof Vex && VerminCombat.blockedAttackEntity(mob)) {
            info.cancel();
            return;
        }
        // Unrestricted mobs run vanilla AI. Restricted mobs run VerminCombat.tickMelee instead of
        // it.
        if (!VerminCombat.restricted(mob)) return;
        VerminCombat.tickMelee(mob);
        info.cancel();
    }
}

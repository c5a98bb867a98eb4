package com.soldarel.mixin;

import com.soldarel.content.lasso.LassoManager;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Leashable;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gives players leash data of their own, saved with the player, so they can be leashed while bound
 * by the lasso.
 */
@Mixin(Player.class)
public abstract class LassoPlayerLeashMixin implements Leashable {

    /**
     * Lead data stored per player. Null means the player is not leashed.
     */
    @Unique
    private Leashable.LeashData soldarel$boundLead;

    @Override
    @Nullable
    public Leashable.LeashData getLeashData() {
        return soldarel$boundLead;
    }

    @Override
    public void setLeashData(@Nullable Leashable.LeashData data) {
        soldarel$boundLead = data;
    }

    /** Only players bound by the lasso can be leashed. */
    @Override
    public boolean canBeLeashed() {
        // The cast goes through Object because the mixin class is not a Player subtype at compile
        // time.
        return LassoManager.isBound((Player) (Object) this);
    }

    /**
     * Runs at TAIL, so the lead is written after the vanilla player data.
     */
    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void soldarel$saveLead(CompoundTag compound, CallbackInfo ci) {
        this.writeLeashData(compound, soldarel$boundLead);
    }

    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void soldarel$readLead(CompoundTag compound, CallbackInfo ci) {
        // Always assigned, so a reload replaces any lead the player held before.
        soldarel$boundLead = this.readLeashData(compound);
    }
}

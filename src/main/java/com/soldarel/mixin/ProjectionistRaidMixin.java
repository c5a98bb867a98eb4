/*
 * Calls the Projectionist raid logic once per spawned raid group, after vanilla has placed the
 * group. It passes the raid's level, the raid itself and the group's center position.
 */
package com.soldarel.mixin;

import com.soldarel.content.projector.illager.ProjectionistRaids;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.raid.Raid;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Fires after a raid wave spawns, handing the wave's spawn point to the
 * Projectionist raid logic.
 */
@Mixin(Raid.class)
public abstract class ProjectionistRaidMixin {

    /**
     * Shadow of the raid's own level, so the hook receives the ServerLevel the wave spawned into.
     */
    @Shadow @Final private ServerLevel level;

    /**
     * Injected at TAIL, so the hook runs after the group's spawning code but not on an earlier
     * return from spawnGroup.
     */
    @Inject(method = "spawnGroup", at = @At("TAIL"))
    private void soldarel$projectionist(BlockPos center, CallbackInfo ci) {
        ProjectionistRaids.afterWave(
                level, (Raid) (Object) this, center);
    }
}

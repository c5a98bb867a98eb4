// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.entity.boss.enderdragon.phases;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

/** Holds which phase the dragon is in. */
public class EnderDragonPhaseManager {
    private final EnderDragon dragon;
    private DragonPhaseInstance currentPhase;

    public EnderDragonPhaseManager(EnderDragon dragon) {
        this.dragon = dragon;
        setPhase(EnderDragonPhase.HOLDING_PATTERN);
    }

    public void setPhase(EnderDragonPhase<?> phase) {
        currentPhase = () -> phase;
    }

    public DragonPhaseInstance getCurrentPhase() {
        return currentPhase;
    }
}

// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhaseManager;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

/** The ender dragon: its parts, death time and phase; its flight is the game's machinery. */
public class EnderDragon extends Mob implements Enemy {
    public final EnderDragonPart head;
    private final EnderDragonPart[] subEntities;
    public int dragonDeathTime;
    private final EnderDragonPhaseManager phaseManager = new EnderDragonPhaseManager(this);

    public EnderDragon(EntityType<? extends EnderDragon> type, Level level) {
        super(type, level);
        this.head = new EnderDragonPart(this, "head", 1.0F, 1.0F);
        this.subEntities = new EnderDragonPart[] {head};
    }

    /** Damage taken through one of its parts; a hit on any part but the head counts a quarter. */
    public boolean hurt(EnderDragonPart part, DamageSource source, float amount) {
        return hurt(source, part == head ? amount : amount / 4.0F + Math.min(amount, 1.0F));
    }

    public EnderDragonPhaseManager getPhaseManager() {
        return phaseManager;
    }

    /** The recorded past positions the renderer reads; the stand-in has none, so all are zero. */
    public double[] getLatencyPos(int step, float partialTick) {
        return new double[] {getYRot(), getY(), 0.0};
    }

    @Override
    public boolean isMultipartEntity() {
        return true;
    }
}

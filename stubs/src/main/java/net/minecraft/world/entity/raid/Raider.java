// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.entity.raid;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public abstract class Raider extends Monster {
    @Nullable
    protected Raid raid;
    private int wave;
    private boolean canJoinRaid;
    private boolean celebrating;

    protected Raider(EntityType<? extends Raider> type, Level level) {
        super(type, level);
    }

    public abstract void applyRaidBuffs(ServerLevel level, int wave, boolean unused);

    public abstract SoundEvent getCelebrateSound();

    public boolean canBeLeader() {
        return true;
    }

    public void setCurrentRaid(@Nullable Raid raid) {
        this.raid = raid;
    }

    public void setWave(int wave) {
        this.wave = wave;
    }

    public void setCanJoinRaid(boolean canJoinRaid) {
        this.canJoinRaid = canJoinRaid;
    }

    public boolean isCelebrating() {
        // Nothing in this stub sets celebrating, so it stays false, where the game sets it when a
        // raid is won.
        return celebrating;
    }
}

// Stand-in for NeoForge 21.1 (not the real loader): only what soldarel calls.
package net.neoforged.neoforge.event.entity.living;

import javax.annotation.Nullable;

import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted before a mob is finalized on spawning; cancelling skips its finalizeSpawn. */
public class FinalizeSpawnEvent extends LivingEvent implements ICancellableEvent {
    private final Mob mob;
    private final ServerLevelAccessor level;
    /**
     * Difficulty and spawn data are fixed when the event is built here, while NeoForge's event has
     * setters that let handlers replace them.
     */
    private final DifficultyInstance difficulty;
    private final MobSpawnType spawnType;
    @Nullable
    private final SpawnGroupData spawnData;

    public FinalizeSpawnEvent(Mob mob, ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType,
            @Nullable SpawnGroupData spawnData) {
        super(mob);
        this.mob = mob;
        this.level = level;
        this.difficulty = difficulty;
        this.spawnType = spawnType;
        this.spawnData = spawnData;
    }

    @Override
    public Mob getEntity() {
        return mob;
    }

    public ServerLevelAccessor getLevel() {
        return level;
    }

    public DifficultyInstance getDifficulty() {
        return difficulty;
    }

    public MobSpawnType getSpawnType() {
        return spawnType;
    }

    @Nullable
    public SpawnGroupData getSpawnData() {
        return spawnData;
    }
}

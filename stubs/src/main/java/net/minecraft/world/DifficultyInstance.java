// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world;

/** How hard a place is; the stand-in keeps no inhabited time, so it is the world difficulty alone. */
public class DifficultyInstance {
    private final Difficulty base;

    public DifficultyInstance(Difficulty base, long levelTime, long chunkInhabitedTime, float moonPhaseFactor) {
        this.base = base;
    }

    public Difficulty getDifficulty() {
        return base;
    }
}

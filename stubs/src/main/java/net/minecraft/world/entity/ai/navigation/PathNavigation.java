// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.entity.ai.navigation;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;

/** Pathfinding is the game's machinery: no path is ever found, so a mob's navigation is always done. */
public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    @Nullable
    protected Path path;
    protected double speedModifier;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    @Nullable
    public Path createPath(BlockPos pos, int accuracy) {
        return null;
    }

    @Nullable
    public Path createPath(BlockPos pos, int regionOffset, int accuracy) {
        return null;
    }

    @Nullable
    public Path createPath(Entity entity, int accuracy) {
        return null;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        return false;
    }

    public boolean moveTo(Entity entity, double speed) {
        return false;
    }

    /**
     * A passed path is kept, so isDone stays false until stop, yet false is returned; Minecraft
     * returns true for a usable path and follows it.
     */
    public boolean moveTo(@Nullable Path path, double speed) {
        this.path = path;
        this.speedModifier = speed;
        return false;
    }

    @Nullable
    public Path getPath() {
        return path;
    }

    public void tick() {
    }

    public boolean isDone() {
        return path == null;
    }

    public boolean isInProgress() {
        return !isDone();
    }

    public void stop() {
        path = null;
    }
}

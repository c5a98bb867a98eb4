// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.world.phys.Vec3;

public class BlockPosTracker implements PositionTracker {
    private final Vec3 centerPosition;

    public BlockPosTracker(Vec3 centerPosition) {
        this.centerPosition = centerPosition;
    }

    @Override
    public Vec3 currentPosition() {
        return centerPosition;
    }
}

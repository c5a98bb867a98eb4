// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.level.block.state.properties;

/** The 16 rotation steps of banners, signs and skulls. */
public class RotationSegment {
    public static float convertToDegrees(int segment) {
        return segment * 22.5F;
    }
}

// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;
import org.joml.Matrix4f;

/** Culls nothing: every box is taken as visible. */
public class Frustum {
    public Frustum(Matrix4f frustum, Matrix4f projection) {
    }

    public boolean isVisible(AABB box) {
        return true;
    }
}

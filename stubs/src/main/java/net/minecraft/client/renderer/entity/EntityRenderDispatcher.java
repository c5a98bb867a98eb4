// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.client.renderer.entity;

import javax.annotation.Nullable;
import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import org.joml.Quaternionf;

/** Holds no renderers (none are made here) and draws nothing. */
public class EntityRenderDispatcher {
    @Nullable
    public Camera camera;

    @Nullable
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        return null;
    }

    public Quaternionf cameraOrientation() {
        return camera == null ? new Quaternionf() : camera.rotation();
    }

    public double distanceToSqr(Entity entity) {
        return camera == null ? 0.0 : entity.distanceToSqr(camera.getPosition());
    }
}

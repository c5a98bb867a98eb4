// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** The view: holds its position, rotation and the entity it follows. */
public class Camera {
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, 1.0F);
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f left = new Vector3f(1.0F, 0.0F, 0.0F);
    private final Quaternionf rotation = new Quaternionf();
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    /**
     * No method in this stub sets entity, so getEntity gives null; the game's Camera takes it in
     * setup each frame.
     */
    private Entity entity;

    protected void setRotation(float yRot, float xRot, float roll) {
        rotation.rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180.0F), -xRot * ((float) Math.PI / 180.0F), -roll * ((float) Math.PI / 180.0F));
        forwards.set(0.0F, 0.0F, 1.0F).rotate(rotation);
        up.set(0.0F, 1.0F, 0.0F).rotate(rotation);
        left.set(1.0F, 0.0F, 0.0F).rotate(rotation);
    }

    protected void setPosition(Vec3 position) {
        this.position = position;
        this.blockPosition = BlockPos.containing(position);
    }

    public Vec3 getPosition() {
        return position;
    }

    public BlockPos getBlockPosition() {
        return blockPosition;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    /** The fluid the camera is in; the stand-in's camera is never under a fluid. */
    public FogType getFluidInCamera() {
        return FogType.NONE;
    }

    public Entity getEntity() {
        return entity;
    }

    public Vector3f getLookVector() {
        return forwards;
    }

    public Vector3f getUpVector() {
        return up;
    }

    public Vector3f getLeftVector() {
        return left;
    }

    public NearPlane getNearPlane() {
        // Left and up stay at unit length here, while the game's Camera scales them by the field
        // of view and window aspect ratio, so points on the plane differ from the game's.
        return new NearPlane(new Vec3(forwards).scale(0.05D), new Vec3(left), new Vec3(up));
    }

    public static class NearPlane {
        private final Vec3 forward;
        private final Vec3 left;
        private final Vec3 up;

        NearPlane(Vec3 forward, Vec3 left, Vec3 up) {
            this.forward = forward;
            this.left = left;
            this.up = up;
        }

        public Vec3 getPointOnPlane(float leftScale, float upScale) {
            return forward.add(up.scale(upScale)).subtract(left.scale(leftScale));
        }
    }
}

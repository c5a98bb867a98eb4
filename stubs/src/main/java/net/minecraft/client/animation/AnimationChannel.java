// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.client.animation;

import net.minecraft.client.model.geom.ModelPart;
import org.joml.Vector3f;

public record AnimationChannel(Target target, Keyframe... keyframes) {
    public interface Target {
        void apply(ModelPart part, Vector3f value);
    }

    public interface Interpolation {
        Vector3f apply(Vector3f destination, float alpha, Keyframe[] keyframes, int current, int target, float scale);
    }

    /**
     * Only ROTATION here, while the game's Targets also holds POSITION and SCALE.
     */
    public static class Targets {
        public static final Target ROTATION = ModelPart::offsetRotation;
    }

    /**
     * No LINEAR here, unlike the game's Interpolations.
     */
    public static class Interpolations {
        /** Catmull-Rom spline through the keyframes around the segment. */
        public static final Interpolation CATMULLROM = (destination, alpha, keyframes, current, target, scale) -> {
            Vector3f p0 = keyframes[Math.max(0, current - 1)].target();
            Vector3f p1 = keyframes[current].target();
            Vector3f p2 = keyframes[target].target();
            Vector3f p3 = keyframes[Math.min(keyframes.length - 1, target + 1)].target();
            return destination.set(spline(alpha, p0.x(), p1.x(), p2.x(), p3.x()),
                    spline(alpha, p0.y(), p1.y(), p2.y(), p3.y()),
                    spline(alpha, p0.z(), p1.z(), p2.z(), p3.z())).mul(scale);
        };

        private static float spline(float t, float p0, float p1, float p2, float p3) {
            return 0.5F * (2.0F * p1 + (p2 - p0) * t + (2.0F * p0 - 5.0F * p1 + 4.0F * p2 - p3) * t * t
                    + (3.0F * p1 - p0 - 3.0F * p2 + p3) * t * t * t);
        }
    }
}

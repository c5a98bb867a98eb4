// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.client.animation;

import net.minecraft.client.model.HierarchicalModel;
import org.joml.Vector3f;

public class KeyframeAnimations {
    /** Poses the model's named parts at the animation's time, interpolating between the keyframes around it. */
    public static void animate(HierarchicalModel<?> model, AnimationDefinition animation, long accumulatedTime,
                               float scale, Vector3f animationVecCache) {
        float seconds = accumulatedTime / 1000.0F;
        float elapsed = animation.looping() ? seconds % animation.lengthInSeconds() : seconds;
        animation.boneAnimations().forEach((bone, channels) -> model.getAnyDescendantWithName(bone).ifPresent(part -> {
            for (AnimationChannel channel : channels) {
                Keyframe[] keyframes = channel.keyframes();
                int current = 0;
                while (current + 1 < keyframes.length && keyframes[current + 1].timestamp() <= elapsed) {
                    current++;
                }
                int target = Math.min(keyframes.length - 1, current + 1);
                float span = keyframes[target].timestamp() - keyframes[current].timestamp();
                float alpha = target == current || span <= 0.0F ? 0.0F
                        : Math.clamp((elapsed - keyframes[current].timestamp()) / span, 0.0F, 1.0F);
                keyframes[target].interpolation().apply(animationVecCache, alpha, keyframes, current, target, scale);
                channel.target().apply(part, animationVecCache);
            }
        }));
    }

    public static Vector3f degreeVec(float xDegrees, float yDegrees, float zDegrees) {
        return new Vector3f((float) Math.toRadians(xDegrees), (float) Math.toRadians(yDegrees),
                (float) Math.toRadians(zDegrees));
    }
}

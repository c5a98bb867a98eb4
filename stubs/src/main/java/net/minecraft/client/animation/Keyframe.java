// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.client.animation;

import org.joml.Vector3f;

public record Keyframe(float timestamp, Vector3f target, AnimationChannel.Interpolation interpolation) {
}

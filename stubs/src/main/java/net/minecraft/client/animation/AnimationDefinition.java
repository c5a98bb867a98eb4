// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.client.animation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public record AnimationDefinition(float lengthInSeconds, boolean looping, Map<String, List<AnimationChannel>> boneAnimations) {
    public static class Builder {
        private final float length;
        private final Map<String, List<AnimationChannel>> animationByBone = new HashMap<>();

        private Builder(float length) {
            this.length = length;
        }

        public static Builder withLength(float lengthInSeconds) {
            return new Builder(lengthInSeconds);
        }

        public Builder addAnimation(String bone, AnimationChannel animation) {
            animationByBone.computeIfAbsent(bone, key -> new ArrayList<>()).add(animation);
            return this;
        }

        public AnimationDefinition build() {
            // Always builds with looping false, because this Builder lacks the game's looping()
            // setter.
            return new AnimationDefinition(length, false, animationByBone);
        }
    }
}

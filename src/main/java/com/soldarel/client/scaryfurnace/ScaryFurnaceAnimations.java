/*
 * Defines the two keyframed rotation clips for the lid part named "upper": one that opens it and
 * one that closes it. Each is built once as a constant. Every keyframe turns only about the X axis
 * and uses Catmull-Rom smoothing between frames.
 */
package com.soldarel.client.scaryfurnace;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

public final class ScaryFurnaceAnimations {
    /**
     * The lid tips 5 degrees, then swings to -90 degrees by 0.5 s. It holds there until the 0.75 s
     * clip ends.
     */
    public static final AnimationDefinition OPENING = AnimationDefinition.Builder.withLength(0.75F)
            .addAnimation("upper", new AnimationChannel(AnimationChannel.Targets.ROTATION,
                    frame(0.0F, 0.0F),
                    frame(0.0833F, 5.0F),
                    frame(0.1667F, 5.0F),
                    frame(0.5F, -90.0F),
                    frame(0.6667F, -90.0F))).build();

    /**
     * The lid starts at -90 degrees and overshoots to -110 by 0.125 s. It then falls to 0 by
     * 0.2917 s and rests there.
     */
    public static final AnimationDefinition CLOSING = AnimationDefinition.Builder.withLength(0.5417F)
            .addAnimation("upper", new AnimationChannel(AnimationChannel.Targets.ROTATION,
                    frame(0.0F, -90.0F),
                    frame(0.125F, -110.0F),
                    frame(0.2917F, 0.0F),
                    frame(0.4167F, 0.0F))).build();

    /**
     * Converts a time in seconds and an X angle in degrees into a rotation keyframe.
     */
    private static Keyframe frame(float time, float degrees) {
        return new Keyframe(time, KeyframeAnimations.degreeVec(degrees, 0.0F, 0.0F),
                AnimationChannel.Interpolations.CATMULLROM);
    }

    private ScaryFurnaceAnimations() {
    }
}

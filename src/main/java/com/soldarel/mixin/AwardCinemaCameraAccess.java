/*
 * Lets other code call the camera's own setPosition, setRotation, getMaxZoom and move methods
 * through generated invokers, by casting a Camera to this interface.
 */
package com.soldarel.mixin;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Camera.class)
public interface AwardCinemaCameraAccess {
    @Invoker("setPosition")
    void soldarel$awardPosition(Vec3 position);

    @Invoker("setRotation")
    void soldarel$awardRotation(float yaw, float pitch, float roll);

    @Invoker("getMaxZoom")
    float soldarel$awardMaxZoom(float distance);

    @Invoker("move")
    void soldarel$awardMove(float forward, float up, float right);
}

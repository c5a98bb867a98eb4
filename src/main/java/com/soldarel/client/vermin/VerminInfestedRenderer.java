/*
 * Block entity renderer for the infested block that draws nothing: shouldRender returns false and
 * render is empty, so the block appears only through its baked model.
 */
package com.soldarel.client.vermin;

import com.soldarel.content.vermin.VerminInfestedBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.world.phys.Vec3;

public final class VerminInfestedRenderer
        implements BlockEntityRenderer<VerminInfestedBlockEntity> {
    @Override
    public boolean shouldRender(VerminInfestedBlockEntity entity, Vec3 camera) {
        return false;
    }

    @Override
    public void render(VerminInfestedBlockEntity entity, float partial,
            PoseStack pose, MultiBufferSource buffers, int light, int overlay) {}
}

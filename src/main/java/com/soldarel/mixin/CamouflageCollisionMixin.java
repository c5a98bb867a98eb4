/*
 * Makes a block state report an empty collision shape when the query comes from an entity that
 * CamouflageManager lets through that block. The entity then moves through the block instead of
 * colliding with it, while every other query keeps the vanilla shape.
 */
package com.soldarel.mixin;

import com.soldarel.content.CamouflageManager;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** A camouflaged entity passes through the blocks of its own camouflage. */
@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class CamouflageCollisionMixin {
    @Inject(method = "getCollisionShape(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/phys/shapes/CollisionContext;)Lnet/minecraft/world/phys/shapes/VoxelShape;",
            at = @At("HEAD"), cancellable = true)
    private void soldarel$passOwnCamouflage(BlockGetter getter, BlockPos pos, CollisionContext context,
            CallbackInfoReturnable<VoxelShape> cir) {
        // Both checks need a real entity, so contexts without an entity, or with a null entity,
        // fall through to vanilla. The second check runs only when the getter is a full Level. It
        // also receives this block state, which is cast through Object because the mixin class is
        // not a BlockStateBase to the compiler.
        if (context instanceof EntityCollisionContext entityContext && entityContext.getEntity() != null
                && (CamouflageManager.canEntityPassThroughCamouflage(pos, entityContext.getEntity())
                || getter instanceof Level level && CamouflageManager.shouldClientIgnoreOwnCamouflageCollision(
                        level, pos, entityContext.getEntity(), (BlockState) (Object) this))) {
            // Setting a return value at HEAD cancels the vanilla lookup, so the block's own shape
            // is never consulted.
            cir.setReturnValue(Shapes.empty());
        }
    }
}

/*
 * Places the bag as a block item that can be enchanted only as a single-item stack, with
 * enchantability 14. After a successful server-side placement, it pushes any entities overlapping
 * the bag's low body up onto its top.
 */
package com.soldarel.content;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class UreaBagItem extends BlockItem {
    public UreaBagItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    public boolean isEnchantable(ItemStack stack) {
        return stack.getCount() == 1;
    }

    @Override
    public int getEnchantmentValue() {
        return 14;
    }

    @Override
    protected boolean canPlace(BlockPlaceContext context, BlockState placedState) {
        // Only the survival rule is checked, with no entity-collision test, so the bag can be
        // placed where entities stand; placeBlock then lifts them.
        return !this.mustSurvive() || placedState.canSurvive(context.getLevel(), context.getClickedPos());
    }

    @Override
    protected boolean placeBlock(BlockPlaceContext context, BlockState state) {
        boolean placed = super.placeBlock(context, state);
        if (placed && !context.getLevel().isClientSide()) {
            liftEntitiesOffBag(context.getLevel(), context.getClickedPos());
        }
        return placed;
    }

    /**
     * Lifts each living entity inside the 0.16-tall, 1/16-inset volume by its gap to the top plus
     * 0.01. Example: a bottom at y + 0.05 moves up by 0.12. It uses Entity.move, so the lift
     * follows normal collision.
     */
    private static void liftEntitiesOffBag(Level level, BlockPos pos) {
        AABB bagVolume = new AABB(
            pos.getX() + 0.0625D,
            pos.getY(),
            pos.getZ() + 0.0625D,
            pos.getX() + 0.9375D,
            pos.getY() + 0.16D,
            pos.getZ() + 0.9375D
        );
        double topY = pos.getY() + 0.16D;
        for (Entity entity : level.getEntities((Entity) null, bagVolume, Entity::isAlive)) {
            double requiredLift = topY - entity.getBoundingBox().minY;
            if (requiredLift > 0.0D) {
                entity.move(MoverType.SELF, new Vec3(0.0D, requiredLift + 0.01D, 0.0D));
            }
        }
    }
}

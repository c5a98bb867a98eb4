/*
 * Places a spinning-top entity when used on the top face of a block, and ties a red model variant
 * of the item to its custom name. useOn spawns the entity on the server only, copying the player's
 * facing, the stack's name and the red flag. It then uses up one item unless the player is in
 * creative mode. inventoryTick adds or removes the model marker on each tick, and hasRedName is
 * public so other code can apply the same name test.
 */
package com.soldarel.content;

import java.util.Locale;

import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ToyTopItem extends Item {
    public ToyTopItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Clicks on any other face pass, leaving them to other handlers.
        if (context.getClickedFace() != Direction.UP) {
            return InteractionResult.PASS;
        }

        Level level = context.getLevel();
        Vec3 placePos = context.getClickLocation();
        if (!level.isClientSide()) {
            // X and z come from the exact click point, while y is one block above the clicked
            // block plus 0.02, so the top rests just on the surface.
            ToyTopEntity top = new ToyTopEntity(level, placePos.x, context.getClickedPos().getY() + 1.02D, placePos.z);
            top.setYRot(context.getRotation());
            ItemStack stack = context.getItemInHand();
            top.setRedSkin(hasRedName(stack));
            Component customName = stack.get(DataComponents.CUSTOM_NAME);
            if (customName != null) {
                top.setCustomName(customName);
            }
            level.addFreshEntity(top);
            level.playSound(null, top.blockPosition(), SoundEvents.WOOD_PLACE, SoundSource.BLOCKS, 0.75F, 1.2F);
            // One item is used up when there is no player or the player is not in creative mode.
            if (context.getPlayer() == null || !context.getPlayer().getAbilities().instabuild) {
                stack.shrink(1);
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
        // Red model variant follows the stack's custom name
        if (hasRedName(stack)) {
            // The marker is removed only when its value is exactly this one, so other custom model
            // data on the stack is left alone.
            stack.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(905249));
        } else {
            CustomModelData modelData = stack.get(DataComponents.CUSTOM_MODEL_DATA);
            if (modelData != null && modelData.value() == 905249) {
                stack.remove(DataComponents.CUSTOM_MODEL_DATA);
            }
        }
    }

    public static boolean hasRedName(ItemStack stack) {
        return hasRedName(stack.get(DataComponents.CUSTOM_NAME));
    }

    /**
     * Matches "TES" anywhere in the name regardless of case, so "tesla" counts, or the escaped
     * character pair exactly; a null name is never red.
     */
    public static boolean hasRedName(Component name) {
        if (name == null) {
            return false;
        }
        String text = name.getString();
        return text.toUpperCase(Locale.ROOT).contains("TES") || text.contains("\u6ed4\u535a");
    }
}

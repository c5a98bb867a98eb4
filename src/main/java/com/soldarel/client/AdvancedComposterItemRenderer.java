/*
 * Draws the advanced composter as an item from the block-entity data saved on the stack. It
 * renders the block model at the stored fill level, then the compost surface and the stored foods,
 * using the static helpers of AdvancedComposterRenderer. A single INSTANCE is built from the
 * client's block-entity render dispatcher and entity models, so the class can be loaded only once
 * Minecraft.getInstance() is available.
 */
package com.soldarel.client;

import com.soldarel.Soldarel;
import com.soldarel.content.AdvancedComposterBlock;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.state.BlockState;

public final class AdvancedComposterItemRenderer extends BlockEntityWithoutLevelRenderer {
    public static final AdvancedComposterItemRenderer INSTANCE = new AdvancedComposterItemRenderer();

    private AdvancedComposterItemRenderer() {
        super(
                Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                Minecraft.getInstance().getEntityModels());
    }

    @Override
    public void renderByItem(
            ItemStack itemStack,
            ItemDisplayContext displayContext,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            int packedOverlay) {
        Minecraft minecraft = Minecraft.getInstance();
        StoredCompost compost = readCompost(itemStack, minecraft);
        int level = compost.level();
        // Only as many foods as the fill level are shown. For example, level 3 with five stored
        // foods draws the first three.
        List<ItemStack> foods = compost.foods().stream().limit(level).toList();

        poseStack.pushPose();
        BlockState renderState = Soldarel.ADVANCED_COMPOSTER.get()
                .defaultBlockState()
                .setValue(AdvancedComposterBlock.LEVEL, level);
        minecraft.getBlockRenderer().renderSingleBlock(renderState, poseStack, bufferSource, packedLight, packedOverlay);
        AdvancedComposterRenderer.renderCompostLayer(level, compost.ready(), poseStack, bufferSource, packedLight);
        // 901 is the base seed for the item's food models, and renderFoods adds each food's index
        // to it. The block-entity renderer uses 801 instead.
        AdvancedComposterRenderer.renderFoods(foods, level, minecraft.getItemRenderer(), minecraft.level, poseStack, bufferSource, packedLight, OverlayTexture.NO_OVERLAY, 901);
        poseStack.popPose();
    }

    private static StoredCompost readCompost(ItemStack itemStack, Minecraft minecraft) {
        // Parsing the stored stacks needs the level's registry access, so with no client level the
        // item renders as an empty composter.
        if (minecraft.level == null) {
            return new StoredCompost(0, false, List.of());
        }
        CustomData customData = itemStack.getOrDefault(DataComponents.BLOCK_ENTITY_DATA, CustomData.EMPTY);
        if (customData.isEmpty()) {
            return new StoredCompost(0, false, List.of());
        }
        CompoundTag tag = customData.copyTag();
        ListTag foods = tag.getList("CompostFoods", Tag.TAG_COMPOUND);
        List<ItemStack> stacks = new ArrayList<>();
        for (int i = 0; i < foods.size(); i++) {
            ItemStack stack = ItemStack.parseOptional(minecraft.level.registryAccess(), foods.getCompound(i));
            if (!stack.isEmpty()) {
                // The count is forced to 1 because each entry is drawn as a single item, whatever
                // size the stored stack had.
                stacks.add(stack.copyWithCount(1));
            }
        }
        // If CompostLevel is missing, the number of foods that parsed successfully is used as the
        // level.
        int storedLevel = tag.contains("CompostLevel") ? tag.getInt("CompostLevel") : stacks.size();
        // Ready requires both FoodPoolActive and a NutritionPool above zero. An active pool with
        // 0.0 nutrition still shows the normal compost texture.
        boolean ready = tag.getBoolean("FoodPoolActive") && tag.getFloat("NutritionPool") > 0.0F;
        // Clamping keeps the level in 0–20 for the block state and the food limit. For example, a
        // stored 25 becomes 20, and -3 becomes 0.
        return new StoredCompost(Math.clamp(storedLevel, 0, 20), ready, stacks);
    }

    private record StoredCompost(int level, boolean ready, List<ItemStack> foods) {
    }
}

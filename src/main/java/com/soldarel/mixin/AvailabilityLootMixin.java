/*
 * Filters the stacks a loot table has just rolled and removes items that can't be obtained, with
 * two exceptions.
 */
package com.soldarel.mixin;

import com.soldarel.ItemAvailability;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LootTable.class)
public abstract class AvailabilityLootMixin {
    /**
     * 从生成的战利品中移除不可获得的物品；带方块实体的上下文不过滤，
     * 被破坏方块自身的物品（作物除外）始终保留。
     */
    @Inject(method = "getRandomItems(Lnet/minecraft/world/level/storage/loot/LootContext;)Lit/unimi/dsi/fastutil/objects/ObjectArrayList;",
            at = @At("RETURN"))
    private void soldarel$filterGeneratedLoot(LootContext lootContext,
            CallbackInfoReturnable<ObjectArrayList<ItemStack>> cir) {
        // Any context that carries a block entity returns early, so its loot is left untouched.
        if (lootContext.getParamOrNull(LootContextParams.BLOCK_ENTITY) != null) return;
        BlockState state = lootContext.getParamOrNull(LootContextParams.BLOCK_STATE);
        // With no block state, or with a crop block, the exempt item is AIR. Any other block keeps
        // its own item, even when that item is unobtainable.
        Item returnedBlock = state == null || state.getBlock() instanceof CropBlock
                ? Items.AIR : state.getBlock().asItem();
        // Edits the returned list in place, so the caller receives the filtered list.
        cir.getReturnValue().removeIf(stack ->
                !stack.is(returnedBlock) && !ItemAvailability.canObtain(stack));
    }
}

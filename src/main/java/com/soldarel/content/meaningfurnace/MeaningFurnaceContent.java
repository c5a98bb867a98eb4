/*
 * Registers the furnace block, its block item, block entity type, menu type and recipe serializer,
 * all under the id "meaning_furnace" in the mod's deferred registers, and puts the item into the
 * mod's creative tab. The block gives light level 13 only while its LIT property is true.
 */
package com.soldarel.content.meaningfurnace;

import com.soldarel.Soldarel;

import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

public final class MeaningFurnaceContent {
    /**
     * Holds only static registrations and is never instantiated.
     */
    private MeaningFurnaceContent() { }
    /**
     * Hardness 3.5, stone sounds, and drops only when mined with the correct tool.
     */
    public static final DeferredBlock<MeaningFurnaceBlock> BLOCK = Soldarel.BLOCKS.register("meaning_furnace",
            () -> new MeaningFurnaceBlock(BlockBehaviour.Properties.of().strength(3.5F).requiresCorrectToolForDrops()
                    .sound(SoundType.STONE)
                    .lightLevel(state -> state.getValue(MeaningFurnaceBlock.LIT) ? 13 : 0)));
    public static final DeferredItem<BlockItem> ITEM = Soldarel.ITEMS.register("meaning_furnace",
            () -> new BlockItem(BLOCK.get(), new Item.Properties()));
    /**
     * The type is bound to this block alone; the null argument means no data fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MeaningFurnaceBlockEntity>> ENTITY =
            Soldarel.BLOCK_ENTITY_TYPES.register("meaning_furnace",
                    () -> BlockEntityType.Builder.of(MeaningFurnaceBlockEntity::new, BLOCK.get()).build(null));
    /**
     * `IMenuTypeExtension.create` lets the client-side `MeaningFurnaceMenu` constructor receive an
     * extra network buffer.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<MeaningFurnaceMenu>> MENU =
            Soldarel.MENU_TYPES.register("meaning_furnace",
                    () -> IMenuTypeExtension.create(MeaningFurnaceMenu::new));
    public static final DeferredHolder<net.minecraft.world.item.crafting.RecipeSerializer<?>,
            net.minecraft.world.item.crafting.RecipeSerializer<MeaningFurnaceRecipe>> RECIPE =
            Soldarel.RECIPE_SERIALIZERS.register("meaning_furnace", MeaningFurnaceRecipe.Serializer::new);

    /** Adds the furnace item to the mod's creative tab. */
    public static void init(IEventBus modBus) { modBus.addListener(
            (BuildCreativeModeTabContentsEvent event) -> {
                // The tab is compared by identity, so the item appears in no other tab.
                if (event.getTab() == Soldarel.SOLDAREL_TAB.get()) event.accept(ITEM.get());
            }); }
}

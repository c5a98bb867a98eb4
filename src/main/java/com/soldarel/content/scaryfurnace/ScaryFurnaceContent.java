/*
 * Registers the furnace block, its item, its block entity type and its menu type under the name
 * "scary_furnace" through the mod's deferred registers, and puts the item in the mod's creative
 * tab. init must be given the mod event bus for the tab listener to be attached.
 */
package com.soldarel.content.scaryfurnace;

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

public final class ScaryFurnaceContent
{
    /**
     * Gives light level 13 while LIT is true and 0 otherwise.
     */
    public static final DeferredBlock<ScaryFurnaceBlock> BLOCK = Soldarel.BLOCKS.register("scary_furnace",
            () -> new ScaryFurnaceBlock(BlockBehaviour.Properties.of()
                    .strength(3.5F)
                    .requiresCorrectToolForDrops()
                    .noOcclusion()
                    .sound(SoundType.STONE)
                    .lightLevel(state -> state.getValue(ScaryFurnaceBlock.LIT) ? 13 : 0)));

    public static final DeferredItem<BlockItem> ITEM = Soldarel.ITEMS.register("scary_furnace",
            () -> new BlockItem(BLOCK.get(), new Item.Properties()));

    /**
     * The block entity type is bound to this single block; build(null) supplies no data fixer
     * type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ScaryFurnaceBlockEntity>> ENTITY =
            Soldarel.BLOCK_ENTITY_TYPES.register("scary_furnace",
                    () -> BlockEntityType.Builder.of(ScaryFurnaceBlockEntity::new, BLOCK.get()).build(null));

    /**
     * IMenuTypeExtension lets the client build the menu from the extra buffer data sent when it
     * opens.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<ScaryFurnaceMenu>> MENU =
            Soldarel.MENU_TYPES.register("scary_furnace",
                    () -> IMenuTypeExtension.create(ScaryFurnaceMenu::new));

    public static void init(IEventBus modBus)
    {
        // Adds the item only when the tab being filled is the mod's own tab.
        modBus.addListener((BuildCreativeModeTabContentsEvent event) ->
        {
            if (event.getTab() == Soldarel.SOLDAREL_TAB.get())
                event.accept(ITEM.get());
        });
    }

    /**
     * Only static registrations live here, so the class is never instantiated.
     */
    private ScaryFurnaceContent()
    {
    }
}

/*
 * Registers the award content with the mod's shared deferred registers: a wooden award table block
 * and its item, blank and finished certificate items, the table's menu type and a small display
 * entity. The register calls run when the class is initialized.
 */
package com.soldarel.content.awards;

import com.soldarel.Soldarel;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

public final class AwardContent {
    public static final DeferredBlock<AwardTableBlock> TABLE =
            Soldarel.BLOCKS.register("award_table", () -> new AwardTableBlock(
                    BlockBehaviour.Properties.of().strength(2.5F).sound(SoundType.WOOD)));
    public static final DeferredItem<BlockItem> TABLE_ITEM =
            Soldarel.ITEMS.register("award_table", () -> new BlockItem(TABLE.get(), new Item.Properties()));
    public static final DeferredItem<Item> BLANK =
            Soldarel.ITEMS.register("blank_certificate", () -> new Item(new Item.Properties()));
    /**
     * Certificates do not stack.
     */
    public static final DeferredItem<AwardItem> CERTIFICATE =
            Soldarel.ITEMS.register("certificate", () -> new AwardItem(new Item.Properties().stacksTo(1)));
    public static final DeferredHolder<MenuType<?>, MenuType<AwardMenu>> MENU =
            Soldarel.MENU_TYPES.register("award_table", () -> IMenuTypeExtension.create(AwardMenu::new));
    /**
     * The display entity has a 0.75 by 0.75 hitbox in the misc category and an update interval of
     * 20 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AwardDisplayEntity>> DISPLAY =
            Soldarel.ENTITY_TYPES.register("award_display", () -> EntityType.Builder.<AwardDisplayEntity>of(
                            AwardDisplayEntity::new, MobCategory.MISC).sized(0.75F, 0.75F)
                    .clientTrackingRange(10).updateInterval(20).build("award_display"));

    /**
     * Lists only the table and the blank certificate; finished certificates are left out.
     */
    public static List<DeferredItem<? extends Item>> creativeItems() {
        return List.of(TABLE_ITEM, BLANK);
    }

    /**
     * Calling this initializes the class, which runs the static register calls above; the bus
     * argument is not used.
     */
    public static void init(IEventBus bus) {
    }

    private AwardContent() {
    }
}

/*
 * Registers the ring-toss content through the deferred registers held by Soldarel. It registers
 * four throwable ring items that differ only in name, the table block with its block item, block
 * entity type and menu type, and entity types for the thrown ring, the caught prize and the
 * trader. Each holder is filled lazily, so TABLE_ITEM and TABLE_ENTITY call TABLE.get() only
 * inside their suppliers, once the block registry has been populated. init attaches the attribute
 * and creative-tab listeners to the given bus and starts RingGame's game-bus handlers.
 */
package com.soldarel.content.ringtoss;

import com.soldarel.Soldarel;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

public final class RingContent {
    public static final DeferredItem<RingItem> BLUE = ring("blue");
    public static final DeferredItem<RingItem> LIME = ring("lime");
    public static final DeferredItem<RingItem> ORANGE = ring("orange");
    public static final DeferredItem<RingItem> PURPLE = ring("purple");

    /**
     * Each colour becomes an item named "ringtoss_" plus the colour, so "blue" gives
     * "ringtoss_blue". All four share the RingItem class and stack to 64.
     */
    private static DeferredItem<RingItem> ring(String color) {
        return Soldarel.ITEMS.register("ringtoss_" + color, () -> new RingItem(new Item.Properties().stacksTo(64)));
    }

    /**
     * Tests the item's class rather than a specific holder, so a stack of any of the four colours
     * counts as a ring.
     */
    public static boolean isRing(ItemStack stack) {
        return stack.getItem() instanceof RingItem;
    }

    /**
     * noOcclusion stops the table from culling the faces of adjacent blocks.
     */
    public static final DeferredBlock<RingTableBlock> TABLE = Soldarel.BLOCKS.register("ringtoss_table",
            () -> new RingTableBlock(BlockBehaviour.Properties.of()
                    .strength(2.5F)
                    .sound(SoundType.WOOD)
                    .noOcclusion()));
    /**
     * The block item shares the "ringtoss_table" name with the block. TABLE.get() stays inside the
     * supplier because the block only exists after registration.
     */
    public static final DeferredItem<BlockItem> TABLE_ITEM = Soldarel.ITEMS.register("ringtoss_table",
            () -> new BlockItem(TABLE.get(), new Item.Properties()));

    /**
     * The block entity is valid only on TABLE. build(null) passes no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RingTableBlockEntity>> TABLE_ENTITY =
            Soldarel.BLOCK_ENTITY_TYPES.register("ringtoss_table",
                    () -> BlockEntityType.Builder.of(RingTableBlockEntity::new, TABLE.get()).build(null));

    /**
     * IMenuTypeExtension.create builds a menu type whose client-side factory also receives a
     * network buffer, so RingTableMenu::new must accept one.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<RingTableMenu>> MENU =
            Soldarel.MENU_TYPES.register("ringtoss_table", () -> IMenuTypeExtension.create(RingTableMenu::new));

    /**
     * The hitbox is 0.8 wide and only 0.12 tall. updateInterval 1 sends its position every tick so
     * that fast throws track closely on clients within 8 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ThrownRing>> PROJECTILE =
            Soldarel.ENTITY_TYPES.register("thrown_ring", () -> EntityType.Builder.<ThrownRing>of(ThrownRing::new, MobCategory.MISC)
                    .sized(0.8F, 0.12F)
                    .clientTrackingRange(8)
                    .updateInterval(1)
                    .build("soldarel:thrown_ring"));

    /**
     * The prize is a quarter-block cube and is also synced every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RingPrizeEntity>> PRIZE =
            Soldarel.ENTITY_TYPES.register("ring_prize", () -> EntityType.Builder.<RingPrizeEntity>of(RingPrizeEntity::new, MobCategory.MISC)
                    .sized(0.25F, 0.25F)
                    .clientTrackingRange(8)
                    .updateInterval(1)
                    .build("soldarel:ring_prize"));

    /**
     * The trader uses villager dimensions (0.6 by 1.95) as a CREATURE and keeps the default update
     * interval.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RingTrader>> TRADER =
            Soldarel.ENTITY_TYPES.register("ringtoss_trader", () -> EntityType.Builder.<RingTrader>of(RingTrader::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.95F)
                    .clientTrackingRange(10)
                    .build("soldarel:ringtoss_trader"));

    public static void init(IEventBus bus) {
        // A living entity type needs attributes registered before it can be created, and the
        // trader reuses the villager's attribute set.
        bus.addListener(EntityAttributeCreationEvent.class, event -> event.put(TRADER.get(), Villager.createAttributes().build()));
        bus.addListener(BuildCreativeModeTabContentsEvent.class, event -> {
            // Only the mod's own tab receives these items, in creativeItems order. The event is
            // cast to CreativeModeTab.Output so that each DeferredItem can be accepted as an
            // item-like.
            if (event.getTab() == Soldarel.SOLDAREL_TAB.get()) creativeItems().forEach(((CreativeModeTab.Output) event)::accept);
        });
        // RingGame.init ignores repeat calls, so its handlers are registered once even if this
        // runs again.
        RingGame.init();
    }

    /**
     * The list gives the tab order: table first, then blue, lime, orange and purple.
     */
    public static List<DeferredItem<? extends Item>> creativeItems() {
        return List.of(TABLE_ITEM, BLUE, LIME, ORANGE, PURPLE);
    }

    private RingContent() {}
}

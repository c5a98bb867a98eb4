/*
 * Registers the outlaw allay entity type and its spawn egg through the mod's deferred registers,
 * and wires their setup into the mod event bus. init attaches the attribute and creative-tab
 * listeners and then runs the conversion setup. It must be called with the mod bus while
 * registration is still open, or the listeners never fire.
 */
package com.soldarel.content.outlawallay;

import com.soldarel.Soldarel;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

/** Registers the outlaw allay entity, its spawn egg and the related event listeners. */
public final class OutlawAllayContent {
    public static final DeferredHolder<EntityType<?>, EntityType<OutlawAllay>> ENTITY =
            Soldarel.ENTITY_TYPES.register("outlaw_allay",
                    () -> EntityType.Builder.of(OutlawAllay::new, MobCategory.CREATURE)
                            .sized(0.35f, 0.6f).eyeHeight(0.36f).ridingOffset(0.04f)
                            .clientTrackingRange(8).updateInterval(2)
                            .build("soldarel:outlaw_allay"));
    /**
     * The egg refers to ENTITY through its holder, so the entity type resolves only when the egg
     * needs it.
     */
    public static final DeferredItem<DeferredSpawnEggItem> EGG =
            Soldarel.ITEMS.register("outlaw_allay_spawn_egg",
                    () -> new DeferredSpawnEggItem(ENTITY, 0x393342, 0xA762C4,
                            new Item.Properties()));

    public static void init(IEventBus bus) {
        // Allay attributes with a 64-block follow range.
        bus.addListener((EntityAttributeCreationEvent event) -> event.put(ENTITY.get(),
                Allay.createAttributes().add(Attributes.FOLLOW_RANGE, 64.0D).build()));
        bus.addListener((BuildCreativeModeTabContentsEvent event) -> {
            // The egg appears both in the vanilla spawn-egg tab and in the mod's own tab.
            if (event.getTabKey() == CreativeModeTabs.SPAWN_EGGS
                    || event.getTab() == Soldarel.SOLDAREL_TAB.get()) {
                event.accept(EGG.get());
            }
        });
        OutlawAllayConversion.init();
    }

    private OutlawAllayContent() {}
}

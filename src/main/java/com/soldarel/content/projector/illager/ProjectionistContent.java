/*
 * Registers the projectionist entity type, a 0.6 by 1.95 monster with a client tracking range of
 * 10, and its spawn egg. init attaches mod-bus listeners that give the type its attributes and put
 * the egg in the spawn-egg creative tab.
 */
package com.soldarel.content.projector.illager;

import com.soldarel.Soldarel;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

public final class ProjectionistContent {
    public static final DeferredHolder<EntityType<?>, EntityType<Projectionist>> ENTITY =
            Soldarel.ENTITY_TYPES.register("projectionist", () -> EntityType.Builder
                    .of(Projectionist::new, MobCategory.MONSTER).sized(0.6F, 1.95F)
                    .clientTrackingRange(10).build("soldarel:projectionist"));

    /**
     * The egg points at the ENTITY holder and uses 0x263e4a as its base color and 0x67dcdc as its
     * spot color.
     */
    public static final DeferredItem<DeferredSpawnEggItem> EGG = Soldarel.ITEMS.register(
            "projectionist_spawn_egg", () -> new DeferredSpawnEggItem(ENTITY, 0x263e4a, 0x67dcdc,
                    new Item.Properties()));

    /**
     * init has to be called with the mod event bus, since both the attribute supply and the tab
     * entry are attached only here.
     */
    public static void init(IEventBus modBus) {
        modBus.addListener((EntityAttributeCreationEvent event) ->
                event.put(ENTITY.get(), Projectionist.createAttributes().build()));
        modBus.addListener((BuildCreativeModeTabContentsEvent event) -> {
            if (event.getTabKey() == CreativeModeTabs.SPAWN_EGGS) event.accept(EGG.get());
        });
    }

    private ProjectionistContent() {}
}

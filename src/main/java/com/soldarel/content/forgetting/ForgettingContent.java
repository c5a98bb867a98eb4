/*
 * Registers the forgetting status effect and two items through the mod's shared deferred
 * registers, and puts those items into the mod's creative tab. The static holders are created when
 * the class loads. init then starts ForgottenSpawns and attaches the creative-tab listener to the
 * bus it is given, so it must receive the bus that fires BuildCreativeModeTabContentsEvent.
 */
package com.soldarel.content.forgetting;

import com.soldarel.Soldarel;

import java.util.List;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

public final class ForgettingContent {
    public static final DeferredHolder<MobEffect, MobEffect> EFFECT = Soldarel.MOB_EFFECTS.register(
            "forgetting",
            () -> new MobEffect(MobEffectCategory.HARMFUL, 0x99929E) {});

    public static final DeferredItem<Item> TOTEM = Soldarel.ITEMS.register(
            "forgetting_totem",
            () -> new ForgettingTotemItem(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));
    /**
     * Unlike the totem, the fragment keeps the default stack size.
     */
    public static final DeferredItem<Item> FRAGMENT = Soldarel.ITEMS.register(
            "forgetting_fragment",
            () -> new Item(new Item.Properties().rarity(Rarity.RARE)));

    public static void init(IEventBus bus) {
        ForgottenSpawns.init();
        bus.addListener(ForgettingContent::creative);
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // Every other tab is left untouched, so the items appear only in the mod's own tab.
        if (event.getTab() != Soldarel.SOLDAREL_TAB.get()) {
            return;
        }
        creativeItems().forEach(item -> event.accept(item.get()));
    }

    /**
     * The list order sets the order in which the items are added to the tab.
     */
    public static List<DeferredItem<? extends Item>> creativeItems() {
        return List.of(TOTEM, FRAGMENT);
    }
}

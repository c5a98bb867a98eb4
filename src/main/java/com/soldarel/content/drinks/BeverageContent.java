/*
 * Registers seven drinks, a milk egg food and the milk egg effect it applies, then wires them into
 * the game. Each drink is built by the two drink helpers as a BeverageItem that stacks to 16 and
 * leaves a glass bottle when used as a crafting ingredient. drinks() and creativeItems() are fixed
 * lists that init reuses: creativeItems fills the mod's own creative tab, and drinks feeds the
 * wandering trader offers. init must be given the mod event bus, while trades are attached to the
 * NeoForge game bus.
 */
package com.soldarel.content.drinks;

import com.soldarel.Soldarel;
import com.soldarel.ItemAvailability;

import java.util.List;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.village.WandererTradesEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

public final class BeverageContent {
    /**
     * Registry ids are the string arguments, which need not match the field names.
     */
    public static final DeferredItem<BeverageItem> COLA = drink("pepsi");
    public static final DeferredItem<BeverageItem> SPRITE = drink("sprite");
    public static final DeferredItem<BeverageItem> ICE_SPRING = drink("ice_spring");
    public static final DeferredItem<BeverageItem> COFFEE = drink("coffee");
    public static final DeferredItem<BeverageItem> ELECTROLYTE_WATER = drink("electrolyte_water");
    public static final DeferredItem<BeverageItem> PESTICIDE = drink("pesticide", true);
    public static final DeferredItem<BeverageItem> ICE_TEA = drink("ice_tea");

    /**
     * MILK_EGG's food effect resolves this holder only when the item is eaten, so declaring it
     * first is enough.
     */
    public static final DeferredHolder<MobEffect, MilkEggMobEffect> MILK_EGG_EFFECT =
            Soldarel.MOB_EFFECTS.register("milk_egg", MilkEggMobEffect::new);
    /**
     * Eating always gives a 1.0 (100%) chance of the effect for MilkEggMobEffect.DURATION_TICKS,
     * and alwaysEdible lets it be eaten on a full hunger bar.
     */
    public static final DeferredItem<Item> MILK_EGG = Soldarel.ITEMS.register("milk_egg", () -> new Item(new Item.Properties()
            .food(new FoodProperties.Builder()
                    .nutrition(1)
                    .saturationModifier(0.5F)
                    .alwaysEdible()
                    .effect(() -> new MobEffectInstance(MILK_EGG_EFFECT, MilkEggMobEffect.DURATION_TICKS), 1.0F)
                    .build())));

    private static DeferredItem<BeverageItem> drink(String id) {
        return drink(id, false);
    }

    private static DeferredItem<BeverageItem> drink(String id, boolean pesticide) {
        return Soldarel.ITEMS.register(id, () -> new BeverageItem(new Item.Properties()
                .stacksTo(16)
                .craftRemainder(Items.GLASS_BOTTLE), pesticide));
    }

    /**
     * Holds every drink but not MILK_EGG, so the egg never appears in wandering trades.
     */
    public static List<DeferredItem<BeverageItem>> drinks() {
        return List.of(COLA, SPRITE, ICE_SPRING, COFFEE, ELECTROLYTE_WATER, PESTICIDE, ICE_TEA);
    }

    public static List<DeferredItem<? extends Item>> creativeItems() {
        return List.of(COLA, SPRITE, ICE_SPRING, COFFEE, ELECTROLYTE_WATER, PESTICIDE, ICE_TEA, MILK_EGG);
    }

    public static void init(IEventBus bus) {
        bus.addListener((BuildCreativeModeTabContentsEvent event) -> {
            // Only the mod's own tab is filled; other tabs get nothing from this listener.
            if (event.getTab() == Soldarel.SOLDAREL_TAB.get()) {
                creativeItems().forEach(item -> event.accept(item.get()));
            }
        });
        NeoForge.EVENT_BUS.addListener(BeverageContent::trades);
    }

    private static void trades(WandererTradesEvent event) {
        for (DeferredItem<BeverageItem> item : drinks()) {
            // Each drink adds one generic offer of 1 emerald for 2 drinks, 12 uses, 1 villager xp
            // and a 0.05 price multiplier; when ItemAvailability rules the drink unobtainable the
            // factory yields null rather than an offer.
            event.getGenericTrades().add((trader, random) -> ItemAvailability.canObtain(item.get())
                    ? new MerchantOffer(new ItemCost(Items.EMERALD, 1), new ItemStack(item.get(), 2), 12, 1, 0.05F)
                    : null);
        }
    }

    private BeverageContent() {
    }
}

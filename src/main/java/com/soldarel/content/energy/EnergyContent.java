/*
 * Registers the water gun, energy-can items, the drenched effect, the refill recipe serializer and
 * two projectile entity types through the shared deferred registers. It also wires these items
 * into the mod's creative tab and the wandering trader's stock. init must be called with the mod
 * event bus so the creative-tab listener lands on that bus, while the trade listener goes on the
 * NeoForge game bus.
 */
package com.soldarel.content.energy;

import com.soldarel.Soldarel;
import com.soldarel.ItemAvailability;
import com.soldarel.content.watergun.WaterGunItem;
import com.soldarel.content.watergun.WaterGunRefillRecipe;

import java.util.List;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.village.WandererTradesEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

public final class EnergyContent {
    /**
     * Giving durability also keeps each gun in its own stack.
     */
    public static final DeferredItem<WaterGunItem> WATER_GUN = Soldarel.ITEMS.register("cactus_water_gun", () -> new WaterGunItem(new Item.Properties().durability(256)));
    /**
     * The empty anonymous subclass is needed because the MobEffect constructor is not public;
     * 0x3388FF is the effect's RGB colour.
     */
    public static final DeferredHolder<MobEffect, MobEffect> DRENCHED = Soldarel.MOB_EFFECTS.register("drenched", () -> new MobEffect(MobEffectCategory.HARMFUL, 0x3388FF) {});
    public static final DeferredHolder<RecipeSerializer<?>, SimpleCraftingRecipeSerializer<WaterGunRefillRecipe>> REFILL =
            Soldarel.RECIPE_SERIALIZERS.register("water_gun_refill", () -> new SimpleCraftingRecipeSerializer<>(WaterGunRefillRecipe::new));

    public static final DeferredItem<Item> EMPTY_CAN = Soldarel.ITEMS.registerSimpleItem("empty_energy_can");
    /**
     * A durability of 3 makes each can a single-item stack with three uses tracked as damage.
     */
    public static final DeferredItem<EnergyDrinkItem> DRINK = Soldarel.ITEMS.register("monster_energy", () -> new EnergyDrinkItem(new Item.Properties().durability(3)));
    public static final DeferredItem<CrystalCanItem> CRYSTAL = Soldarel.ITEMS.register("crystal_energy", () -> new CrystalCanItem(new Item.Properties().stacksTo(16)));
    public static final DeferredItem<CrystalCanItem> FIRE = Soldarel.ITEMS.register("fiery_crystal_energy", () -> new CrystalCanItem(new Item.Properties().stacksTo(16)));

    /**
     * Both projectiles use a small hitbox, a tracking range of 4 chunks and position updates sent
     * every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ThrownEnergyCan>> THROWN_CAN = Soldarel.ENTITY_TYPES
            .register("thrown_energy_can", () -> EntityType.Builder.<ThrownEnergyCan>of(ThrownEnergyCan::new, MobCategory.MISC)
                    .sized(0.25F, 0.25F).clientTrackingRange(4).updateInterval(1).build("soldarel:thrown_energy_can"));
    public static final DeferredHolder<EntityType<?>, EntityType<EnergyShard>> SHARD = Soldarel.ENTITY_TYPES
            .register("energy_shard", () -> EntityType.Builder.<EnergyShard>of(EnergyShard::new, MobCategory.MISC)
                    .sized(0.15F, 0.15F).clientTrackingRange(4).updateInterval(1).build("soldarel:energy_shard"));

    public static void init(IEventBus bus) {
        bus.addListener(EnergyContent::creative);
        NeoForge.EVENT_BUS.addListener(EnergyContent::trades);
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // Items are added only to the mod's own tab, in the order creativeItems lists them.
        if (event.getTab() == Soldarel.SOLDAREL_TAB.get()) creativeItems().forEach(item -> event.accept(item.get()));
    }

    /**
     * Public so other code can reuse the same item list.
     */
    public static List<DeferredItem<? extends Item>> creativeItems() {
        return List.of(DRINK, EMPTY_CAN, CRYSTAL, FIRE, WATER_GUN);
    }

    private static void trades(WandererTradesEvent event) {
        // The offer sells one drink for 3 emeralds, with 12 uses, 5 experience and a 0.05 price
        // multiplier; returning null when the drink is unavailable means no offer is made.
        event.getGenericTrades().add((trader, random) -> ItemAvailability.canObtain(DRINK.get()) ? new MerchantOffer(new ItemCost(Items.EMERALD, 3), new ItemStack(DRINK.get()), 12, 5, 0.05F) : null);
    }
}

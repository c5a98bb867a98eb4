/*
 * Registers the vermin mob effect and two potions that apply it, puts the related items into a
 * creative tab, and adds the brewing steps that make the potions. The deferred registers have to
 * be attached to the mod event bus through init before their holders resolve. The brewing chain
 * turns an infested potion plus the sword content's shell into the vermin potion, and redstone
 * turns that into the long version.
 */
package com.soldarel.content.vermin;

import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.brewing.RegisterBrewingRecipesEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Vermin status effect, potions and brewing recipes. */
@EventBusSubscriber(modid = "soldarel")
public final class VerminContent {
    /**
     * Deferred registers under the "soldarel" namespace; their holders are only usable after init
     * attaches them to the bus.
     */
    private static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(Registries.MOB_EFFECT, "soldarel");
    private static final DeferredRegister<Potion> POTIONS =
            DeferredRegister.create(Registries.POTION, "soldarel");

    /**
     * A harmful effect with no behavior of its own beyond the colour; an anonymous subclass is
     * used to create it.
     */
    public static final DeferredHolder<MobEffect, MobEffect> EFFECT =
            EFFECTS.register("vermin", () -> new MobEffect(MobEffectCategory.HARMFUL, 0x718264) {
            });
    /**
     * 3600 ticks is three minutes at 20 ticks per second; the long potion's 9600 ticks is eight
     * minutes. Both use the base name "vermin" so they share naming.
     */
    public static final DeferredHolder<Potion, Potion> POTION = POTIONS.register("vermin",
            () -> new Potion("vermin", new MobEffectInstance(EFFECT, 3600)));
    public static final DeferredHolder<Potion, Potion> LONG_POTION = POTIONS.register("long_vermin",
            () -> new Potion("vermin", new MobEffectInstance(EFFECT, 9600)));

    private VerminContent() {
    }

    /**
     * Attaches both registers to the given bus and passes the same bus to the necklace, burrow and
     * sword content.
     */
    public static void init(IEventBus bus) {
        EFFECTS.register(bus);
        POTIONS.register(bus);
        VerminNecklaceContent.init(bus);
        VerminBurrowContent.init(bus);
        VerminSwordContent.init(bus);
    }

    public static void creative(Consumer<ItemStack> output) {
        VerminNecklaceContent.creative(output);
        output.accept(VerminSwordContent.SWORD.toStack());
        output.accept(VerminSwordContent.SHELL.toStack());
        // Each of the three bottle types gets a normal and a long stack, giving six potion stacks
        // after the necklace, sword and shell entries.
        for (var item : new Item[]{Items.POTION, Items.SPLASH_POTION, Items.LINGERING_POTION}) {
            output.accept(PotionContents.createItemStack(item, POTION));
            output.accept(PotionContents.createItemStack(item, LONG_POTION));
        }
    }

    @SubscribeEvent
    public static void brewing(RegisterBrewingRecipesEvent event) {
        // Infested plus shell makes the vermin potion, and vermin plus redstone makes the long
        // one; splash and lingering forms follow the brewing system's usual container conversions.
        event.getBuilder().addMix(Potions.INFESTED, VerminSwordContent.SHELL.get(), POTION);
        event.getBuilder().addMix(POTION, Items.REDSTONE, LONG_POTION);
    }
}

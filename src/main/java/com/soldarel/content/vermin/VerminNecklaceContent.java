/*
 * Registers the silverfish and endermite necklace items and answers whether an entity wears one,
 * first in the chest slot and then, when the curios mod is present, in its necklace slots through
 * VerminNecklaceCurios. init must run first: it records whether curios is loaded, and until then
 * every curios branch is skipped. Three handlers keep the curios armor bonus in sync: before each
 * entity tick, after it at lowest priority, and when the chest slot changes.
 */
package com.soldarel.content.vermin;

import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

@EventBusSubscriber(modid = "soldarel")
public final class VerminNecklaceContent {
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("soldarel");

    public static final DeferredItem<VerminNecklaceItem> SILVERFISH_NECKLACE = ITEMS.registerItem(
            "silverfish_necklace", VerminNecklaceItem::new);
    public static final DeferredItem<EndermiteNecklaceItem> ENDERMITE_NECKLACE = ITEMS.registerItem(
            "endermite_necklace", EndermiteNecklaceItem::new);

    /**
     * Checked before every VerminNecklaceCurios call, so that helper is reached only when curios
     * is loaded.
     */
    private static boolean curiosLoaded;

    private VerminNecklaceContent() { }

    public static void init(IEventBus bus) {
        ITEMS.register(bus);
        curiosLoaded = ModList.get().isLoaded("curios");
    }

    public static void creative(Consumer<ItemStack> output) {
        output.accept(SILVERFISH_NECKLACE.toStack());
        output.accept(ENDERMITE_NECKLACE.toStack());
    }

    public static boolean isNecklace(ItemStack stack) {
        // An instanceof test, so subclasses of VerminNecklaceItem count too.
        return stack.getItem() instanceof VerminNecklaceItem;
    }

    public static boolean worn(LivingEntity entity) {
        // The chest slot is checked first, and curios only when it holds no necklace.
        return isNecklace(entity.getItemBySlot(EquipmentSlot.CHEST))
                || curiosLoaded && VerminNecklaceCurios.worn(entity);
    }

    /**
     * Counts only curios necklace slots, never the chest slot; gives 0 without curios.
     */
    static int curiosLevel(LivingEntity entity, Holder<Enchantment> enchantment) {
        return curiosLoaded ? VerminNecklaceCurios.level(entity, enchantment) : 0;
    }

    public static boolean endermiteWorn(LivingEntity entity) {
        // Requires an EndermiteNecklaceItem in the chest slot or in a curios necklace slot.
        return entity.getItemBySlot(EquipmentSlot.CHEST).getItem() instanceof EndermiteNecklaceItem
                || curiosLoaded && VerminNecklaceCurios.endermiteWorn(entity);
    }

    @SubscribeEvent
    public static void beforeTick(EntityTickEvent.Pre event) {
        if (curiosLoaded && event.getEntity() instanceof LivingEntity entity) VerminNecklaceCurios.syncArmor(entity);
    }

    /**
     * Lowest priority puts this after other post-tick handlers, so the armor bonus is set right
     * after anything they changed.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void afterTick(EntityTickEvent.Post event) {
        if (curiosLoaded && event.getEntity() instanceof LivingEntity entity) VerminNecklaceCurios.syncArmor(entity);
    }

    @SubscribeEvent
    public static void equipmentChanged(LivingEquipmentChangeEvent event) {
        // Only chest changes matter, since the bonus depends on whether the chest slot holds a
        // necklace.
        if (curiosLoaded && event.getSlot() == EquipmentSlot.CHEST)
            VerminNecklaceCurios.syncArmor(event.getEntity());
    }
}

/*
 * Declares the block and entity-type tags for amusement facilities and merchants, and registers
 * the security hat (28 durability) and the handbook (stacks of one) through the shared item
 * register. init wires the creative-tab filler and the park network's listener onto the given bus,
 * then initialises security and the network.
 */
package com.soldarel.content.amusement;

import com.soldarel.Soldarel;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;

public final class AmusementContent {
    public static final TagKey<Block> FACILITIES = TagKey.create(Registries.BLOCK, Soldarel.id("amusement_facilities"));
    public static final TagKey<EntityType<?>> MERCHANTS = TagKey.create(Registries.ENTITY_TYPE, Soldarel.id("amusement_merchants"));
    public static final DeferredItem<SecurityHatItem> SECURITY_HAT = Soldarel.ITEMS.register("security_hat", () -> new SecurityHatItem(new Item.Properties().durability(28)));
    public static final DeferredItem<HandbookItem> BOOK = Soldarel.ITEMS.register("amusement_park_book", () -> new HandbookItem(new Item.Properties().stacksTo(1)));

    /**
     * List order is the order the two items are added to the tab.
     */
    public static List<DeferredItem<? extends Item>> creativeItems() {
        return List.of(SECURITY_HAT, BOOK);
    }

    public static void init(IEventBus bus) {
        // The event fires once per creative tab, so the check keeps these items out of every tab
        // but the mod's own.
        bus.addListener(BuildCreativeModeTabContentsEvent.class, e -> {
            if (e.getTab() == Soldarel.SOLDAREL_TAB.get()) creativeItems().forEach(e::accept);
        });
        // The event type for this listener is taken from the parameter of ParkNetwork.register.
        bus.addListener(ParkNetwork::register);
        AmusementSecurity.init();
        ParkNetwork.init();
    }

    private AmusementContent() {
    }
}

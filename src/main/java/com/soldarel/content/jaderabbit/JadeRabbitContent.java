/*
 * Registers the Rabbit's sound, entity types and items with the shared deferred registers, and
 * names a jukebox song and a damage type that are looked up by key from loaded data. init must run
 * on the mod event bus during setup so that JadeRelics initializes and the attribute and creative
 * tab listeners are attached. The attribute listener gives both living entity types their
 * attribute sets, and damageSource builds hits that use the Rabbit damage type.
 */
package com.soldarel.content.jaderabbit;

import com.soldarel.Soldarel;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.JukeboxSong;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

public final class JadeRabbitContent {
    private JadeRabbitContent() { }

    /**
     * A variable-range event scales its audible distance with playback volume instead of using a
     * fixed range.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> BATTLE_MUSIC = Soldarel.SOUND_EVENTS.register(
            "jade_rabbit_battle", () -> SoundEvent.createVariableRangeEvent(Soldarel.id("jade_rabbit_battle")));
    /**
     * This is only a key: a song with this id has to exist in data for the disc to be playable.
     */
    public static final ResourceKey<JukeboxSong> BATTLE_SONG = ResourceKey.create(
            Registries.JUKEBOX_SONG, Soldarel.id("jade_rabbit_battle"));
    public static final ResourceKey<DamageType> DAMAGE = ResourceKey.create(
            Registries.DAMAGE_TYPE, Soldarel.id("jade_rabbit_attack"));

    /**
     * clientTrackingRange is counted in chunks, and updateInterval 1 sends movement to clients
     * every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<JadeRabbit>> RABBIT =
            Soldarel.ENTITY_TYPES.register("jade_rabbit", () -> EntityType.Builder
                    .of(JadeRabbit::new, MobCategory.MONSTER)
                    .sized(0.8f, 1f)
                    .clientTrackingRange(12)
                    .updateInterval(1)
                    .build("soldarel:jade_rabbit"));

    public static final DeferredHolder<EntityType<?>, EntityType<GiantMooncake>> MOONCAKE_ENTITY =
            Soldarel.ENTITY_TYPES.register("giant_mooncake", () -> EntityType.Builder
                    .<GiantMooncake>of(GiantMooncake::new, MobCategory.MISC)
                    .sized(1f, 1f)
                    .clientTrackingRange(12)
                    .updateInterval(1)
                    .build("soldarel:giant_mooncake"));
    /**
     * The small drop is tracked over a shorter 8-chunk range and updated every second tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MooncakeDrop>> MOONCAKE_DROP =
            Soldarel.ENTITY_TYPES.register("jade_mooncake_drop", () -> EntityType.Builder
                    .<MooncakeDrop>of(MooncakeDrop::new, MobCategory.MISC)
                    .sized(0.25f, 0.25f)
                    .clientTrackingRange(8)
                    .updateInterval(2)
                    .build("soldarel:jade_mooncake_drop"));

    /**
     * Nutrition 3 with a modifier of 1/3 restores 3 × 1/3 × 2 = 2 saturation.
     */
    public static final DeferredItem<Item> MOONCAKE = Soldarel.ITEMS.registerSimpleItem(
            "mooncake",
            new Item.Properties().food(new FoodProperties.Builder()
                    .nutrition(3).saturationModifier(1f / 3f).build()));
    public static final DeferredItem<DeferredSpawnEggItem> SPAWN_EGG =
            Soldarel.ITEMS.register("jade_rabbit_spawn_egg", () -> new DeferredSpawnEggItem(
                    RABBIT, 0xCAD9C1, 0x90BC9F, new Item.Properties()));
    public static final DeferredItem<MidAutumnDebugItem> MID_AUTUMN_DEBUG =
            Soldarel.ITEMS.register("mid_autumn_debug", () -> new MidAutumnDebugItem(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)));
    public static final DeferredItem<Item> MUSIC_DISC =
            Soldarel.ITEMS.register("music_disc_jademoon", () -> new Item(new Item.Properties()
                    .stacksTo(1).rarity(Rarity.RARE).jukeboxPlayable(BATTLE_SONG)));

    public static void init(IEventBus modBus) {
        // Calling a static method forces JadeRelics to initialize, which runs its static field
        // initializers.
        JadeRelics.init();
        modBus.addListener(JadeRabbitContent::attributes);
        modBus.addListener(JadeRabbitContent::creative);
    }

    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(RABBIT.get(), JadeRabbit.createAttributes().build());
        // Each living entity type must have an attribute set registered here, or spawning it
        // fails; both come from their class's createAttributes builder.
        event.put(MOONCAKE_ENTITY.get(), GiantMooncake.createAttributes().build());
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // The mod's own tab is compared by instance and receives all six creative items, while
        // each vanilla tab is matched by key and gets one item.
        if (event.getTab() == Soldarel.SOLDAREL_TAB.get()) {
            for (DeferredItem<? extends Item> item : creativeItems()) event.accept(item.get());
        } else if (event.getTabKey() == CreativeModeTabs.SPAWN_EGGS) event.accept(SPAWN_EGG.get());
        else if (event.getTabKey() == CreativeModeTabs.FOOD_AND_DRINKS) event.accept(MOONCAKE.get());
        else if (event.getTabKey() == CreativeModeTabs.TOOLS_AND_UTILITIES) event.accept(MUSIC_DISC.get());
    }

    public static List<DeferredItem<? extends Item>> creativeItems() {
        // The order of this list is the order in which the items appear in the mod's tab.
        return List.of(MOONCAKE, SPAWN_EGG, MID_AUTUMN_DEBUG, MUSIC_DISC, JadeRelics.JADE_FOOT, JadeRelics.MEDALLION);
    }

    public static DamageSource damageSource(Entity direct, Entity cause) {
        // Resolves the damage type through the direct entity's registry access, and
        // getHolderOrThrow throws if no damage type with this key is loaded; direct is the entity
        // that lands the hit and cause is the one credited.
        return new DamageSource(direct.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(DAMAGE), direct, cause);
    }
}

/*
 * Registers the piggy furnace content through the mod's deferred registers. This covers a full and
 * a little block of one class told apart by a flag, an item for the full block only, and a single
 * block entity type shared by both blocks. It also registers a menu type, a falling entity and a
 * pig entity, a long-valued data component and a sound. The suppliers call get() on earlier
 * holders such as BLOCK and SMALL, so they rely on blocks being registered before items and block
 * entity types. init must be given the mod event bus so the pig gets its attributes and the item
 * appears in the mod tab.
 */
package com.soldarel.content.piggyfurnace;

import com.mojang.serialization.Codec;
import com.soldarel.Soldarel;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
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

/** The piggy furnace, its little offspring, the launched baby, the furnace pig, the tiny-item component and sound. */
public final class PiggyFurnaceContent {
    private PiggyFurnaceContent() { }

    public static final DeferredBlock<PiggyFurnaceBlock> BLOCK = Soldarel.BLOCKS.register("piggy_furnace",
            () -> new PiggyFurnaceBlock(false, properties()));
    /**
     * The little furnace uses noOcclusion, so it does not hide the faces of neighbouring blocks.
     * Unlike BLOCK, it gets no BlockItem here.
     */
    public static final DeferredBlock<PiggyFurnaceBlock> SMALL = Soldarel.BLOCKS.register("little_piggy_furnace",
            () -> new PiggyFurnaceBlock(true, properties().noOcclusion()));
    public static final DeferredItem<BlockItem> ITEM = Soldarel.ITEMS.register("piggy_furnace",
            () -> new BlockItem(BLOCK.get(), new Item.Properties()));
    /**
     * One block entity type is valid on both blocks, so a PiggyFurnaceBlockEntity can sit in
     * either. build(null) attaches no data fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PiggyFurnaceBlockEntity>> ENTITY =
            Soldarel.BLOCK_ENTITY_TYPES.register("piggy_furnace",
                    () -> BlockEntityType.Builder.of(PiggyFurnaceBlockEntity::new, BLOCK.get(), SMALL.get()).build(null));
    /**
     * IMenuTypeExtension.create makes the client build the menu with the constructor that takes a
     * RegistryFriendlyByteBuf, so the opener's extra data reaches PiggyFurnaceMenu.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<PiggyFurnaceMenu>> MENU =
            Soldarel.MENU_TYPES.register("piggy_furnace", () -> IMenuTypeExtension.create(PiggyFurnaceMenu::new));
    /** A little furnace launched by its courting parents. */
    public static final DeferredHolder<EntityType<?>, EntityType<PiggyFallingEntity>> FALLING =
            Soldarel.ENTITY_TYPES.register("piggy_falling_furnace", () -> EntityType.Builder
                    .<PiggyFallingEntity>of(PiggyFallingEntity::new, MobCategory.MISC)
                    .sized(0.98F, 0.98F)
                    .clientTrackingRange(10)
                    .updateInterval(20)
                    .build("soldarel:piggy_falling_furnace"));
    /** The pig born of a furnace and a pig, carrying a little furnace for a head. */
    public static final DeferredHolder<EntityType<?>, EntityType<PiggyFurnacePig>> PIG =
            Soldarel.ENTITY_TYPES.register("piggy_furnace_pig", () -> EntityType.Builder
                    .<PiggyFurnacePig>of(PiggyFurnacePig::new, MobCategory.CREATURE)
                    .sized(0.9F, 0.9F)
                    .clientTrackingRange(10)
                    .build("soldarel:piggy_furnace_pig"));
    /** Output of a little furnace: the game time at which it is full size again, or -1 while it waits for a hand. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Long>> TINY =
            Soldarel.DATA_COMPONENTS.register("piggy_tiny", () -> DataComponentType.<Long>builder()
                    .persistent(Codec.LONG).networkSynchronized(ByteBufCodecs.VAR_LONG).build());
    /**
     * The sound is variable-range, so its audible distance follows the volume it is played at.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> TAKEOUT = Soldarel.SOUND_EVENTS.register(
            "piggy_furnace_takeout", () -> SoundEvent.createVariableRangeEvent(Soldarel.id("piggy_furnace_takeout")));

    private static BlockBehaviour.Properties properties() {
        // Light level is 13 while the LIT property is true and 0 otherwise. Every block built from
        // these properties therefore needs LIT in its state, which holds for both
        // PiggyFurnaceBlock instances registered above.
        return BlockBehaviour.Properties.of().strength(3.5F).requiresCorrectToolForDrops().sound(SoundType.STONE)
                .lightLevel(state -> state.getValue(PiggyFurnaceBlock.LIT) ? 13 : 0);
    }

    /** The furnace pig's attributes (a pig's) and the furnace item in the mod's creative tab. */
    public static void init(IEventBus modBus) {
        // A living entity type needs its attributes registered, or it cannot be created. The
        // furnace pig reuses a plain pig's attributes unchanged.
        modBus.addListener((EntityAttributeCreationEvent event) -> event.put(PIG.get(), Pig.createAttributes().build()));
        modBus.addListener((BuildCreativeModeTabContentsEvent event) -> {
            // The event fires for every creative tab. Only the mod's own tab receives the full
            // furnace item, since the little furnace has no item to add.
            if (event.getTab() == Soldarel.SOLDAREL_TAB.get()) event.accept(ITEM.get());
        });
    }
}

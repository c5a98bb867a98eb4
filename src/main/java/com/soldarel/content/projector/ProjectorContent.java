/*
 * Registers the projector block, its block item, blank and inscribed runes, the seven upgrade
 * items, the portable projector item with its data component and menu type, and the block entity
 * type, all through the shared deferred registers in Soldarel. init must receive the mod event
 * bus; it initialises the projectionist content, registers both payload sets and adds items to the
 * Soldarel creative tab.
 */
package com.soldarel.content.projector;

import com.soldarel.Soldarel;
import com.soldarel.content.projector.illager.ProjectionistContent;

import java.util.List;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.IContainerFactory;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

public final class ProjectorContent {
	/**
	 * The block emits light level 10 while LIT is true, the state that ProjectorBlockEntity
	 * toggles while casting or while a projection is live.
	 */
	public static final DeferredBlock<ProjectorBlock> BLOCK = Soldarel.BLOCKS.register("monster_projector", () -> new ProjectorBlock(BlockBehaviour.Properties.of()
			.strength(5F, 9F).requiresCorrectToolForDrops().noOcclusion().sound(SoundType.METAL)
			.lightLevel(state -> state.getValue(ProjectorBlock.LIT) ? 10 : 0)));
	public static final DeferredItem<BlockItem> ITEM = Soldarel.ITEMS.register("monster_projector", () -> new BlockItem(BLOCK.get(), new Item.Properties().rarity(Rarity.EPIC)));
	public static final DeferredItem<Item> BLANK_RUNE = Soldarel.ITEMS.register("blank_inscription_rune", () -> new Item(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));
	public static final DeferredItem<InscribedRuneItem> RUNE = Soldarel.ITEMS.register("inscribed_rune", () -> new InscribedRuneItem(new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));
	public static final DeferredItem<ProjectorUpgradeItem> REALISTIC = upgrade("realistic", ProjectorUpgradeItem.Kind.REALISTIC);
	public static final DeferredItem<ProjectorUpgradeItem> EXHIBIT = upgrade("exhibit", ProjectorUpgradeItem.Kind.EXHIBIT);
	public static final DeferredItem<ProjectorUpgradeItem> TEMPORARY = upgrade("temporary", ProjectorUpgradeItem.Kind.TEMPORARY);
	public static final DeferredItem<ProjectorUpgradeItem> COMPLETE = upgrade("complete", ProjectorUpgradeItem.Kind.COMPLETE);
	public static final DeferredItem<ProjectorUpgradeItem> SCALE = upgrade("scale", ProjectorUpgradeItem.Kind.SCALE);
	public static final DeferredItem<ProjectorUpgradeItem> LOOP = upgrade("loop", ProjectorUpgradeItem.Kind.LOOP);
	public static final DeferredItem<ProjectorUpgradeItem> SELF = upgrade("self", ProjectorUpgradeItem.Kind.SELF);
	public static final DeferredItem<PortableProjectorItem> PORTABLE = Soldarel.ITEMS.register("portable_projector", PortableProjectorItem::new);
	/**
	 * Stores a CompoundTag that PortableProjectorData.validate checks when decoded from disk and
	 * that PortableProjectorData.STREAM_CODEC sends to clients.
	 */
	public static final DeferredHolder<DataComponentType<?>, DataComponentType<CompoundTag>> PORTABLE_DATA = Soldarel.DATA_COMPONENTS.register("portable_projector", () -> DataComponentType.<CompoundTag>builder()
			.persistent(CompoundTag.CODEC.validate(PortableProjectorData::validate))
			.networkSynchronized(PortableProjectorData.STREAM_CODEC).build());
	public static final DeferredHolder<MenuType<?>, MenuType<PortableProjectorMenu>> PORTABLE_MENU = Soldarel.MENU_TYPES.register("portable_projector", () -> new MenuType<>((IContainerFactory<PortableProjectorMenu>) PortableProjectorMenu::new, FeatureFlags.VANILLA_SET));
	/**
	 * Registers an item named "projector_upgrade_" plus id; for example, "loop" gives
	 * projector_upgrade_loop.
	 */
	private static DeferredItem<ProjectorUpgradeItem> upgrade(String id, ProjectorUpgradeItem.Kind kind) {
		return Soldarel.ITEMS.register("projector_upgrade_" + id, () -> new ProjectorUpgradeItem(kind));
	}
	/**
	 * The block entity type is valid only on BLOCK, and build(null) supplies no data fixer type.
	 */
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ProjectorBlockEntity>> ENTITY = Soldarel.BLOCK_ENTITY_TYPES.register(
			"monster_projector", () -> BlockEntityType.Builder.of(ProjectorBlockEntity::new, BLOCK.get()).build(null));

	/**
	 * Sets the creative tab order; the inscribed rune is not listed, only the blank rune.
	 */
	public static List<DeferredItem<? extends Item>> creativeItems() {
		return List.of(ITEM, BLANK_RUNE, REALISTIC, EXHIBIT, TEMPORARY, COMPLETE, SCALE, LOOP, SELF, PORTABLE, ProjectionistContent.EGG);
	}

	public static void init(IEventBus modBus) {
		ProjectionistContent.init(modBus);
		modBus.addListener(ProjectionPayloads::register);
		modBus.addListener(PortableProjectionPayloads::register);
		modBus.addListener((BuildCreativeModeTabContentsEvent event) -> {
			// Filters by tab so the items appear only in the Soldarel tab, not in every tab the
			// event is fired for.
			if (event.getTab() == Soldarel.SOLDAREL_TAB.get()) creativeItems().forEach(item -> event.accept(item.get()));
		});
	}
	private ProjectorContent() {
	}
}

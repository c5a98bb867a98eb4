/*
 * Registers the pegboard feature's block, items, menu types, recipe serializers and block entity
 * type through the deferred registers held by Soldarel, and keeps each as a static holder that
 * other code resolves with get(). Most bead items share PegboardItem and differ only by a Kind
 * value and stack limit, which the item helper supplies. Each register call runs when this class
 * is first initialized, so that must happen before the deferred registers fire their registration
 * events. init hooks in villager setup and a creative-tab listener that uses the fixed list from
 * creativeItems.
 */
package com.soldarel.content.pegboard;

import com.soldarel.Soldarel;

import java.util.List;

import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

public final class PegboardContent {
    /**
     * noOcclusion marks the table as not hiding neighbouring faces, so blocks behind its open
     * parts still render.
     */
    public static final DeferredBlock<PegboardTableBlock> TABLE = Soldarel.BLOCKS.register(
        "pegboard_table",
        () -> new PegboardTableBlock(
            BlockBehaviour.Properties.of().strength(2.5F).sound(SoundType.WOOD).noOcclusion()));
    /**
     * Shares the block's id, and resolves TABLE only inside the supplier, which runs after the
     * block registry has been filled.
     */
    public static final DeferredItem<BlockItem> TABLE_ITEM = Soldarel.ITEMS.register(
        "pegboard_table",
        () -> new BlockItem(TABLE.get(), new Item.Properties()));
    /**
     * All four board sizes stack to 64; board maps a numeric size back to one of these holders.
     */
    public static final DeferredItem<PegboardItem> BOARD_16 = item("pegboard_16", PegboardItem.Kind.BOARD_16, 64);
    public static final DeferredItem<PegboardItem> BOARD_32 = item("pegboard_32", PegboardItem.Kind.BOARD_32, 64);
    public static final DeferredItem<PegboardItem> BOARD_64 = item("pegboard_64", PegboardItem.Kind.BOARD_64, 64);
    public static final DeferredItem<PegboardItem> BOARD_128 = item("pegboard_128", PegboardItem.Kind.BOARD_128, 64);
    /**
     * Boxes and artwork stack to 1, while bags, empty bags, boards and paper stack to 64.
     */
    public static final DeferredItem<PegboardItem> BOX = item("bead_box", PegboardItem.Kind.BOX, 1);
    public static final DeferredItem<PegboardItem> BOX_PLUS = item("bead_box_plus", PegboardItem.Kind.BOX_PLUS, 1);
    public static final DeferredItem<PegboardItem> BAG = item("bead_bag", PegboardItem.Kind.BAG, 64);
    public static final DeferredItem<PegboardItem> EMPTY_BAG = item("empty_bead_bag", PegboardItem.Kind.EMPTY_BAG, 64);
    /**
     * A plain item with no behaviour of its own in this class.
     */
    public static final DeferredItem<Item> REFRESH = Soldarel.ITEMS.register(
        "bead_trade_refresh",
        () -> new Item(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<BeadSearchItem> SEARCH = Soldarel.ITEMS.register(
        "bead_search",
        () -> new BeadSearchItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<BeadSpeakerItem> SPEAKER = Soldarel.ITEMS.register(
        "bead_speaker",
        () -> new BeadSpeakerItem(new Item.Properties().stacksTo(1)));
    /**
     * IMenuTypeExtension.create lets the menu constructor receive a buffer sent by the server when
     * the menu opens.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<BeadSpeakerMenu>> SPEAKER_MENU =
        Soldarel.MENU_TYPES.register("bead_speaker", () -> IMenuTypeExtension.create(BeadSpeakerMenu::new));
    public static final DeferredItem<PegboardItem> PAPER = item("ironing_paper", PegboardItem.Kind.PAPER, 64);
    public static final DeferredItem<BeadPatternPaper> PATTERN_PAPER = Soldarel.ITEMS.register(
        "bead_pattern_paper",
        () -> new BeadPatternPaper(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<PegboardItem> ARTWORK = item("bead_artwork", PegboardItem.Kind.ARTWORK, 1);
    /**
     * Giving the item durability also limits its stack to one.
     */
    public static final DeferredItem<BeadIronItem> IRON = Soldarel.ITEMS.register(
        "bead_iron",
        () -> new BeadIronItem(new Item.Properties().durability(256)));
    public static final DeferredItem<Item> MYSTERY_BAG = Soldarel.ITEMS.register(
        "mystery_bead_bag",
        () -> new Item(new Item.Properties().durability(80)));
    public static final DeferredHolder<RecipeSerializer<?>, BeadSmithingRecipe.Serializer> DECORATION_SMITHING =
        Soldarel.RECIPE_SERIALIZERS.register("bead_decoration", BeadSmithingRecipe.Serializer::new);
    public static final DeferredHolder<RecipeSerializer<?>, BeadBoxPlusRecipe.Serializer> BOX_PLUS_RECIPE =
        Soldarel.RECIPE_SERIALIZERS.register("bead_box_plus", BeadBoxPlusRecipe.Serializer::new);
    /**
     * SimpleCraftingRecipeSerializer builds the recipe from only its crafting category, so the
     * recipe has no other stored fields.
     */
    public static final DeferredHolder<RecipeSerializer<?>, SimpleCraftingRecipeSerializer<BeadDuplicationRecipe>>
        DUPLICATION = Soldarel.RECIPE_SERIALIZERS.register(
        "bead_duplication",
        () -> new SimpleCraftingRecipeSerializer<>(BeadDuplicationRecipe::new));
    /**
     * The table is the only block this entity type accepts; build(null) passes no data fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PegboardTableBlockEntity>> BLOCK_ENTITY =
        Soldarel.BLOCK_ENTITY_TYPES.register(
            "pegboard_table",
            () -> BlockEntityType.Builder.of(
                PegboardTableBlockEntity::new,
                TABLE.get()).build(null));
    public static final DeferredHolder<MenuType<?>, MenuType<PegboardMenu>> MENU = Soldarel.MENU_TYPES.register(
        "pegboard_table",
        () -> IMenuTypeExtension.create(PegboardMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<BeadSearchMenu>> SEARCH_MENU =
        Soldarel.MENU_TYPES.register("bead_search", () -> IMenuTypeExtension.create(BeadSearchMenu::new));

    /**
     * Every item made here is a PegboardItem whose behaviour is chosen by kind.
     */
    private static DeferredItem<PegboardItem> item(String id, PegboardItem.Kind kind, int max) {
        return Soldarel.ITEMS.register(id, () -> new PegboardItem(new Item.Properties().stacksTo(max), kind));
    }

    /**
     * Only 128, 64 and 32 pick their matching board; any other value, such as 0, 16 or 48, falls
     * through to BOARD_16.
     */
    public static Item board(int size) {
        return size == 128 ? BOARD_128.get()
            : size == 64 ? BOARD_64.get()
            : size == 32 ? BOARD_32.get() : BOARD_16.get();
    }

    public static void init(IEventBus bus) {
        PegboardVillagers.init(bus);
        bus.addListener((BuildCreativeModeTabContentsEvent event) -> {
            // Any tab whose key is in the soldarel namespace gets the full list, so each such tab
            // receives every entry.
            if (!event.getTabKey().location().getNamespace().equals("soldarel")) return;
            creativeItems().forEach(item -> event.accept(item.get()));
        });
    }

    /**
     * REFRESH, PATTERN_PAPER and ARTWORK are not listed, so they never appear in the creative
     * tabs. A new immutable list is built on each call.
     */
    public static List<DeferredItem<? extends Item>> creativeItems() {
        return List.of(
            TABLE_ITEM,
            BOARD_16,
            BOARD_32,
            BOARD_64,
            BOARD_128,
            BOX,
            BOX_PLUS,
            BAG,
            EMPTY_BAG,
            PAPER,
            IRON,
            SEARCH,
            MYSTERY_BAG,
            SPEAKER);
    }

    private PegboardContent() {
    }
}

/*
 * Shared constants and helpers for the snack cart code. OFFER_ROWS sizes the block entity's sign
 * arrays and the menu rows, defaultSnack gives each row's fallback item, and isFoodOrDrink gates
 * both sale items and menu templates. init must be called with the mod event bus so the vendor
 * entity type gets its attributes.
 */
package com.soldarel.content.snackcart;

import com.soldarel.Soldarel;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

/** Registers the snack cart's items, block, block entity, menu and vendor mob, and its food predicate. */
public final class SnackCartContent {
    /**
     * Rows 0 and 1, each with a default snack in defaultSnack.
     */
    public static final int OFFER_ROWS = 2;
    /**
     * Price shown and charged for an unconfigured row's default snack.
     */
    public static final int DEFAULT_PRICE = 1;

    public static final DeferredItem<Item> POPCORN = Soldarel.ITEMS.register("popcorn", () -> new Item(new Item.Properties()
            .food(new FoodProperties.Builder().nutrition(3).saturationModifier(0.3F).build())));
    public static final DeferredItem<Item> COTTON_CANDY = Soldarel.ITEMS.register("cotton_candy", () -> new Item(new Item.Properties()
            .food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.2F).build())));
    /** Shares the block, menu and inventory logic of the ring table. */
    public static final DeferredBlock<SnackCartBlock> TABLE = Soldarel.BLOCKS.register("snack_cart", () -> new SnackCartBlock(
            BlockBehaviour.Properties.of().strength(2.5F).sound(SoundType.WOOD).noOcclusion()));
    public static final DeferredItem<BlockItem> TABLE_ITEM = Soldarel.ITEMS.register("snack_cart", () -> new BlockItem(TABLE.get(), new Item.Properties()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SnackCartBlockEntity>> TABLE_ENTITY =
            Soldarel.BLOCK_ENTITY_TYPES.register("snack_cart", () -> BlockEntityType.Builder.of(SnackCartBlockEntity::new, TABLE.get()).build(null));
    /**
     * The client builds the menu through the buffer constructor, which reads the block position.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<SnackCartMenu>> MENU = Soldarel.MENU_TYPES.register("snack_cart", () -> IMenuTypeExtension.create(SnackCartMenu::new));
    /**
     * Sized like a villager, 0.6 wide and 1.95 tall.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SnackVendor>> VENDOR = Soldarel.ENTITY_TYPES.register("snack_vendor", () -> EntityType.Builder.of(SnackVendor::new, MobCategory.CREATURE)
            .sized(0.6F, 1.95F)
            .clientTrackingRange(10)
            .build("soldarel:snack_vendor"));

    public static boolean isFoodOrDrink(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        UseAnim animation = stack.getUseAnimation();
        // Accepts a food component or an eat or drink use animation, so potions qualify without
        // food data. Empty stacks never do.
        return stack.has(DataComponents.FOOD) || animation == UseAnim.EAT || animation == UseAnim.DRINK;
    }

    public static ItemStack defaultSnack(int row) {
        return switch (row) {
            case 0 -> new ItemStack(POPCORN.get());
            case 1 -> new ItemStack(COTTON_CANDY.get());
            // Rows other than 0 and 1 have no default, so no default offer shows for them.
            default -> ItemStack.EMPTY;
        };
    }

    public static List<DeferredItem<? extends Item>> creativeItems() {
        return List.of(TABLE_ITEM, POPCORN, COTTON_CANDY);
    }

    public static void init(IEventBus modBus) {
        // The vendor uses plain villager attributes.
        modBus.addListener((EntityAttributeCreationEvent event) -> event.put(VENDOR.get(), Villager.createAttributes().build()));
    }

    private SnackCartContent() {
    }
}

/*
 * Defines a shapeless crafting recipe that changes a binocular stack's maximum zoom by one step.
 * The grid must hold exactly one binoculars and exactly one modifier and nothing else. A glass
 * pane from the tag adds 10 tenths and tinted glass removes 10. matches rejects any result outside
 * 0–80, and assemble repeats the lookup and writes the clamped value onto a copy.
 */
package com.soldarel.content;

import com.soldarel.Soldarel;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

public final class BinocularsZoomRecipe extends CustomRecipe {
    /**
     * Each craft changes the maximum zoom by 10 tenths, which is 1.0x.
     */
    public static final int STEP_TENTHS = 10;
    public static final TagKey<Item> GLASS_PANES = TagKey.create(
            Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("soldarel", "binocular_zoom_glass")
    );

    public BinocularsZoomRecipe(CraftingBookCategory category) {
        super(category);
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        ItemStack binoculars = findBase(input);
        int modifier = findModifier(input);
        // Requiring exactly two non-empty slots allows only the binoculars and one modifier.
        if (binoculars.isEmpty() || modifier == 0 || countNonEmpty(input) != 2) return false;
        // For example, a maximum of 80 plus a pane gives 90, and 0 with tinted glass gives -10;
        // neither matches.
        int next = BinocularsItem.getMaxZoomTenths(binoculars) + modifier;
        return next >= BinocularsItem.MIN_ZOOM_TENTHS && next <= BinocularsItem.ABSOLUTE_MAX_ZOOM_TENTHS;
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        ItemStack binoculars = findBase(input);
        int modifier = findModifier(input);
        if (binoculars.isEmpty() || modifier == 0) return ItemStack.EMPTY;

        // The copy keeps the stack's other components, such as the current zoom, at count 1.
        ItemStack result = binoculars.copyWithCount(1);
        // Clamping keeps the result in range even if assemble runs without a prior matches check.
        int next = Mth.clamp(
                BinocularsItem.getMaxZoomTenths(binoculars) + modifier,
                BinocularsItem.MIN_ZOOM_TENTHS,
                BinocularsItem.ABSOLUTE_MAX_ZOOM_TENTHS
        );
        result.set(Soldarel.BINOCULAR_MAX_ZOOM.get(), next);
        return result;
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        // The grid needs at least two slots to hold both items.
        return width >= 1 && height >= 1 && width * height >= 2;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return new ItemStack(Soldarel.BINOCULARS.get());
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return Soldarel.BINOCULARS_ZOOM.get();
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        return NonNullList.of(
                Ingredient.EMPTY,
                Ingredient.of(Soldarel.BINOCULARS.get()),
                Ingredient.of(GLASS_PANES)
        );
    }

    private static int countNonEmpty(CraftingInput input) {
        int count = 0;
        for (ItemStack stack : input.items()) {
            if (!stack.isEmpty()) count++;
        }
        return count;
    }

    /**
     * This returns the single binoculars stack, or an empty stack if a second binoculars or any
     * non-modifier item is present.
     */
    private static ItemStack findBase(CraftingInput input) {
        ItemStack found = ItemStack.EMPTY;
        for (ItemStack stack : input.items()) {
            if (stack.is(Soldarel.BINOCULARS.get())) {
                if (!found.isEmpty()) return ItemStack.EMPTY;
                found = stack;
            } else if (!stack.isEmpty() && !isModifier(stack)) {
                return ItemStack.EMPTY;
            }
        }
        return found;
    }

    /**
     * This returns +10 or -10 for exactly one modifier, and 0 when there is none, two of them, or
     * an unknown item; for example, a pane plus tinted glass gives 0.
     */
    private static int findModifier(CraftingInput input) {
        int modifier = 0;
        for (ItemStack stack : input.items()) {
            if (stack.isEmpty() || stack.is(Soldarel.BINOCULARS.get())) continue;
            // The pane tag is checked first, so an item that is both tagged and tinted glass
            // counts as +10.
            int candidate = stack.is(GLASS_PANES)
                    ? STEP_TENTHS
                    : stack.is(Items.TINTED_GLASS) ? -STEP_TENTHS : 0;
            if (candidate == 0 || modifier != 0) return 0;
            modifier = candidate;
        }
        return modifier;
    }

    private static boolean isModifier(ItemStack stack) {
        // findBase uses this so that modifiers are not treated as foreign items.
        return stack.is(GLASS_PANES) || stack.is(Items.TINTED_GLASS);
    }
}

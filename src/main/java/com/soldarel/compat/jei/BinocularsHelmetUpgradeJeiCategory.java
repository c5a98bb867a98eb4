/*
 * Defines the recipe viewer category for binoculars helmet upgrades, showing a plain helmet plus
 * one material giving the upgraded helmet. Each page renders one BinocularsHelmetUpgradeJeiRecipe:
 * setRecipe places its three stacks on one row and draw adds the plus sign and arrow between them.
 */
package com.soldarel.compat.jei;

import com.soldarel.Soldarel;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class BinocularsHelmetUpgradeJeiCategory implements IRecipeCategory<BinocularsHelmetUpgradeJeiRecipe> {
	public static final RecipeType<BinocularsHelmetUpgradeJeiRecipe> RECIPE_TYPE =
			new RecipeType<>(Soldarel.id("binoculars_helmet_upgrade"), BinocularsHelmetUpgradeJeiRecipe.class);
	/**
	 * Canvas size for each page; all three slots share y 19 so they sit on a single row inside it.
	 */
	private static final int WIDTH = 116;
	private static final int HEIGHT = 54;

	private final IDrawable background;
	private final IDrawable icon;
	private final IDrawable plus;
	private final IDrawable arrow;

	/**
	 * The four drawables are built once per category instance and reused for every page drawn.
	 */
	public BinocularsHelmetUpgradeJeiCategory(IJeiHelpers helpers) {
		this.background = helpers.getGuiHelper().createBlankDrawable(WIDTH, HEIGHT);
		this.icon = helpers.getGuiHelper().createDrawableItemStack(
				new ItemStack(Soldarel.BINOCULARS_HELMET.get()));
		this.plus = helpers.getGuiHelper().getRecipePlusSign();
		this.arrow = helpers.getGuiHelper().getRecipeArrow();
	}

	@Override
	public RecipeType<BinocularsHelmetUpgradeJeiRecipe> getRecipeType() {
		return RECIPE_TYPE;
	}

	@Override
	public Component getTitle() {
		return Component.translatable("recipe.soldarel.binoculars_helmet_upgrade");
	}

	@Override
	public IDrawable getBackground() {
		return background;
	}

	@Override
	public IDrawable getIcon() {
		return icon;
	}

	@Override
	public void setRecipe(IRecipeLayoutBuilder builder, BinocularsHelmetUpgradeJeiRecipe recipe, IFocusGroup focuses) {
		builder.addInputSlot(10, 19)
				.setStandardSlotBackground()
				.addItemStack(recipe.helmet());
		builder.addInputSlot(42, 19)
				.setStandardSlotBackground()
				.addItemStack(recipe.material());
		builder.addOutputSlot(94, 19)
				.setOutputSlotBackground()
				.addItemStack(recipe.result());
	}

	@Override
	public void draw(BinocularsHelmetUpgradeJeiRecipe recipe, IRecipeSlotsView slots, GuiGraphics graphics, double mouseX, double mouseY) {
		// The plus sits between the helmet at x 10 and the material at x 42, and the arrow between
		// the material and the output at x 94.
		plus.draw(graphics, 34, 22);
		arrow.draw(graphics, 72, 21);
	}
}

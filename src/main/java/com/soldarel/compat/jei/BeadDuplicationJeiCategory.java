/*
 * Defines a recipe viewer category showing that a pegboard bead bag plus a mystery bag yields two
 * of the same bag. Each Example holds only the shown bag; setRecipe lays out both inputs and the
 * doubled output, and draw adds the plus sign, arrow and a wrapped hint under the slots.
 */
package com.soldarel.compat.jei;

import com.soldarel.Soldarel;
import com.soldarel.content.pegboard.PegboardContent;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class BeadDuplicationJeiCategory implements IRecipeCategory<BeadDuplicationJeiCategory.Example> {
	public static final RecipeType<Example> TYPE = new RecipeType<>(Soldarel.id("bead_duplication"), Example.class);
	private final IDrawable background;
	private final IDrawable icon;
	private final IDrawable plus;
	private final IDrawable arrow;

	public BeadDuplicationJeiCategory(IJeiHelpers helpers) {
		IGuiHelper gui = helpers.getGuiHelper();
		// The 160 by 90 area leaves room below the slot row at y 5 for the hint text drawn at y
		// 30.
		this.background = gui.createBlankDrawable(160, 90);
		this.icon = gui.createDrawableItemStack(new ItemStack(PegboardContent.MYSTERY_BAG.get()));
		this.plus = gui.getRecipePlusSign();
		this.arrow = gui.getRecipeArrow();
	}

	@Override
	public RecipeType<Example> getRecipeType() {
		return TYPE;
	}

	@Override
	public Component getTitle() {
		return Component.translatable("recipe.soldarel.bead_duplication");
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
	public void setRecipe(IRecipeLayoutBuilder builder, Example recipe, IFocusGroup focuses) {
		builder.addInputSlot(10, 5).setStandardSlotBackground().addItemStack(recipe.bag());
		builder.addInputSlot(48, 5).setStandardSlotBackground()
				.addItemStack(new ItemStack(PegboardContent.MYSTERY_BAG.get()));
		// The output is the example's own bag with count 2, so each color's page shows its
		// matching doubled result.
		builder.addOutputSlot(110, 5).setOutputSlotBackground().addItemStack(recipe.bag().copyWithCount(2));
	}

	@Override
	public void draw(Example recipe, IRecipeSlotsView slots, GuiGraphics graphics, double mouseX, double mouseY) {
		plus.draw(graphics, 32, 8);
		arrow.draw(graphics, 78, 7);
		// Wraps the hint to 152 pixels starting 4 in, keeping it inside the 160-wide background;
		// 0x404040 is the text color.
		graphics.drawWordWrap(Minecraft.getInstance().font,
				Component.translatable("recipe.soldarel.bead_duplication.hint"), 4, 30, 152, 0x404040);
	}

	public record Example(ItemStack bag) {
	}
}

/*
 * Registers the mod's two recipe viewer categories and fills them with generated example pages.
 * Helmet upgrade pages come one per BinocularsHelmetUpgrade value, and bead duplication pages one
 * per color index from 0 to 290.
 */
package com.soldarel.compat.jei;

import com.soldarel.Soldarel;
import com.soldarel.content.BinocularsHelmetItem;
import com.soldarel.content.BinocularsHelmetUpgrade;
import com.soldarel.content.pegboard.PegboardItem;

import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

@JeiPlugin
public final class SoldarelJeiPlugin implements IModPlugin {
	private static final ResourceLocation PLUGIN_UID = Soldarel.id("jei_plugin");

	@Override
	public ResourceLocation getPluginUid() {
		return PLUGIN_UID;
	}

	@Override
	public void registerCategories(IRecipeCategoryRegistration registration) {
		registration.addRecipeCategories(new BinocularsHelmetUpgradeJeiCategory(registration.getJeiHelpers()));
		registration.addRecipeCategories(new BeadDuplicationJeiCategory(registration.getJeiHelpers()));
	}

	@Override
	public void registerRecipes(IRecipeRegistration registration) {
		List<BinocularsHelmetUpgradeJeiRecipe> recipes = Arrays.stream(BinocularsHelmetUpgrade.values())
				.map(SoldarelJeiPlugin::createRecipe)
				.toList();
		registration.addRecipes(BinocularsHelmetUpgradeJeiCategory.RECIPE_TYPE, recipes);
		// IntStream.range excludes its end, so 291 gives color indices 0 through 290, each a bag
		// built by PegboardItem.bag with 160 as its second argument.
		registration.addRecipes(BeadDuplicationJeiCategory.TYPE, IntStream.range(0, 291)
				.mapToObj(color -> new BeadDuplicationJeiCategory.Example(PegboardItem.bag(color, 160)))
				.toList());
	}

	private static BinocularsHelmetUpgradeJeiRecipe createRecipe(BinocularsHelmetUpgrade upgrade) {
		ItemStack helmet = new ItemStack(Soldarel.BINOCULARS_HELMET.get());
		// The result is a copy, so installing the upgrade leaves the input helmet shown on the
		// same page unchanged.
		ItemStack result = helmet.copy();
		BinocularsHelmetItem.installUpgrade(result, upgrade);
		return new BinocularsHelmetUpgradeJeiRecipe(helmet, upgrade.materialStack(), result);
	}
}

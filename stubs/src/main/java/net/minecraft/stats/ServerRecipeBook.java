// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.stats;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.crafting.RecipeHolder;

/** The recipes a player has unlocked. */
public class ServerRecipeBook {
    private final Set<ResourceLocation> known = new HashSet<>();

    /** Unlocks the recipes; returns how many were new. */
    public int addRecipes(Collection<RecipeHolder<?>> recipes, ServerPlayer player) {
        return (int) recipes.stream().filter(recipe -> known.add(recipe.id())).count();
    }

    public boolean contains(ResourceLocation recipe) {
        return known.contains(recipe);
    }
}

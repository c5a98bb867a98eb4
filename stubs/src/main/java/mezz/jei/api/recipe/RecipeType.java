// Stand-in for JEI (not the real library): only what soldarel calls.
package mezz.jei.api.recipe;

import net.minecraft.resources.ResourceLocation;

/** Names a kind of recipe JEI shows, with the class of its recipes. */
public final class RecipeType<T> {
    /**
     * With no equals here, two types are the same only by identity; JEI compares uid and class.
     */
    private final ResourceLocation uid;
    private final Class<? extends T> recipeClass;

    public RecipeType(ResourceLocation uid, Class<? extends T> recipeClass) {
        this.uid = uid;
        this.recipeClass = recipeClass;
    }

    public ResourceLocation getUid() {
        return uid;
    }
}

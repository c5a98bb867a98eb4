// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.MapCodec;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** A serializer for special crafting recipes that hold nothing but their book category. */
public class SimpleCraftingRecipeSerializer<T extends CraftingRecipe> implements RecipeSerializer<T> {
    private final MapCodec<T> codec;
    private final StreamCodec<RegistryFriendlyByteBuf, T> streamCodec;

    public SimpleCraftingRecipeSerializer(Factory<T> factory) {
        // Vanilla reads the category with fieldOf("category").orElse(MISC), which also falls back
        // to MISC when the value cannot be read; optionalFieldOf here gives MISC only when the
        // field is absent and fails on a bad value.
        this.codec = CraftingBookCategory.CODEC.optionalFieldOf("category", CraftingBookCategory.MISC)
                .xmap(factory::create, CraftingRecipe::category);
        this.streamCodec = StreamCodec.of((buf, recipe) -> CraftingBookCategory.STREAM_CODEC.encode(buf, recipe.category()),
                buf -> factory.create(CraftingBookCategory.STREAM_CODEC.decode(buf)));
    }

    @Override
    public MapCodec<T> codec() {
        return codec;
    }

    @Override
    public StreamCodec<RegistryFriendlyByteBuf, T> streamCodec() {
        return streamCodec;
    }

    @FunctionalInterface
    public interface Factory<T extends CraftingRecipe> {
        T create(CraftingBookCategory category);
    }
}

// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** The potion mixes a level knows: which ingredient turns which potion into which. */
public class PotionBrewing {
    public static final PotionBrewing EMPTY = new PotionBrewing(List.of());
    private final List<Mix> potionMixes;

    PotionBrewing(List<Mix> potionMixes) {
        this.potionMixes = potionMixes;
    }

    public boolean isIngredient(ItemStack stack) {
        // Only potion mixes count here; the game also checks container mixes, which change the
        // bottle item.
        return potionMixes.stream().anyMatch(mix -> stack.is(mix.ingredient()));
    }

    public boolean hasMix(ItemStack input, ItemStack ingredient) {
        return findMix(input, ingredient).isPresent();
    }

    /** The brewed stack, or the input itself when no mix fits. */
    public ItemStack mix(ItemStack ingredient, ItemStack input) {
        return findMix(input, ingredient).map(mix -> {
            // Copies the input, whereas the game makes a fresh stack of the input's item holding
            // only the new potion.
            ItemStack result = input.copy();
            result.set(DataComponents.POTION_CONTENTS, new PotionContents(mix.to()));
            return result;
        }).orElse(input);
    }

    private Optional<Mix> findMix(ItemStack input, ItemStack ingredient) {
        PotionContents contents = input.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
        return contents.potion().flatMap(potion -> potionMixes.stream()
                .filter(mix -> mix.from().is(potion) && ingredient.is(mix.ingredient())).findFirst());
    }

    record Mix(Holder<Potion> from, Item ingredient, Holder<Potion> to) {
    }

    public static class Builder {
        private final List<Mix> potionMixes = new ArrayList<>();

        public Builder(FeatureFlagSet enabledFeatures) {
        }

        public void addMix(Holder<Potion> from, Item ingredient, Holder<Potion> to) {
            potionMixes.add(new Mix(from, ingredient, to));
        }

        public PotionBrewing build() {
            return new PotionBrewing(List.copyOf(potionMixes));
        }
    }
}

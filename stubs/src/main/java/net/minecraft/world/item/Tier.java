// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.item;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.HolderSet;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.level.block.Block;

public interface Tier {
    int getUses();

    float getSpeed();

    float getAttackDamageBonus();

    TagKey<Block> getIncorrectBlocksForDrops();

    int getEnchantmentValue();

    /** A tool that drops nothing from the tier's incorrect blocks and mines the given ones at the tier's speed. */
    default Tool createToolProperties(TagKey<Block> mineable) {
        return new Tool(List.of(
                new Tool.Rule(new HolderSet.Named<>(getIncorrectBlocksForDrops(), List.of()), Optional.empty(), Optional.of(false)),
                new Tool.Rule(new HolderSet.Named<>(mineable, List.of()), Optional.of(getSpeed()), Optional.of(true))), 1.0F, 1);
    }
}

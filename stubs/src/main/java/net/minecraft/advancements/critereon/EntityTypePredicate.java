// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.advancements.critereon;

import net.minecraft.core.HolderSet;
import net.minecraft.world.entity.EntityType;

/** The entity types an entity predicate accepts. */
public record EntityTypePredicate(HolderSet<EntityType<?>> types) {
}

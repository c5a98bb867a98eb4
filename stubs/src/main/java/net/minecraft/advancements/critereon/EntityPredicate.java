// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.advancements.critereon;

/** A predicate on an entity, as loot conditions and advancements test it (a mixin target). */
public class EntityPredicate {
    private EntityPredicate() {
    }
}

// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;

/** The calculator of an explosion an entity causes; the entity's own say on blocks is the default one here. */
public class EntityBasedExplosionDamageCalculator extends ExplosionDamageCalculator {
    /**
     * The source entity is never consulted here, so resistance and block checks are the base
     * calculator's; in the game the entity has a say on both.
     */
    private final Entity source;

    public EntityBasedExplosionDamageCalculator(Entity source) {
        this.source = source;
    }
}

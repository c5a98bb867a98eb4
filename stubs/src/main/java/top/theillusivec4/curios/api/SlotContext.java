// Stand-in for Curios (not the real library): only what soldarel calls.
package top.theillusivec4.curios.api;

import net.minecraft.world.entity.LivingEntity;

/** Where a curio sits: the slot type, the wearer, the index, whether cosmetic and whether rendered. */
public record SlotContext(String identifier, LivingEntity entity, int index, boolean cosmetic, boolean visible) {
}

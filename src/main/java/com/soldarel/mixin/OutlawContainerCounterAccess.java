/*
 * Accessor exposing the private openersCounter of chests and barrels, so other code can reach how
 * these containers track players who have them open.
 */
package com.soldarel.mixin;

import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.ContainerOpenersCounter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin({ChestBlockEntity.class, BarrelBlockEntity.class})
public interface OutlawContainerCounterAccess {
    @Accessor("openersCounter")
    ContainerOpenersCounter soldarel$outlawCounter();
}

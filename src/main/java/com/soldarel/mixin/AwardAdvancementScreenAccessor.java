/*
 * Exposes the advancements screen's private selectedTab field through a generated getter, reached
 * by casting the screen to this interface.
 */
package com.soldarel.mixin;

import net.minecraft.client.gui.screens.advancements.AdvancementTab;
import net.minecraft.client.gui.screens.advancements.AdvancementsScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AdvancementsScreen.class)
public interface AwardAdvancementScreenAccessor {
    @Accessor("selectedTab")
    AdvancementTab soldarel$awardSelectedTab();
}

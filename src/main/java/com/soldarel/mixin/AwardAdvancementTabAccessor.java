/*
 * Exposes an advancement tab's private widget map and its current horizontal and vertical scroll
 * offsets as generated getters, read by casting an AdvancementTab to this interface.
 */
package com.soldarel.mixin;

import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.client.gui.screens.advancements.AdvancementTab;
import net.minecraft.client.gui.screens.advancements.AdvancementWidget;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AdvancementTab.class)
public interface AwardAdvancementTabAccessor {
    @Accessor("widgets")
    Map<AdvancementHolder, AdvancementWidget> soldarel$awardWidgets();

    @Accessor("scrollX")
    double soldarel$awardScrollX();

    @Accessor("scrollY")
    double soldarel$awardScrollY();
}

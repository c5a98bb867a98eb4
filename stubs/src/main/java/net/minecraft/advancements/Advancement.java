// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.advancements;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** An advancement's parent, display and the criteria it needs (its rewards and triggers are left out here). */
public record Advancement(Optional<ResourceLocation> parent, Optional<DisplayInfo> display, AdvancementRequirements requirements) {
}

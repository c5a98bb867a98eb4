// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

public class ModelBakery {
    public static final Material BANNER_BASE = new Material(ResourceLocation.withDefaultNamespace("textures/atlas/banner_patterns.png"),
            ResourceLocation.withDefaultNamespace("entity/banner_base"));
    public static final ModelResourceLocation MISSING_MODEL_VARIANT =
            ModelResourceLocation.standalone(ResourceLocation.withDefaultNamespace("builtin/missing"));
}

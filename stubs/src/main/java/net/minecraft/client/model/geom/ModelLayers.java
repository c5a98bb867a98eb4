// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public class ModelLayers {
    public static final ModelLayerLocation ARMOR_STAND_INNER_ARMOR = create("armor_stand", "inner_armor");
    public static final ModelLayerLocation ARMOR_STAND_OUTER_ARMOR = create("armor_stand", "outer_armor");
    public static final ModelLayerLocation BANNER = create("banner", "main");
    public static final ModelLayerLocation EVOKER = create("evoker", "main");
    public static final ModelLayerLocation PIG = create("pig", "main");
    public static final ModelLayerLocation PLAYER = create("player", "main");
    public static final ModelLayerLocation PLAYER_SLIM = create("player_slim", "main");
    public static final ModelLayerLocation WANDERING_TRADER = create("wandering_trader", "main");

    /**
     * Unlike Minecraft's ModelLayers, no set of known layers is kept and duplicate locations are
     * not rejected.
     */
    private static ModelLayerLocation create(String model, String layer) {
        return new ModelLayerLocation(ResourceLocation.withDefaultNamespace(model), layer);
    }
}

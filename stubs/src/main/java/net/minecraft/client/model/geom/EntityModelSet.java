// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.model.ArmorStandArmorModel;
import net.minecraft.client.model.IllagerModel;
import net.minecraft.client.model.PigModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.VillagerModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.blockentity.BannerRenderer;

/**
 * Holds the layer definitions by layer and bakes them. It starts with the vanilla layers that soldarel and the
 * stand-in's vanilla renderers bake (their part trees only: named parts, no vanilla geometry).
 */
public class EntityModelSet {
    private final Map<ModelLayerLocation, LayerDefinition> roots = new HashMap<>();

    public EntityModelSet() {
        roots.put(ModelLayers.ARMOR_STAND_INNER_ARMOR, ArmorStandArmorModel.createBodyLayer(new CubeDeformation(0.5F)));
        roots.put(ModelLayers.ARMOR_STAND_OUTER_ARMOR, ArmorStandArmorModel.createBodyLayer(new CubeDeformation(1.0F)));
        roots.put(ModelLayers.BANNER, BannerRenderer.createBodyLayer());
        roots.put(ModelLayers.EVOKER, IllagerModel.createBodyLayer());
        roots.put(ModelLayers.PIG, PigModel.createBodyLayer(CubeDeformation.NONE));
        roots.put(ModelLayers.PLAYER, LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, false), 64, 64));
        roots.put(ModelLayers.PLAYER_SLIM, LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, true), 64, 64));
        roots.put(ModelLayers.WANDERING_TRADER, LayerDefinition.create(VillagerModel.createBodyModel(), 64, 64));
    }

    public ModelPart bakeLayer(ModelLayerLocation layer) {
        LayerDefinition definition = roots.get(layer);
        if (definition == null) {
            throw new IllegalArgumentException("No model for layer " + layer);
        }
        return definition.bakeRoot();
    }

    /** Stand-in only: the client boot adds here the layer definitions registered through NeoForge's event. */
    public void register(ModelLayerLocation layer, LayerDefinition definition) {
        roots.put(layer, definition);
    }
}

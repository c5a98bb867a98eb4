/*
 * Client-side mod-bus setup for the two necklace items: it registers and bakes their layer models,
 * swaps in a necklace model when either item is rendered as chest armor, and adds a Curios
 * renderer when that mod is loaded. Each model kind is held as one shared instance, posed anew
 * from the wearer's armor model on every posedModel call.
 */
package com.soldarel.client.vermin;

import com.soldarel.content.vermin.EndermiteNecklaceItem;
import com.soldarel.content.vermin.VerminNecklaceContent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

@EventBusSubscriber(modid = "soldarel", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class VerminNecklaceClient {
    /**
     * Shared across all wearers and entity types; replaced on each AddLayers event and otherwise
     * baked lazily on first use.
     */
    private static VerminNecklaceModel<?> armorModel;
    private static EndermiteNecklaceModel<?> endermiteArmorModel;

    private VerminNecklaceClient() { }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(VerminNecklaceModel.LAYER, VerminNecklaceModel::layer);
        event.registerLayerDefinition(EndermiteNecklaceModel.LAYER, EndermiteNecklaceModel::layer);
    }

    @SubscribeEvent
    public static void rebake(EntityRenderersEvent.AddLayers event) {
        armorModel = new VerminNecklaceModel<>(event.getEntityModels().bakeLayer(VerminNecklaceModel.LAYER));
        endermiteArmorModel = new EndermiteNecklaceModel<>(event.getEntityModels().bakeLayer(EndermiteNecklaceModel.LAYER));
    }

    @SubscribeEvent
    public static void armor(RegisterClientExtensionsEvent event) {
        event.registerItem(new IClientItemExtensions() {
            @Override
            public HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> original) {
                // Only the chest slot gets the necklace model; other slots keep the model they
                // were given.
                return slot == EquipmentSlot.CHEST ? posedModel(original, stack) : original;
            }

            @Override
            public Model getGenericArmorModel(LivingEntity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> original) {
                // Delegates so both armor hooks return the same posed necklace model.
                return this.getHumanoidArmorModel(entity, stack, slot, original);
            }
        }, VerminNecklaceContent.SILVERFISH_NECKLACE.get(), VerminNecklaceContent.ENDERMITE_NECKLACE.get());
    }

    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        if (ModList.get().isLoaded("curios")) {
            // Curios renderer registration happens only when Curios is loaded, and is deferred
            // through enqueueWork.
            event.enqueueWork(() -> VerminNecklaceCuriosRenderer.register());
        }
    }

    static <T extends LivingEntity> HumanoidModel<T> posedModel(HumanoidModel<T> original, ItemStack stack) {
        // Any item that is not an EndermiteNecklaceItem uses the general necklace model.
        if (!(stack.getItem() instanceof EndermiteNecklaceItem)) return posedModel(original);
        // Bakes on demand if rendering happens before AddLayers has filled the field.
        if (endermiteArmorModel == null)
            endermiteArmorModel = new EndermiteNecklaceModel<>(Minecraft.getInstance().getEntityModels().bakeLayer(EndermiteNecklaceModel.LAYER));
        // The unchecked cast is needed because one instance serves every entity type.
        EndermiteNecklaceModel<T> model = (EndermiteNecklaceModel<T>) endermiteArmorModel;
        // Copies the wearer's pose onto the shared model, then hides every part except body, whose
        // visibility follows the original's body so a hidden body also hides the necklace.
        original.copyPropertiesTo(model);
        model.setAllVisible(false);
        model.body.visible = original.body.visible;
        return model;
    }

    static <T extends LivingEntity> VerminNecklaceModel<T> posedModel(HumanoidModel<T> original) {
        if (armorModel == null)
            armorModel = new VerminNecklaceModel<>(Minecraft.getInstance().getEntityModels().bakeLayer(VerminNecklaceModel.LAYER));
        VerminNecklaceModel<T> model = (VerminNecklaceModel<T>) armorModel;
        // Same posing steps as the endermite path, applied to the general model.
        original.copyPropertiesTo(model);
        model.setAllVisible(false);
        model.body.visible = original.body.visible;
        return model;
    }
}

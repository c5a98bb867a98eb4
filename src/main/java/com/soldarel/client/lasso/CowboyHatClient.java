/*
 * Wires the cowboy hat's custom armor model into client rendering. The layer definition is
 * registered first, AddLayers bakes it into one cached model, and the item extension hands that
 * cached model back, reposed to match the wearer, whenever the hat is drawn in the head slot.
 * Every wearer shares the one cached model, so each render call overwrites the pose set by the
 * previous one.
 */
package com.soldarel.client.lasso;

import com.soldarel.content.lasso.LassoContent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

@EventBusSubscriber(modid = "soldarel", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class CowboyHatClient {
    private static CowboyHatModel<?> armorModel;

    private CowboyHatClient() {
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(CowboyHatModel.LAYER, CowboyHatModel::layer);
    }

    @SubscribeEvent
    public static void rebake(EntityRenderersEvent.AddLayers event) {
        // Replaces the cached model each time AddLayers fires, so it is rebuilt from the freshly
        // baked layer.
        armorModel = new CowboyHatModel<>(event.getEntityModels().bakeLayer(CowboyHatModel.LAYER));
    }

    @SubscribeEvent
    public static void armor(RegisterClientExtensionsEvent event) {
        event.registerItem(new IClientItemExtensions() {
            @Override
            public HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack,
                                                          EquipmentSlot slot, HumanoidModel<?> original) {
                // Only the head slot gets the hat model; other slots keep the model they were
                // given.
                return slot == EquipmentSlot.HEAD ? posedModel(original) : original;
            }

            @Override
            public Model getGenericArmorModel(LivingEntity entity, ItemStack stack, EquipmentSlot slot,
                                              HumanoidModel<?> original) {
                return getHumanoidArmorModel(entity, stack, slot, original);
            }

            @Override
            public int getArmorLayerTintColor(ItemStack stack, net.minecraft.world.entity.LivingEntity entity,
                                              ArmorMaterial.Layer layer, int index, int color) {
                // Layer index 0 gets -1, which as ARGB is opaque white; every other index gets 0.
                return index == 0 ? -1 : 0;
            }
        }, LassoContent.COWBOY_HAT.get());
    }

    private static <T extends LivingEntity> CowboyHatModel<T> posedModel(HumanoidModel<T> original) {
        // Bakes on demand if the model is requested before AddLayers has run.
        if (armorModel == null) {
            armorModel = new CowboyHatModel<>(Minecraft.getInstance().getEntityModels()
                    .bakeLayer(CowboyHatModel.LAYER));
        }
        @SuppressWarnings("unchecked")
        CowboyHatModel<T> posed = (CowboyHatModel<T>) armorModel;
        // Copies pose state from the wearer's model, then hides every part and shows the head only
        // if the original head is visible, so a hidden head also hides the hat.
        original.copyPropertiesTo(posed);
        posed.setAllVisible(false);
        posed.head.visible = original.head.visible;
        return posed;
    }
}

/*
 * Mod-bus client setup for the amusement content. On client setup it points ParkNetwork's receiver
 * at AmusementClient.receive. It also registers the security hat's model layer and supplies a
 * custom head model and layer tint for the security hat item. Finally it adds SecurityHatLayer to
 * the iron golem and snow golem renderers. The baked hat model is cached in armorModel on first
 * use and dropped whenever renderer layers are rebuilt.
 */
package com.soldarel.client.amusement;

import com.soldarel.content.amusement.AmusementContent;
import com.soldarel.content.amusement.ParkNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

@EventBusSubscriber(modid = "soldarel", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class AmusementClientRegistration {
    private static SecurityHatModel armorModel;

    private AmusementClientRegistration() {}

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // enqueueWork defers the assignment to the main thread instead of running it on the
        // parallel setup thread.
        event.enqueueWork(() -> ParkNetwork.receiver = AmusementClient::receive);
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(SecurityHatModel.LAYER, SecurityHatModel::layer);
    }

    @SubscribeEvent
    public static void armor(RegisterClientExtensionsEvent event) {
        event.registerItem(new IClientItemExtensions() {
            public HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> original) {
                // Slots other than the head keep the vanilla model passed in.
                if (slot != EquipmentSlot.HEAD) return original;
                // Baked on the first head render and then reused; golems resets it to null so the
                // next render bakes again from the current model set.
                if (armorModel == null) armorModel = new SecurityHatModel(Minecraft.getInstance().getEntityModels().bakeLayer(SecurityHatModel.LAYER));
                return armorModel;
            }

            @Override
            public int getArmorLayerTintColor(ItemStack stack, LivingEntity entity, ArmorMaterial.Layer layer, int layerIndex, int fallback) {
                // The first armor layer is drawn untinted in opaque white, and every other layer
                // gets 0.
                return layerIndex == 0 ? 0xFFFFFFFF : 0;
            }
        }, AmusementContent.SECURITY_HAT.get());
    }

    @SubscribeEvent
    public static void golems(EntityRenderersEvent.AddLayers event) {
        // Clears the cached hat model so it is rebuilt from the newly supplied entity models.
        armorModel = null;
        add(event.getRenderer(EntityType.IRON_GOLEM), event);
        add(event.getRenderer(EntityType.SNOW_GOLEM), event);
    }

    private static void add(EntityRenderer<?> renderer, EntityRenderersEvent.AddLayers event) {
        // A missing renderer, or one that is not a LivingEntityRenderer, fails the instanceof
        // check and is skipped.
        if (renderer instanceof LivingEntityRenderer living) living.addLayer(new SecurityHatLayer<>(living, event.getEntityModels()));
    }
}

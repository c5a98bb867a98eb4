/*
 * Registers the mod's client-side pieces with NeoForge on the mod bus: slot decorations, tints and
 * model properties, tooltip, particle and screen factories, entity and block entity renderers,
 * model layers and extra render layers, mob effect extensions, a reload listener and a config
 * screen. Most handlers only hand factories or lambdas to their event, and those run later, per
 * frame or per stack, reading state from the stack or entity passed in. The client setup handler
 * also registers network payload handlers and sets BeadSpeakerPayloads' client hooks. It queues
 * item property and render layer registration through enqueueWork.
 */
package com.soldarel.client;

import com.soldarel.Soldarel;
import com.soldarel.ItemAvailability;
import com.soldarel.client.pegboard.BeadChatFont;
import com.soldarel.client.pegboard.BeadChatPreviewScreen;
import com.soldarel.client.pegboard.BeadDecorationLayer;
import com.soldarel.client.pegboard.BeadRendering;
import com.soldarel.client.pegboard.BeadSearchScreen;
import com.soldarel.client.pegboard.BeadSpeakerScreen;
import com.soldarel.client.pegboard.PegboardScreen;
import com.soldarel.content.AdvancedComposterTooltipComponent;
import com.soldarel.content.BinocularsHelmetTooltipComponent;
import com.soldarel.content.ChalkBoxItem;
import com.soldarel.content.ChalkBoxTooltipComponent;
import com.soldarel.content.MusicSheetItem;
import com.soldarel.content.PillowBlock;
import com.soldarel.content.PillowItem;
import com.soldarel.content.SchoolDeskMenu;
import com.soldarel.content.energy.EnergyContent;
import com.soldarel.content.pegboard.BeadPalette;
import com.soldarel.content.pegboard.BeadSearchMenu;
import com.soldarel.content.pegboard.BeadSpeakerMenu;
import com.soldarel.content.pegboard.PegboardContent;
import com.soldarel.content.pegboard.PegboardItem;
import com.soldarel.content.pegboard.PegboardMenu;
import com.soldarel.content.watergun.WaterGunItem;
import com.soldarel.network.BeadSpeakerPayloads;

import java.util.Map;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.particle.HeartParticle;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.DyeColor;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterItemDecorationsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.sound.SoundEngineLoadEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.registries.DeferredItem;

@EventBusSubscriber(modid = "soldarel", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ClientModEvents {
    private ClientModEvents() {
    }

    @SubscribeEvent
    public static void registerItemDecorations(RegisterItemDecorationsEvent event) {
        event.register(Soldarel.GINGER.get(), new GingerGuiDecorator());
        // Fill bar showing how much water is left in the gun
        event.register(EnergyContent.WATER_GUN.get(),
                (guiGraphics, font, stack, x, y) -> {
                    // The amount is scaled onto a 13 pixel bar as round(13 * amount / 540), at
                    // least 1 so any non-zero amount shows; e.g. 270 gives round(6.5) = 7 pixels,
                    // and 10 gives round(0.24) = 0, raised to 1.
                    int amount = WaterGunItem.amount(stack);
                    guiGraphics.pose().pushPose();
                    // Moving the pose 200 forward on z draws the bar above the item model already
                    // drawn in the slot; push and pop keep this offset from reaching later slot
                    // rendering.
                    guiGraphics.pose().translate(0.0f, 0.0f, 200.0f);
                    // Black track 13 pixels wide and 2 high near the slot's lower edge; the blue
                    // fill covers only its top row, leaving a dark line under it.
                    guiGraphics.fill(x + 2, y + 10, x + 15, y + 12, 0xff000000);
                    if (amount > 0) {
                        guiGraphics.fill(x + 2, y + 10, x + 2 + Math.max(1, Math.round(13.0f * amount / 540.0f)), y + 11, 0xff3388ff);
                    }
                    guiGraphics.pose().popPose();
                    return false;
                });
    }

    @SubscribeEvent
    public static void registerTooltipComponents(RegisterClientTooltipComponentFactoriesEvent event) {
        event.register(ChalkBoxTooltipComponent.class, ClientChalkBoxTooltip::new);
        event.register(AdvancedComposterTooltipComponent.class, ClientAdvancedComposterTooltip::new);
        event.register(BinocularsHelmetTooltipComponent.class, ClientBinocularsHelmetTooltip::new);
    }

    @SubscribeEvent
    public static void registerParticleProviders(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(Soldarel.THINKING_PARTICLE.get(), HeartParticle.Provider::new);
    }

    @SubscribeEvent
    public static void registerItemColors(RegisterColorHandlersEvent.Item event) {
        // Bag tint layer 1 uses the bead color stored on the stack, with 0xFF000000 ORed in so the
        // palette RGB becomes fully opaque; any other layer stays untinted white.
        event.register((stack, tintIndex) -> tintIndex == 1 ? 0xFF000000 | BeadPalette.rgb(PegboardItem.color(stack)) : 0xFFFFFFFF,
                PegboardContent.BAG.get());
        // Chalk and chalk box tint only layer 0, with the color read from the stack through
        // colorFromDisplayStack.
        event.register((stack, tintIndex) -> tintIndex == 0 ? ChalkBoxItem.colorRgb(ChalkBoxItem.colorFromDisplayStack(stack)) : 0xFFFFFFFF,
                Soldarel.CHALK.get(), Soldarel.CHALK_BOX.get());
        // Each pillow color is looked up as the dye with the same serialized name, falling back to
        // white when none matches; the color is computed once here and captured by its lambda
        // rather than on every render.
        for (Map.Entry<PillowBlock.PillowColor, DeferredItem<PillowItem>> entry : Soldarel.PILLOW_ITEMS.entrySet()) {
            int color = DyeColor.byName(entry.getKey().getSerializedName(), DyeColor.WHITE).getTextureDiffuseColor();
            event.register((stack, tintIndex) -> tintIndex == 0 ? color : 0xFFFFFFFF, entry.getValue().get());
        }
    }

    /**
     * Client setup: ForgettingClient and SoldarelClientNetwork payloads are registered directly on
     * the event's thread, while ItemProperties and render layer calls go through enqueueWork,
     * which runs them on the main thread after the parallel setup phase.
     */
    @SubscribeEvent
    public static void registerMusicSheetItemProperties(FMLClientSetupEvent event) {
        ForgettingClient.registerPayloads();
        event.enqueueWork(() -> {
            // The filled predicate gives 0 when the gun is empty, 2 when it holds an amount and
            // WaterGunItem.energy reports true, and 1 otherwise, so model overrides can pick among
            // three states.
            ItemProperties.register(EnergyContent.WATER_GUN.get(), Soldarel.id("filled"),
                    (stack, level, entity, seed) -> {
                        int amount = WaterGunItem.amount(stack);
                        if (amount <= 0) {
                            return 0.0f;
                        }
                        return WaterGunItem.energy(stack) ? 2.0f : 1.0f;
                    });
        });
        // orElseThrow fails setup if no container exists under this id instead of silently
        // skipping the config screen.
        ModContainer container = ModList.get().getModContainerById("soldarel").orElseThrow();
        // The config screen swaps in ItemAvailabilityScreen for the section whose spec is
        // ItemAvailability.SPEC; every other section gets NeoForge's default section screen.
        container.registerExtensionPoint(IConfigScreenFactory.class,
                (IConfigScreenFactory) (modContainer, parent) -> new ConfigurationScreen(modContainer, parent,
                        (root, type, config, title) -> config.getSpec() == ItemAvailability.SPEC
                                ? new ItemAvailabilityScreen(root)
                                : new ConfigurationScreen.ConfigurationSectionScreen(root, type, config, title)));
        // Through these static hooks BeadSpeakerPayloads passes received icon and preview data to
        // BeadChatFont and BeadChatPreviewScreen; they are assigned before the client payload
        // handlers are registered.
        BeadSpeakerPayloads.clientIcons = BeadChatFont::accept;
        BeadSpeakerPayloads.clientPreview = BeadChatPreviewScreen::accept;
        SoldarelClientNetwork.registerPayloadHandlers();
        event.enqueueWork(() -> {
            // The cutout layer renders the chain's texture with fully transparent pixels cut out
            // rather than blended.
            ItemBlockRenderTypes.setRenderLayer(Soldarel.HANGER_CHAIN.get(), RenderType.cutout());
            ItemProperties.register(Soldarel.MUSIC_SHEET.get(), Soldarel.id("signed"),
                    (stack, level, entity, seed) -> MusicSheetItem.isSigned(stack) ? 1.0f : 0.0f);
            // pull is the ticks the holder has spent using this exact stack divided by 20, e.g. 10
            // ticks in gives 0.5; it is 0 for a null entity, an entity not using an item, or a
            // different stack, the same test pulling applies.
            ItemProperties.register(Soldarel.HANGER.get(), Soldarel.id("pull"),
                    (stack, level, entity, seed) -> {
                        if (entity == null || !entity.isUsingItem() || entity.getUseItem() != stack) {
                            return 0.0f;
                        }
                        return (stack.getUseDuration(entity) - entity.getUseItemRemainingTicks()) / 20.0f;
                    });
            ItemProperties.register(Soldarel.HANGER.get(), Soldarel.id("pulling"),
                    (stack, level, entity, seed) -> entity != null && entity.isUsingItem() && entity.getUseItem() == stack ? 1.0f : 0.0f);
            // with_arrow adds one more test: getProjectile for the item in use must return a
            // non-empty stack.
            ItemProperties.register(Soldarel.HANGER.get(), Soldarel.id("with_arrow"),
                    (stack, level, entity, seed) -> entity != null && entity.isUsingItem() && entity.getUseItem() == stack
                            && !entity.getProjectile(entity.getUseItem()).isEmpty() ? 1.0f : 0.0f);
        });
    }

    @SubscribeEvent
    public static void registerAdditionalModels(ModelEvent.RegisterAdditional event) {
        // Models registered here are loaded and baked even when no block or item model refers to
        // them, so renderers can fetch them by location.
        event.register(ModelResourceLocation.standalone(Soldarel.id("item/hanger_onlyinhead")));
        event.register(BinocularsRenderer.DISPLAY_MODEL);
        event.register(BinocularsRenderer.HAND_MODEL);
    }

    @SubscribeEvent
    public static void onSoundEngineLoad(SoundEngineLoadEvent event) {
        // Both melodica audio helpers are notified on every sound engine load.
        MelodicaClientEffects.onSoundEngineReload();
        RemoteMelodicaAudio.onSoundEngineReload();
    }

    @SubscribeEvent
    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {
        // Each extension creates its renderer on the first getCustomRenderer call and returns that
        // same instance afterwards.
        event.registerItem(new IClientItemExtensions() {
            private BeadRendering.PatternPaper renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) {
                    renderer = new BeadRendering.PatternPaper();
                }
                return renderer;
            }
        }, PegboardContent.PATTERN_PAPER.get());
        event.registerItem(new IClientItemExtensions() {
            private BeadRendering.Artwork renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) {
                    renderer = new BeadRendering.Artwork();
                }
                return renderer;
            }
        }, PegboardContent.ARTWORK.get());
        event.registerMobEffect(new DisguiseEffectClientExtensions(), Soldarel.DISGUISE_EFFECT);
        event.registerMobEffect(new DazedEffectClientExtensions(), Soldarel.DAZED_EFFECT);
        event.registerMobEffect(new StiffNeckEffectClientExtensions(), Soldarel.STIFF_NECK_EFFECT);
        event.registerMobEffect(new NumbHandEffectClientExtensions(), Soldarel.NUMB_HAND_EFFECT);
    }

    @SubscribeEvent
    public static void registerMenuScreens(RegisterMenuScreensEvent event) {
        // The casts assume each menu type produces exactly the menu class that its paired screen
        // takes.
        event.register(PegboardContent.SPEAKER_MENU.get(),
                (menu, inventory, title) -> new BeadSpeakerScreen((BeadSpeakerMenu) menu, inventory, title));
        event.register(PegboardContent.SEARCH_MENU.get(),
                (menu, inventory, title) -> new BeadSearchScreen((BeadSearchMenu) menu, inventory, title));
        event.register(PegboardContent.MENU.get(),
                (menu, inventory, title) -> new PegboardScreen((PegboardMenu) menu, inventory, title));
        event.register(Soldarel.SCHOOL_DESK_MENU.get(),
                (menu, inventory, title) -> new SchoolDeskScreen((SchoolDeskMenu) menu, inventory, title));
    }

    @SubscribeEvent
    public static void registerLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // These register the part shapes that addFlipFlopLayer and the entity renderers later bake
        // by LAYER_LOCATION.
        event.registerLayerDefinition(FlipFlopFeetModel.LAYER_LOCATION, FlipFlopFeetModel::createBodyLayer);
        event.registerLayerDefinition(CockroachModel.LAYER_LOCATION, CockroachModel::createBodyLayer);
        event.registerLayerDefinition(BinocularsHelmetClosedModel.LAYER_LOCATION, BinocularsHelmetClosedModel::createBodyLayer);
        event.registerLayerDefinition(BinocularsHelmetOpenModel.LAYER_LOCATION, BinocularsHelmetOpenModel::createBodyLayer);
    }

    @SubscribeEvent
    public static void beadChatReload(RegisterClientReloadListenersEvent event) {
        // BeadChatFont is rebuilt after every client resource reload.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> BeadChatFont.reload());
    }

    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        // Player renderers are reached per skin through getSkins and other renderers per entity
        // type; both get the layers from addFlipFlopLayer, and player renderers also get
        // NumbHandLayer.
        EntityModelSet modelSet = event.getEntityModels();
        event.getSkins().forEach(skin -> {
            PlayerRenderer renderer = event.getSkin(skin);
            if (renderer != null) {
                addFlipFlopLayer(renderer, modelSet);
                renderer.addLayer(new NumbHandLayer(renderer));
            }
        });
        for (EntityType<?> type : event.getEntityTypes()) {
            EntityRenderer<?> renderer = event.getRenderer(type);
            // Only living-entity renderers accept render layers; other renderers, such as thrown
            // item renderers, are skipped.
            if (renderer instanceof LivingEntityRenderer<?, ?> livingRenderer) {
                addFlipFlopLayer(livingRenderer, modelSet);
            }
        }
    }

    @SubscribeEvent
    public static void registerEntityRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(EnergyContent.THROWN_CAN.get(), ThrownItemRenderer::new);
        // Shards draw as their item at 0.45 scale, and the true argument makes ThrownItemRenderer
        // render them at full brightness.
        event.registerEntityRenderer(EnergyContent.SHARD.get(), context -> new ThrownItemRenderer<>(context, 0.45f, true));
        event.registerBlockEntityRenderer(PegboardContent.BLOCK_ENTITY.get(), BeadRendering.Table::new);
        // This replaces the renderer for every falling block entity type instance, not only blocks
        // from this mod.
        event.registerEntityRenderer(EntityType.FALLING_BLOCK, UreaBagFallingBlockRenderer::new);
        event.registerEntityRenderer(Soldarel.THROWN_FLIP_FLOP.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(Soldarel.THROWN_HANGER.get(), HangerProjectileRenderer::new);
        event.registerEntityRenderer(Soldarel.THROWN_CHALK.get(), ThrownChalkRenderer::new);
        event.registerEntityRenderer(Soldarel.STICKY_RICE_PROJECTILE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(Soldarel.THROWN_TAMED_FISH_BUCKET.get(), ThrownTamedFishBucketRenderer::new);
        event.registerEntityRenderer(Soldarel.COCKROACH.get(), CockroachRenderer::new);
        event.registerEntityRenderer(Soldarel.TOY_TOP_ENTITY.get(), ToyTopRenderer::new);
        event.registerBlockEntityRenderer(Soldarel.UREA_BAG_BLOCK_ENTITY.get(), UreaBagRenderer::new);
        event.registerBlockEntityRenderer(Soldarel.ADVANCED_COMPOSTER_BLOCK_ENTITY.get(), AdvancedComposterRenderer::new);
        event.registerBlockEntityRenderer(Soldarel.PILLOW_BLOCK_ENTITY.get(), PillowBlockEntityRenderer::new);
        event.registerBlockEntityRenderer(Soldarel.SCHOOL_DESK_BLOCK_ENTITY.get(), SchoolDeskBlockEntityRenderer::new);
        event.registerBlockEntityRenderer(Soldarel.STATISTICS_THEORY_BLOCK_ENTITY.get(), StatisticsTheoryRenderer::new);
        event.registerBlockEntityRenderer(Soldarel.HANGER_CHAIN_BLOCK_ENTITY.get(), HangerChainRenderer::new);
    }

    /**
     * Adds five layers, not only flip-flops; addLayer appends, so they render in this order after
     * the renderer's existing layers. The raw type lets one method accept renderers of any entity
     * and model type, and bakeLayer builds a separate flip-flop model part for each renderer.
     */
    private static void addFlipFlopLayer(LivingEntityRenderer renderer, EntityModelSet modelSet) {
        renderer.addLayer(new BeadDecorationLayer<>(renderer));
        renderer.addLayer(new FlipFlopFeetLayer<>(renderer, modelSet.bakeLayer(FlipFlopFeetModel.LAYER_LOCATION)));
        renderer.addLayer(new UreaBagBackLayer<>(renderer));
        renderer.addLayer(new HangerHeadLayer<>(renderer));
        renderer.addLayer(new BinocularsHelmetLayer<>(renderer, modelSet));
    }
}

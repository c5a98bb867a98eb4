/*
 * Registers the mod's client-side pieces as NeoForge mod-bus event handlers: slot decorations,
 * tooltip renderers, particles, item tints, item model properties, the config screen, extra baked
 * models, custom item renderers, effect extensions, menu screens, model layers, reload listeners,
 * extra render layers and entity and block entity renderers. Each static handler runs when
 * NeoForge fires its event, and the handlers share no state with each other. Some handlers also
 * assign static callback fields on other classes (bead speaker payloads, jade rabbit statue),
 * which link those classes to client-only code. addFlipFlopLayer bakes the flip-flop model layer,
 * so it depends on registerLayerDefinitions, whose event fires before layers are added.
 */
package com.soldarel.client;

import com.soldarel.Soldarel;
import com.soldarel.ItemAvailability;
import com.soldarel.client.jaderabbit.GiantMooncakeModel;
import com.soldarel.client.jaderabbit.GiantMooncakeRenderer;
import com.soldarel.client.jaderabbit.JadeRabbitClientEffects;
import com.soldarel.client.jaderabbit.JadeRabbitModel;
import com.soldarel.client.jaderabbit.JadeRabbitMoonLayer;
import com.soldarel.client.jaderabbit.JadeRabbitRenderer;
import com.soldarel.client.jaderabbit.JadeRabbitStatueRenderer;
import com.soldarel.client.jaderabbit.MidAutumnMoonFrames;
import com.soldarel.client.pegboard.BeadChatFont;
import com.soldarel.client.pegboard.BeadChatPreviewScreen;
import com.soldarel.client.pegboard.BeadDecorationLayer;
import com.soldarel.client.pegboard.BeadRendering;
import com.soldarel.client.pegboard.BeadSearchScreen;
import com.soldarel.client.pegboard.BeadSpeakerScreen;
import com.soldarel.client.pegboard.PegboardScreen;
import com.soldarel.client.piggyfurnace.PiggyFurnacePigRenderer;
import com.soldarel.client.piggyfurnace.PiggyFurnaceScreen;
import com.soldarel.client.scaryfurnace.ScaryFurnaceModel;
import com.soldarel.client.scaryfurnace.ScaryFurnaceRenderer;
import com.soldarel.client.scaryfurnace.ScaryFurnaceScreen;
import com.soldarel.client.vermin.VerminInfestedRenderer;
import com.soldarel.content.AdvancedComposterTooltipComponent;
import com.soldarel.content.BinocularsHelmetTooltipComponent;
import com.soldarel.content.ChalkBoxItem;
import com.soldarel.content.ChalkBoxTooltipComponent;
import com.soldarel.content.MusicSheetItem;
import com.soldarel.content.energy.EnergyContent;
import com.soldarel.content.jaderabbit.JadeRabbitContent;
import com.soldarel.content.jaderabbit.JadeRabbitStatueBlockEntity;
import com.soldarel.content.jaderabbit.JadeRelics;
import com.soldarel.content.lightbulb.LightBulbContent;
import com.soldarel.content.meaningfurnace.MeaningFurnaceContent;
import com.soldarel.content.pegboard.BeadPalette;
import com.soldarel.content.pegboard.PegboardContent;
import com.soldarel.content.pegboard.PegboardItem;
import com.soldarel.content.piggyfurnace.PiggyFurnaceContent;
import com.soldarel.content.scaryfurnace.ScaryFurnaceContent;
import com.soldarel.content.vermin.VerminBurrowContent;
import com.soldarel.content.watergun.WaterGunItem;
import com.soldarel.network.BeadSpeakerPayloads;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.particle.HeartParticle;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.FallingBlockRenderer;
import net.minecraft.client.renderer.entity.ItemEntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.DyeColor;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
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

/**
 * Subscribed only on the client distribution, so none of these render and screen classes are
 * touched on a dedicated server.
 */
@EventBusSubscriber(modid = "soldarel", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ClientModEvents {
    /**
     * Every handler is static, so the class is never instantiated.
     */
    private ClientModEvents() {
    }

    /**
     * Item decorators draw on top of an item's slot icon each time the stack is rendered in a GUI.
     */
    @SubscribeEvent
    public static void registerItemDecorations(RegisterItemDecorationsEvent event) {
        event.register(Soldarel.GINGER.get(), new GingerGuiDecorator());
        // 水枪在物品格底部画出水量条。
        event.register(EnergyContent.WATER_GUN.get(), (graphics, font, stack, xOffset, yOffset) -> {
            // The stored water amount is measured against a full tank of 540 units.
            int amount = WaterGunItem.amount(stack);
            graphics.pose().pushPose();
            // Pushes the drawing forward on the z axis so the bar appears in front of the item
            // icon rather than behind it.
            graphics.pose().translate(0.0F, 0.0F, 200.0F);
            // The black track is 13 pixels wide (x+2 to x+15) and two rows tall, near the bottom
            // of the 16-pixel slot.
            graphics.fill(xOffset + 2, yOffset + 10, xOffset + 15, yOffset + 12, 0xFF000000);
            if (amount > 0) {
                // The blue fill is one row tall and round(13 * amount / 540) pixels wide, with a
                // minimum of 1 so any water at all is visible. For example, 270 units gives 6.5,
                // which rounds to 7 pixels, and 10 units gives 0.24, which rounds to 0 and is
                // raised to 1.
                graphics.fill(xOffset + 2, yOffset + 10, xOffset + 2 + Math.max(1, Math.round(13.0F * amount / 540.0F)), yOffset + 11, 0xFF3388FF);
            }
            // Restores the pose pushed above, so the z shift does not leak into later slot
            // rendering.
            graphics.pose().popPose();
            return false;
        });
    }

    /**
     * Maps each tooltip data class, which is built in common code, to a client renderer
     * constructed from that data.
     */
    @SubscribeEvent
    public static void registerTooltipComponents(RegisterClientTooltipComponentFactoriesEvent event) {
        event.register(ChalkBoxTooltipComponent.class, ClientChalkBoxTooltip::new);
        event.register(AdvancedComposterTooltipComponent.class, ClientAdvancedComposterTooltip::new);
        event.register(BinocularsHelmetTooltipComponent.class, ClientBinocularsHelmetTooltip::new);
    }

    @SubscribeEvent
    public static void registerParticleProviders(RegisterParticleProvidersEvent event) {
        // The thinking particle reuses the vanilla heart particle's behaviour, drawn with the
        // thinking particle's own sprite set.
        event.registerSpriteSet(Soldarel.THINKING_PARTICLE.get(), HeartParticle.Provider::new);
    }

    /**
     * Tint callbacks receive the model layer index, and returning opaque white leaves that layer's
     * texture untinted.
     */
    @SubscribeEvent
    public static void registerItemColors(RegisterColorHandlersEvent.Item event) {
        // Only layer 1 of the bag is tinted, using the palette colour of the stack's bead colour.
        // OR-ing in 0xFF000000 forces full alpha, so a palette value of 0x3366CC becomes
        // 0xFF3366CC.
        event.register(
                (stack, tintIndex) -> tintIndex == 1 ? 0xFF000000 | BeadPalette.rgb(PegboardItem.color(stack)) : 0xFFFFFFFF,
                PegboardContent.BAG.get()
        );
        // 粉笔和粉笔盒共用同一份 layer0 着色颜色。
        event.register(
                (stack, tintIndex) -> tintIndex == 0
                        ? ChalkBoxItem.colorRgb(ChalkBoxItem.colorFromDisplayStack(stack))
                        : 0xFFFFFFFF,
                Soldarel.CHALK.get(), Soldarel.CHALK_BOX.get()
        );
        // 枕头物品的 layer0 着成对应的染料颜色。
        for (var entry : Soldarel.PILLOW_ITEMS.entrySet()) {
            // Each pillow's colour is looked up once during registration and captured by its
            // lambda. A serialized name that matches no dye colour falls back to white.
            int color = DyeColor.byName(entry.getKey().getSerializedName(), DyeColor.WHITE).getTextureDiffuseColor();
            event.register((stack, tintIndex) -> tintIndex == 0 ? color : 0xFFFFFFFF, entry.getValue().get());
        }
    }

    /**
     * Despite its name, this handler also registers payloads, the config screen and the network
     * callbacks, besides the item properties.
     */
    @SubscribeEvent
    public static void registerMusicSheetItemProperties(FMLClientSetupEvent event) {
        // Runs directly in the setup handler, not in the deferred main-thread work below.
        ForgettingClient.registerPayloads();
        // enqueueWork defers these registrations to the main thread, because client setup handlers
        // may run in parallel. The "filled" property is 0 when the gun is empty, 1 when it holds
        // plain water and 2 when the energy flag is set.
        event.enqueueWork(() -> {
            ItemProperties.register(EnergyContent.WATER_GUN.get(), Soldarel.id("filled"),
                    (stack, level, entity, seed) -> WaterGunItem.amount(stack) <= 0 ? 0.0F : WaterGunItem.energy(stack) ? 2.0F : 1.0F);
        });
        // 注册模组配置界面：物品开关配置使用专用界面，其余配置使用默认分区界面。
        ModList.get()
                .getModContainerById("soldarel")
                .orElseThrow()
                .registerExtensionPoint(IConfigScreenFactory.class,
                        (mod, parent) -> new ConfigurationScreen(mod, parent, (root, type, config, title) -> config.getSpec() == ItemAvailability.SPEC
                                ? new ItemAvailabilityScreen(root)
                                : new ConfigurationScreen.ConfigurationSectionScreen(root, type, config, title)));
        // 把客户端的图标与预览处理交给网络载荷回调。
        BeadSpeakerPayloads.clientIcons = BeadChatFont::accept;
        BeadSpeakerPayloads.clientPreview = BeadChatPreviewScreen::accept;
        SoldarelClientNetwork.registerPayloadHandlers();
        event.enqueueWork(() -> {
            // Cutout rendering discards fully transparent texels of the chain texture instead of
            // drawing them.
            ItemBlockRenderTypes.setRenderLayer(Soldarel.HANGER_CHAIN.get(), RenderType.cutout());
            // Signed music sheets report 1 and unsigned ones report 0, so the item model can
            // switch variants on this value.
            ItemProperties.register(Soldarel.MUSIC_SHEET.get(), Soldarel.id("signed"),
                    (stack, level, entity, seed) -> MusicSheetItem.isSigned(stack) ? 1.0F : 0.0F);
            // Pull is the number of ticks the item has been in use divided by 20, so 10 ticks of
            // drawing gives 0.5. It is non-zero only while the holder is using this exact stack
            // (checked by identity); otherwise it is 0.
            ItemProperties.register(Soldarel.HANGER.get(), Soldarel.id("pull"),
                    (stack, level, entity, seed) -> entity != null && entity.isUsingItem() && entity.getUseItem() == stack
                            ? (stack.getUseDuration(entity) - entity.getUseItemRemainingTicks()) / 20.0F : 0.0F);
            // 1 exactly while the holder is using this stack, so the model can tell idle from
            // drawing.
            ItemProperties.register(Soldarel.HANGER.get(), Soldarel.id("pulling"),
                    (stack, level, entity, seed) -> entity != null && entity.isUsingItem() && entity.getUseItem() == stack ? 1.0F : 0.0F);
            // Also requires that the holder can supply a projectile for the used item; an empty
            // projectile stack keeps the value at 0.
            ItemProperties.register(Soldarel.HANGER.get(), Soldarel.id("with_arrow"),
                    (stack, level, entity, seed) -> entity != null && entity.isUsingItem() && entity.getUseItem() == stack
                            && !entity.getProjectile(entity.getUseItem()).isEmpty() ? 1.0F : 0.0F);
        });
    }

    /**
     * Registers models that no block or item model references, so they still get baked and can be
     * fetched by location when rendering.
     */
    @SubscribeEvent
    public static void registerAdditionalModels(ModelEvent.RegisterAdditional event) {
        event.register(ModelResourceLocation.standalone(Soldarel.id("item/hanger_onlyinhead")));
        event.register(BinocularsRenderer.DISPLAY_MODEL);
        event.register(BinocularsRenderer.HAND_MODEL);
    }

    @SubscribeEvent
    public static void onSoundEngineLoad(SoundEngineLoadEvent event) {
        // 音效引擎重新加载后通知口风琴相关音频。
        MelodicaClientEffects.onSoundEngineReload();
        // Both melodica audio holders are told about each sound engine reload, in this order.
        RemoteMelodicaAudio.onSoundEngineReload();
    }

    @SubscribeEvent
    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {
        // The pattern paper renderer is created on the first request and then reused by this
        // extension instance.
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
        event.registerItem(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // The composter item shares one static renderer instance instead of creating its
                // own.
                return AdvancedComposterItemRenderer.INSTANCE;
            }
        }, Soldarel.ADVANCED_COMPOSTER_ITEM.get());
        // Each effect's client extension controls how that effect is presented on the client.
        event.registerMobEffect(new DisguiseEffectClientExtensions(), Soldarel.DISGUISE_EFFECT);
        event.registerMobEffect(new DazedEffectClientExtensions(), Soldarel.DAZED_EFFECT);
        event.registerMobEffect(new StiffNeckEffectClientExtensions(), Soldarel.STIFF_NECK_EFFECT);
        event.registerMobEffect(new NumbHandEffectClientExtensions(), Soldarel.NUMB_HAND_EFFECT);
    }

    /**
     * Binds each menu type to its screen constructor, which is called when the server opens a menu
     * of that type.
     */
    @SubscribeEvent
    public static void registerMenuScreens(RegisterMenuScreensEvent event) {
        event.register(ScaryFurnaceContent.MENU.get(), ScaryFurnaceScreen::new);
        event.register(PiggyFurnaceContent.MENU.get(), PiggyFurnaceScreen::new);
        event.register(MeaningFurnaceContent.MENU.get(), MeaningFurnaceScreen::new);
        event.register(PegboardContent.SPEAKER_MENU.get(), BeadSpeakerScreen::new);
        event.register(PegboardContent.SEARCH_MENU.get(), BeadSearchScreen::new);
        event.register(PegboardContent.MENU.get(), PegboardScreen::new);
        event.register(Soldarel.SCHOOL_DESK_MENU.get(), SchoolDeskScreen::new);
    }

    /**
     * Layer definitions registered here are baked later by location, for example FlipFlopFeetModel
     * in addFlipFlopLayer.
     */
    @SubscribeEvent
    public static void registerLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(ScaryFurnaceModel.LAYER, ScaryFurnaceModel::layer);
        event.registerLayerDefinition(JadeRabbitModel.LAYER_LOCATION, JadeRabbitModel::createBodyLayer);
        event.registerLayerDefinition(GiantMooncakeModel.LAYER_LOCATION, GiantMooncakeModel::createBodyLayer);
        event.registerLayerDefinition(FlipFlopFeetModel.LAYER_LOCATION, FlipFlopFeetModel::createBodyLayer);
        event.registerLayerDefinition(CockroachModel.LAYER_LOCATION, CockroachModel::createBodyLayer);
        event.registerLayerDefinition(BinocularsHelmetClosedModel.LAYER_LOCATION, BinocularsHelmetClosedModel::createBodyLayer);
        event.registerLayerDefinition(BinocularsHelmetOpenModel.LAYER_LOCATION, BinocularsHelmetOpenModel::createBodyLayer);
    }

    @SubscribeEvent
    public static void beadChatReload(RegisterClientReloadListenersEvent event) {
        // 资源重载时刷新月相帧和聊天图标字体。
        event.registerReloadListener((ResourceManagerReloadListener) resources -> MidAutumnMoonFrames.reload());
        event.registerReloadListener((ResourceManagerReloadListener) resources -> BeadChatFont.reload());
    }

    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        // The model set is taken once and used to bake the flip-flop and binoculars helmet models
        // for every renderer below.
        EntityModelSet modelSet = event.getEntityModels();
        event.getSkins().forEach(skin -> {
            // A skin name without a player renderer returns null and is skipped.
            PlayerRenderer renderer = event.getSkin(skin);
            if (renderer != null) {
                addFlipFlopLayer(renderer, modelSet);
                // Only player renderers get the numb hand layer; other living renderers get just
                // the shared layers.
                renderer.addLayer(new NumbHandLayer(renderer));
            }
        });
        // Renderers that do not extend LivingEntityRenderer, such as thrown-item renderers, are
        // skipped, because the added layers need a living model.
        for (EntityType<?> entityType : event.getEntityTypes()) {
            EntityRenderer<?> renderer = event.getRenderer(entityType);
            if (renderer instanceof LivingEntityRenderer<?, ?> livingRenderer) {
                addFlipFlopLayer(livingRenderer, modelSet);
            }
        }
        // The pattern match also rejects null, so the moon layer is added only when the rabbit
        // uses JadeRabbitRenderer.
        if (event.getRenderer(JadeRabbitContent.RABBIT.get()) instanceof JadeRabbitRenderer rabbit) {
            rabbit.addLayer(new JadeRabbitMoonLayer(rabbit));
        }
    }

    /**
     * Renderer factories are called later with a context, once renderers are built; registration
     * here only records them.
     */
    @SubscribeEvent
    public static void registerEntityRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(LightBulbContent.PROJECTILE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(PiggyFurnaceContent.FALLING.get(), FallingBlockRenderer::new);
        event.registerEntityRenderer(PiggyFurnaceContent.PIG.get(), PiggyFurnacePigRenderer::new);
        event.registerBlockEntityRenderer(ScaryFurnaceContent.ENTITY.get(), ScaryFurnaceRenderer::new);
        event.registerEntityRenderer(JadeRabbitContent.RABBIT.get(), JadeRabbitRenderer::new);
        event.registerBlockEntityRenderer(JadeRelics.STATUE_ENTITY.get(), JadeRabbitStatueRenderer::new);
        // The statue's static impact hook is pointed at the client effects while renderers are
        // being registered.
        JadeRabbitStatueBlockEntity.clientImpact = JadeRabbitClientEffects::statueImpact;
        event.registerEntityRenderer(JadeRabbitContent.MOONCAKE_ENTITY.get(), GiantMooncakeRenderer::new);
        event.registerEntityRenderer(JadeRabbitContent.MOONCAKE_DROP.get(), ItemEntityRenderer::new);
        event.registerEntityRenderer(EnergyContent.THROWN_CAN.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(EnergyContent.SHARD.get(),
                context -> new ThrownItemRenderer<>(context, 0.45F, true));
        event.registerBlockEntityRenderer(PegboardContent.BLOCK_ENTITY.get(), BeadRendering.Table::new);
        // Replaces the renderer for every vanilla falling block entity, not only the mod's own
        // ones.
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
        // The vermin renderer ignores the context and is built with no arguments.
        event.registerBlockEntityRenderer(VerminBurrowContent.ENTITY.get(), context -> new VerminInfestedRenderer());
    }

    /**
     * Adds the six shared worn-item layers to one living renderer, in a fixed order. Each call
     * bakes a fresh flip-flop model part from the model set. The generic parameters make every
     * layer match the renderer's entity and model types.
     */
    private static <T extends LivingEntity, M extends EntityModel<T>> void addFlipFlopLayer(
            LivingEntityRenderer<T, M> renderer,
            EntityModelSet modelSet
    ) {
        renderer.addLayer(new BeadDecorationLayer<>(renderer));
        renderer.addLayer(new FlipFlopFeetLayer<>(renderer, modelSet.bakeLayer(FlipFlopFeetModel.LAYER_LOCATION)));
        renderer.addLayer(new UreaBagBackLayer<>(renderer));
        renderer.addLayer(new HangerHeadLayer<>(renderer));
        renderer.addLayer(new BinocularsHelmetLayer<>(renderer, modelSet));
        renderer.addLayer(new LightBulbMouthLayer<>(renderer));
    }
}

/*
 * Makes the infested block render as whichever block state its model data names as host, with
 * stone as the default. At baking time registerModels swaps this wrapper in for the block's model
 * and keeps a copy of all baked models for finding the host's model. getModelData resolves the
 * host once per position and caches its model, data and position seed under HOST_MODEL. The quad,
 * render-type, occlusion and particle methods use that cache, or resolve the host again from the
 * raw data when it is absent. Block tint likewise comes from the host state's colour handler.
 */
package com.soldarel.client.vermin;

import com.soldarel.content.vermin.VerminBurrowContent;
import com.soldarel.content.vermin.VerminInfestedBlockEntity;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;
import net.neoforged.neoforge.common.util.TriState;

@EventBusSubscriber(modid = "soldarel", value = Dist.CLIENT,
        bus = EventBusSubscriber.Bus.MOD)
public final class VerminInfestedModel extends BakedModelWrapper<BakedModel> {
    private static final ModelResourceLocation FACADE_MODEL =
            new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath(
                    "soldarel", "vermin_infested_block"), "");
    /**
     * Key for the per-position HostModel that getModelData attaches for the later render calls.
     */
    private static final ModelProperty<HostModel> HOST_MODEL =
            new ModelProperty<>();
    /**
     * The seed is the host state's seed at that position, so random model variants match a real
     * host block there.
     */
    private record HostModel(BlockState state, BakedModel model,
            ModelData data, long seed) {}

    /**
     * Copy of all baked models taken during baking, used to find a host state's model.
     */
    private final Map<ModelResourceLocation, BakedModel> models;

    /**
     * Lowest priority lets other listeners change the map before the copy is taken. The instanceof
     * check stops a repeat event from wrapping the wrapper.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void registerModels(ModelEvent.ModifyBakingResult event) {
        var models = event.getModels();
        var original = models.get(FACADE_MODEL);
        if (original == null || original instanceof VerminInfestedModel)
            return;
        // The copy is taken before the put, so it holds only unwrapped models.
        var snapshot = Map.copyOf(models);
        // The missing model becomes the wrapped model, which modelFor returns for states with no
        // baked entry.
        var missing = snapshot.getOrDefault(
                ModelBakery.MISSING_MODEL_VARIANT, original);
        models.put(FACADE_MODEL,
                new VerminInfestedModel(missing, snapshot));
    }

    @SubscribeEvent
    public static void registerColors(RegisterColorHandlersEvent.Block event) {
        var colors = event.getBlockColors();
        event.register((state, level, pos, tint) -> {
            // With no level or position there is no host to ask, so every bit is set: opaque
            // white.
            if (level == null || pos == null) return ~0;
            var host = hostState(level.getModelData(pos));
            // The view reports the host at pos, so tint code that reads the block at its own
            // position sees the host.
            return colors.getColor(host,
                    new VerminInfestedModelView(level, pos, host),
                    pos, tint);
        }, VerminBurrowContent.BLOCK.get());
    }

    private static BlockState hostState(ModelData data) {
        var host = data.get(
                VerminInfestedBlockEntity.HOST_MODEL_PROPERTY);
        return host == null ? Blocks.STONE.defaultBlockState() : host;
    }

    private VerminInfestedModel(BakedModel missing,
            Map<ModelResourceLocation, BakedModel> models) {
        super(missing);
        this.models = models;
    }

    private BakedModel modelFor(BlockState state) {
        return models.getOrDefault(
                BlockModelShaper.stateToModelLocation(state), originalModel);
    }

    @Override
    public ModelData getModelData(BlockAndTintGetter level, BlockPos pos,
            BlockState state, ModelData data) {
        var host = hostState(data);
        var model = modelFor(host);
        // The host's data is built against a view where pos holds the host. It starts from empty
        // data, so the infested block's own properties are not handed on.
        var hostData = model.getModelData(
                new VerminInfestedModelView(level, pos, host),
                pos, host, ModelData.EMPTY);
        // Keeps the incoming data and adds the cached host on top.
        return data.derive().with(HOST_MODEL, new HostModel(
                host, model, hostData, host.getSeed(pos))).build();
    }

    @Override
    public List<BakedQuad> getQuads(@Nullable BlockState state,
            @Nullable Direction side, RandomSource random, ModelData data,
            @Nullable RenderType layer) {
        var host = data.get(HOST_MODEL);
        // Without the cache the host is resolved again with empty model data, and the random
        // source is not reseeded.
        if (host == null) {
            var hostState = hostState(data);
            return modelFor(hostState).getQuads(hostState, side, random,
                    ModelData.EMPTY, layer);
        }
        // Reseeding with the position seed keeps random variants stable from one rebuild to the
        // next.
        random.setSeed(host.seed());
        return host.model().getQuads(host.state(), side, random,
                host.data(), layer);
    }

    @Override
    public List<BakedQuad> getQuads(@Nullable BlockState state,
            @Nullable Direction side, RandomSource random) {
        // Calls without model data fall to hostState's stone default.
        return getQuads(state, side, random, ModelData.EMPTY, null);
    }

    @Override
    public ChunkRenderTypeSet getRenderTypes(BlockState state,
            RandomSource random, ModelData data) {
        var host = data.get(HOST_MODEL);
        if (host == null) {
            var hostState = hostState(data);
            return modelFor(hostState).getRenderTypes(hostState, random,
                    ModelData.EMPTY);
        }
        // Seeded the same way as getQuads, so the render types match the chosen quads.
        random.setSeed(host.seed());
        return host.model().getRenderTypes(host.state(), random, host.data());
    }

    @Override
    public TriState useAmbientOcclusion(BlockState state, ModelData data,
            RenderType layer) {
        var host = data.get(HOST_MODEL);
        if (host == null) {
            var hostState = hostState(data);
            return modelFor(hostState).useAmbientOcclusion(
                    hostState, ModelData.EMPTY, layer);
        }
        return host.model().useAmbientOcclusion(host.state(), host.data(),
                layer);
    }

    @Override
    public boolean useAmbientOcclusion() {
        // Without context, ambient occlusion follows stone, the default host.
        return modelFor(Blocks.STONE.defaultBlockState())
                .useAmbientOcclusion();
    }

    @Override
    public boolean isCustomRenderer() {
        return false;
    }

    @Override
    public TextureAtlasSprite getParticleIcon(ModelData data) {
        var host = data.get(HOST_MODEL);
        // Particles come from the host model, so breaking effects look like the host block.
        return host == null
                ? modelFor(hostState(data)).getParticleIcon(ModelData.EMPTY)
                : host.model().getParticleIcon(host.data());
    }

    @Override
    public TextureAtlasSprite getParticleIcon() {
        return getParticleIcon(ModelData.EMPTY);
    }
}

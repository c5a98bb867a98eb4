/*
 * Stores the host block state an infested block imitates and the impaling level its silverfish
 * get, saving both to NBT and sending them to clients. Every host change runs refreshHostModel,
 * which rebuilds the model data carrying the host, writes the host's light emission into the
 * auxiliary light manager and, on the client, asks for a re-render. A loaded host that is air, has
 * a block entity or is itself infested is replaced with stone.
 */
package com.soldarel.content.vermin;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;
import net.neoforged.neoforge.common.world.AuxiliaryLightManager;

public final class VerminInfestedBlockEntity extends BlockEntity {
    public static final ModelProperty<BlockState> HOST_MODEL_PROPERTY = new ModelProperty<>();

    /**
     * Starts as stone so host() has a value before any load; volatile makes a new host visible to
     * reads on other threads.
     */
    private volatile BlockState host = Blocks.STONE.defaultBlockState();
    private int impalingLevel;
    /**
     * Built from the first host so getModelData has a value before onLoad or loadAdditional runs.
     */
    private ModelData modelData = ModelData.of(HOST_MODEL_PROPERTY, host);

    public VerminInfestedBlockEntity(BlockPos pos, BlockState state) {
        super(VerminBurrowContent.ENTITY.get(), pos, state);
    }

    public BlockState host() { return host; }
    public int impalingLevel() { return impalingLevel; }

    public void impalingLevel(int level) {
        // Negative levels are stored as 0.
        impalingLevel = Math.max(0, level);
        setChanged();
    }

    public void host(BlockState state) {
        host = state;
        refreshHostModel();
        setChanged();
        // On the server this pushes a block update, so tracking clients get the new host through
        // the update packet.
        if (level != null && !level.isClientSide)
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    @Override public ModelData getModelData() { return modelData; }

    @Override
    public void onLoad() {
        super.onLoad();
        // Once the level is set, the light write skipped while level was null, for example during
        // an NBT load, happens here.
        refreshHostModel();
    }

    /** Refreshes the model data and auxiliary light for the current host state. */
    private void refreshHostModel() {
        modelData = ModelData.of(HOST_MODEL_PROPERTY, host);
        // With no level yet, only the model data is rebuilt.
        if (level == null) return;

        AuxiliaryLightManager lights = level.getAuxLightManager(worldPosition);
        if (lights != null) lights.setLightAt(worldPosition, host.getLightEmission(level, worldPosition));

        // On the client, the new model data and a redraw are requested so the changed host shows
        // at once.
        if (level.isClientSide) {
            requestModelDataUpdate();
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("Host", NbtUtils.writeBlockState(host));
        tag.putInt("ImpalingLevel", impalingLevel);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        host = NbtUtils.readBlockState(registries.lookupOrThrow(Registries.BLOCK), tag.getCompound("Host"));
        // Hosts that are air, carry a block entity or are infested blocks are not allowed, so they
        // fall back to stone.
        if (host.isAir() || host.hasBlockEntity() || host.getBlock() instanceof VerminInfestedBlock) {
            host = Blocks.STONE.defaultBlockState();
        }
        // Negative saved levels load as 0.
        impalingLevel = Math.max(0, tag.getInt("ImpalingLevel"));
        refreshHostModel();
    }

    /**
     * The update tag holds the full saved data, Host and ImpalingLevel included, so the client's
     * loadAdditional sets up the same host.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return saveWithoutMetadata(registries); }
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
}

/*
 * Holds a pillow's buckwheat flag and an optional planted seed with a growth counter. A seed can
 * be planted only on a buckwheat pillow that has none, and growth advances only while a seed is
 * present. Every change marks the entity dirty and sends a block update. The update tag and packet
 * reuse the full save, so clients receive the same fields.
 */
package com.soldarel.content;

import com.soldarel.Soldarel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class PillowBlockEntity extends BlockEntity
{
    private boolean buckwheat;
    /**
     * Null means nothing is planted. The growth count is meaningful only while a seed is set.
     */
    private ResourceLocation seed;
    private int growth;

    public PillowBlockEntity(final BlockPos pos, final BlockState blockState)
    {
        super(Soldarel.PILLOW_BLOCK_ENTITY.get(), pos, blockState);
    }

    public boolean hasBuckwheat()
    {
        return this.buckwheat;
    }

    public void setBuckwheat(final boolean buckwheat)
    {
        this.buckwheat = buckwheat;
        changed();
    }

    public ResourceLocation seed() { return this.seed; }
    public int growth() { return this.growth; }

    public boolean plant(final ResourceLocation seed)
    {
        // Refused unless the pillow has buckwheat and is empty; a new seed always starts at growth
        // 0.
        if (!this.buckwheat || this.seed != null) return false;
        this.seed = seed;
        this.growth = 0;
        changed();
        return true;
    }

    /** Advances growth one step. Returns true once growth has reached three steps. */
    public boolean growOnce()
    {
        // The counter keeps rising past three. For example, calls on a fresh seed return false,
        // false, true, then true again until clearPlant.
        if (this.seed == null) return false;
        this.growth++;
        changed();
        return this.growth >= 3;
    }

    public void clearPlant()
    {
        this.seed = null;
        this.growth = 0;
        changed();
    }

    private void changed()
    {
        setChanged();
        // The level is null before the entity is placed in a world, and then the change is only
        // marked dirty.
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    @Override
    protected void saveAdditional(final CompoundTag tag, final HolderLookup.Provider registries)
    {
        super.saveAdditional(tag, registries);
        tag.putBoolean("Buckwheat", this.buckwheat);
        // Growth is written only with a seed. A missing Growth tag loads as 0.
        if (this.seed != null) { tag.putString("Seed", this.seed.toString()); tag.putInt("Growth", this.growth); }
    }

    @Override
    protected void loadAdditional(final CompoundTag tag, final HolderLookup.Provider registries)
    {
        super.loadAdditional(tag, registries);
        this.buckwheat = tag.getBoolean("Buckwheat");
        this.seed = tag.contains("Seed") ? ResourceLocation.parse(tag.getString("Seed")) : null;
        this.growth = tag.getInt("Growth");
    }

    @Override
    public CompoundTag getUpdateTag(final HolderLookup.Provider registries)
    {
        // The update tag is the full save data, so the client sees buckwheat, seed and growth.
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket()
    {
        // The packet carries the tag produced by getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}

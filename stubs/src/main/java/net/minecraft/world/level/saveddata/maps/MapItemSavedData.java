// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.level.saveddata.maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundMapItemDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public class MapItemSavedData extends SavedData {
    public final int centerX;
    public final int centerZ;
    public final ResourceKey<Level> dimension;
    public final byte scale;
    public final boolean locked;
    public byte[] colors = new byte[16384];
    private final List<MapDecoration> decorations = new ArrayList<>();

    private MapItemSavedData(int centerX, int centerZ, byte scale, boolean locked, ResourceKey<Level> dimension) {
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.scale = scale;
        this.locked = locked;
        this.dimension = dimension;
    }

    public static SavedData.Factory<MapItemSavedData> factory() {
        return new SavedData.Factory<>(() -> {
            throw new IllegalStateException("Should never create an empty map saved data");
        }, MapItemSavedData::load);
    }

    public static MapItemSavedData createForClient(byte scale, boolean locked, ResourceKey<Level> dimension) {
        return new MapItemSavedData(0, 0, scale, locked, dimension);
    }

    /**
     * Unlike the game, this reads no tracking flags, banners or frames, and falls back to the
     * overworld where the game throws on a dimension it cannot parse.
     */
    public static MapItemSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        ResourceLocation dimension = ResourceLocation.tryParse(tag.getString("dimension"));
        MapItemSavedData data = new MapItemSavedData(tag.getInt("xCenter"), tag.getInt("zCenter"), (byte) Math.max(0, Math.min(tag.getByte("scale"), 4)),
                tag.getBoolean("locked"), ResourceKey.create(Registries.DIMENSION, dimension == null ? ResourceLocation.withDefaultNamespace("overworld") : dimension));
        byte[] colors = tag.getByteArray("colors");
        if (colors.length == 16384) {
            data.colors = colors;
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putString("dimension", dimension.location().toString());
        tag.putInt("xCenter", centerX);
        tag.putInt("zCenter", centerZ);
        tag.putByte("scale", scale);
        tag.putByteArray("colors", colors);
        tag.putBoolean("locked", locked);
        return tag;
    }

    public MapItemSavedData locked() {
        MapItemSavedData copy = new MapItemSavedData(centerX, centerZ, scale, true, dimension);
        copy.colors = colors.clone();
        copy.decorations.addAll(decorations);
        return copy;
    }

    public void setColor(int x, int z, byte color) {
        colors[x + z * 128] = color;
        // Only the data is marked dirty; the game also flags the changed pixel for each player
        // carrying the map.
        setDirty();
    }

    public Iterable<MapDecoration> getDecorations() {
        return decorations;
    }

    /** Forgets the marker of the item frame at pos; the stand-in keeps no frame markers. */
    public void removedFromFrame(BlockPos pos, int entityId) {
    }

    public void addClientSideDecorations(List<MapDecoration> added) {
        decorations.clear();
        decorations.addAll(added);
    }

    /** The whole map as one colour patch, as the server sends it to a player holding the map. */
    @Nullable
    public Packet<?> getUpdatePacket(MapId id, Player player) {
        // Never null here, unlike the game, which answers only for a player it tracks as carrying
        // the map and sends just the changes.
        return new ClientboundMapItemDataPacket(id, scale, locked, Optional.of(new MapPatch(0, 0, 128, 128, colors.clone())));
    }

    public record MapPatch(int startX, int startY, int width, int height, byte[] mapColors) {
    }
}

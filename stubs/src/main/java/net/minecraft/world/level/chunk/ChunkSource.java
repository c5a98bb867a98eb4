// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.level.chunk;

import javax.annotation.Nullable;

import net.minecraft.world.level.BlockGetter;

public abstract class ChunkSource implements AutoCloseable {
    @Nullable
    public abstract LevelChunk getChunk(int chunkX, int chunkZ, boolean load);

    @Nullable
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return getChunk(chunkX, chunkZ, false);
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return getChunkNow(chunkX, chunkZ) != null;
    }

    public abstract BlockGetter getLevel();

    @Override
    public void close() {
    }
}

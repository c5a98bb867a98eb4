// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;

public final class StructureStart {
    private final PiecesContainer pieceContainer;

    /**
     * Structure, chunk position and reference count are ignored here, unlike the game.
     */
    public StructureStart(@Nullable Structure structure, ChunkPos chunkPos, int references, PiecesContainer pieceContainer) {
        this.pieceContainer = pieceContainer;
    }

    public boolean isValid() {
        return !pieceContainer.isEmpty();
    }

    public List<StructurePiece> getPieces() {
        return pieceContainer.pieces();
    }
}

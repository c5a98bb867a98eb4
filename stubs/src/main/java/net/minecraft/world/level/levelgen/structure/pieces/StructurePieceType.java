// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.level.levelgen.structure.pieces;

/** A kind of structure piece, as registered in the game. */
public interface StructurePieceType {
}

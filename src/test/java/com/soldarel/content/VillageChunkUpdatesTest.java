/*
 * Checks that loading a chunk holding a village structure start swaps a vanilla composter inside
 * one of its pieces for the advanced composter, while a composter outside every piece stays
 * vanilla. An anonymous Structure is registered under a test key and bound to the VILLAGE tag. The
 * chunk gets a reference to it and a start whose single piece spans two blocks each way around the
 * inside composter. The replacement chance is forced to 1.0, a new-chunk load event is posted, and
 * a tick runs before both blocks are checked.
 */
package com.soldarel.content;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarel.Soldarel;
import com.soldarel.SoldarelConfig;
import com.soldarel.TestBoot;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import org.junit.jupiter.api.Test;

class VillageChunkUpdatesTest {
    @Test
    void composterInsideAFreshVillagePieceBecomesAnAdvancedComposter() {
        ServerLevel level = TestBoot.level();
        // The anonymous structure has no behaviour of its own; only its registration and tag
        // matter.
        Structure village = new Structure() { };
        // Binding the VILLAGE tag makes the mod treat this structure as a village.
        level.registryAccess().registryOrThrow(Registries.STRUCTURE)
                .register(ResourceKey.create(Registries.STRUCTURE, ResourceLocation.fromNamespaceAndPath("test", "village")), village)
                .bindTag(StructureTags.VILLAGE);
        BlockPos inside = TestBoot.area();
        // Eight blocks away on both x and z, well past the piece box's reach of 2 around inside.
        BlockPos outside = inside.offset(8, 0, 8);
        LevelChunk chunk = level.getChunkAt(inside);
        for (BlockPos pos : List.of(inside, outside)) {
            level.setBlock(pos, Blocks.COMPOSTER.defaultBlockState(), 3);
        }
        chunk.addReferenceForStructure(village, chunk.getPos().toLong());
        // A 5x5x5 box centred on the inside composter.
        BoundingBox box = new BoundingBox(inside.getX() - 2, inside.getY() - 2, inside.getZ() - 2, inside.getX() + 2, inside.getY() + 2, inside.getZ() + 2);
        // The one piece has a null type and depth 0; only its bounding box is read here.
        chunk.setStartForStructure(village, new StructureStart(village, chunk.getPos(), 0,
                new PiecesContainer(List.of(new StructurePiece(null, 0, box) { }))));
        double chance = SoldarelConfig.COMMON.advancedComposterVillageReplacementChance.get();
        SoldarelConfig.COMMON.advancedComposterVillageReplacementChance.set(1.0);
        try {
            // The true argument marks the chunk as newly created, which the test name requires.
            NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, level, true));
            // The tick runs inside the try, so the forced chance still applies if the swap happens
            // on the tick rather than during the event.
            TestBoot.mod().runTicks(1);
        } finally {
            SoldarelConfig.COMMON.advancedComposterVillageReplacementChance.set(chance);
        }
        assertTrue(level.getBlockState(inside).is(Soldarel.ADVANCED_COMPOSTER.get()));
        assertTrue(level.getBlockState(outside).is(Blocks.COMPOSTER));
    }
}

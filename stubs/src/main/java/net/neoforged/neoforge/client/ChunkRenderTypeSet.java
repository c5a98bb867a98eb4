// Stand-in for NeoForge 21.1 (not the real loader): only what soldarel calls.
package net.neoforged.neoforge.client;

import java.util.Iterator;
import java.util.List;

import net.minecraft.client.renderer.RenderType;

/** The chunk render types a block model draws in. */
public final class ChunkRenderTypeSet implements Iterable<RenderType> {
    private static final ChunkRenderTypeSet NONE = new ChunkRenderTypeSet(List.of());
    private final List<RenderType> types;

    private ChunkRenderTypeSet(List<RenderType> types) {
        this.types = types;
    }

    public static ChunkRenderTypeSet none() {
        return NONE;
    }

    public static ChunkRenderTypeSet of(RenderType... renderTypes) {
        return new ChunkRenderTypeSet(List.of(renderTypes).stream().distinct().toList());
    }

    @Override
    public Iterator<RenderType> iterator() {
        return types.iterator();
    }
}

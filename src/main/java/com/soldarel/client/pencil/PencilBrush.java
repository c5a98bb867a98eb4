package com.soldarel.client.pencil;

import com.soldarel.content.pencil.RocketPencil;
import com.soldarel.content.pencil.SignDrawing;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * The brush: each lead worn fewer than three times stamps one cell, red for redstone leads. A
 * single part used for erasing covers a 3x3 area instead.
 */
final class PencilBrush {

    /** One cell of a stamp, relative to the anchor lead. */
    record Head(int x, int y, SignDrawing.Ink ink) {}

    private PencilBrush() {}

    static List<Head> heads(List<RocketPencil.Part> parts, boolean erasing) {
        List<RocketPencil.Part> contact = parts.stream()
                .filter(part -> part.wear() < 3).toList();
        if (contact.isEmpty()) return List.of();
        // Counts every part, worn ones included; reached only when that single part still marks,
        // so a fully worn eraser stamps nothing.
        if (erasing && parts.size() == 1) {
            List<Head> erase = new ArrayList<>(9);
            // The y of each head carries the z offset of the cell.
            for (int z = -1; z <= 1; z++)
                for (int x = -1; x <= 1; x++)
                    erase.add(new Head(x, z, SignDrawing.Ink.BLACK));
            return erase;
        }
        // Offsets are taken from the first lead that still marks.
        BlockPos anchor = contact.getFirst().pos();
        return contact.stream()
                .map(part -> new Head(part.pos().getX() - anchor.getX(),
                        part.pos().getZ() - anchor.getZ(),
                        part.redstone()
                                ? SignDrawing.Ink.RED : SignDrawing.Ink.BLACK))
                .toList();
    }
}

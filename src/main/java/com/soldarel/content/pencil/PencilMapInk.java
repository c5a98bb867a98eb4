/*
 * Gives access to the pencil drawing stored on a map's saved data; get casts the data to this
 * interface, so the data must implement it.
 */
package com.soldarel.content.pencil;

import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public interface PencilMapInk {
    SignDrawing soldarel$mapInk();

    void soldarel$setMapInk(SignDrawing drawing);

    static SignDrawing get(MapItemSavedData data) {
        return ((PencilMapInk) data).soldarel$mapInk();
    }
}

/*
 * Keeps client-side urea bag state: a height for each entity carrying a bag, keyed by entity id,
 * plus one global contained flag.
 */
package com.soldarel.client;

import java.util.HashMap;
import java.util.Map;

public final class UreaBagClientState {
    private static final Map<Integer, Float> CARRIED_BAGS = new HashMap<>();
    private static boolean contained;

    private UreaBagClientState() {}

    public static void setCarried(int entityId, boolean active, float height) {
        if (active) {
            CARRIED_BAGS.put(entityId, Math.max(0.125f, height));
        } else {
            CARRIED_BAGS.remove(entityId);
        }
    }

    public static float carriedHeight(int entityId) {
        // Stored heights are at least 0.125, so a returned 0.0 means the entity carries no bag.
        return CARRIED_BAGS.getOrDefault(entityId, 0.0f);
    }

    public static void setContained(boolean active) {
        contained = active;
    }

    public static boolean isContained() {
        return contained;
    }
}

/*
 * Keeps a short-lived spin state per entity id, set from outside and read while rendering to get a
 * rotation angle. Each active set starts a 28-tick lifetime measured in level game time; reading
 * after that removes the entry and returns null, as does an inactive set.
 */
package com.soldarel.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;

public final class TopificationClientState {
    private static final Map<Integer, State> STATES = new HashMap<>();

    private TopificationClientState() {
    }

    public static void set(int entityId, boolean active, float power, int direction) {
        if (!active) {
            STATES.remove(entityId);
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        long gameTime = minecraft.level == null ? 0L : minecraft.level.getGameTime();
        // Power is floored at 0.2 and direction is reduced to -1 or 1; the entry expires 28 game
        // ticks after the current time, or after tick 28 when no level is loaded.
        STATES.put(entityId, new State(Math.max(0.2F, power), direction < 0 ? -1 : 1, gameTime + 28L));
    }

    public static Float rotationDegrees(LivingEntity entity, float partialTick) {
        State state = STATES.get(entity.getId());
        if (state == null) {
            return null;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // Without a loaded level the entity's own tick count stands in for game time in the expiry
        // check.
        long gameTime = minecraft.level == null ? entity.tickCount : minecraft.level.getGameTime();
        if (gameTime > state.expireGameTime) {
            STATES.remove(entity.getId());
            return null;
        }
        // Degrees grow with the entity's age: tickCount 10, partialTick 0.5 and power 1 give 10.5
        // * 22 = 231 degrees, negated when direction is -1.
        return (entity.tickCount + partialTick) * state.power * 22.0F * state.direction;
    }

    private record State(float power, int direction, long expireGameTime) {
    }
}

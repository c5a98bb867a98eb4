// Stand-in for NeoForge 21.1 (not the real loader): only what soldarel calls.
package net.neoforged.neoforge.client.extensions.common;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.Item;

/** Holds the client extensions registered per item and per mob effect. */
public final class ClientExtensionsManager {
    public static final Map<Item, IClientItemExtensions> ITEMS = new HashMap<>();
    public static final Map<MobEffect, IClientMobEffectExtensions> MOB_EFFECTS = new HashMap<>();

    private ClientExtensionsManager() {
    }

    static <T, E> void register(E extensions, Map<T, E> target, T[] objects) {
        for (T object : objects) {
            if (target.putIfAbsent(object, extensions) != null) {
                throw new IllegalStateException("Duplicate client extensions registration for " + object);
            }
        }
    }
}

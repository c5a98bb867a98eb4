// Stand-in for NeoForge 21.1 (not the real loader): only what soldarel calls.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Registers client extensions into ClientExtensionsManager. */
public class RegisterClientExtensionsEvent extends Event implements IModBusEvent {
    /**
     * Each registration adds entries to ClientExtensionsManager's maps, which throw on a repeat;
     * the Holder overload unwraps each value first.
     */
    public void registerItem(IClientItemExtensions extensions, Item... items) {
        ClientExtensionsManager.register(extensions, ClientExtensionsManager.ITEMS, items);
    }

    public void registerMobEffect(IClientMobEffectExtensions extensions, MobEffect... mobEffects) {
        ClientExtensionsManager.register(extensions, ClientExtensionsManager.MOB_EFFECTS, mobEffects);
    }

    @SafeVarargs
    public final void registerMobEffect(IClientMobEffectExtensions extensions, Holder<MobEffect>... mobEffects) {
        for (Holder<MobEffect> mobEffect : mobEffects) {
            registerMobEffect(extensions, mobEffect.value());
        }
    }
}

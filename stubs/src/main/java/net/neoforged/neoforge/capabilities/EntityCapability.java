// Stand-in for NeoForge 21.1 (not the real loader): only what soldarel calls.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/** Something an entity offers, asked for with a context; answered by its providers. */
public final class EntityCapability<T, C> {
    private final List<ICapabilityProvider<Entity, C, T>> providers = new ArrayList<>();

    private EntityCapability() {
    }

    public static <T, C> EntityCapability<T, C> create(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        return new EntityCapability<>();
    }

    public static <T> EntityCapability<T, Void> createVoid(ResourceLocation name, Class<T> typeClass) {
        return create(name, typeClass, Void.class);
    }

    void addProvider(ICapabilityProvider<Entity, C, T> provider) {
        providers.add(provider);
    }

    /** Asks each provider in turn; the first answer wins. */
    @Nullable
    public T getCapability(Entity entity, C context) {
        for (ICapabilityProvider<Entity, C, T> provider : providers) {
            T result = provider.getCapability(entity, context);
            if (result != null) {
                return result;
            }
        }
        return null;
    }
}

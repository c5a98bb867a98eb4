// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.entity;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.player.Player;

public class EntityType<T extends Entity> implements Holder.Owner<EntityType<?>> {
    public static final EntityType<Player> PLAYER = register("player", new EntityType<>());

    private final Holder.Reference<EntityType<?>> holder = new Holder.Reference<>();

    private static <T extends Entity> EntityType<T> register(String name, EntityType<T> type) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, name, type);
    }

    @Override
    public Holder.Reference<EntityType<?>> builtInRegistryHolder() {
        return holder;
    }
}

// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class DamageTypes {
    public static final ResourceKey<DamageType> CRAMMING = create("cramming");
    public static final ResourceKey<DamageType> EXPLOSION = create("explosion");
    public static final ResourceKey<DamageType> FALL = create("fall");
    public static final ResourceKey<DamageType> FALLING_BLOCK = create("falling_block");
    public static final ResourceKey<DamageType> GENERIC = create("generic");
    public static final ResourceKey<DamageType> GENERIC_KILL = create("generic_kill");
    public static final ResourceKey<DamageType> IN_WALL = create("in_wall");
    public static final ResourceKey<DamageType> MOB_ATTACK = create("mob_attack");
    public static final ResourceKey<DamageType> ON_FIRE = create("on_fire");
    public static final ResourceKey<DamageType> PLAYER_ATTACK = create("player_attack");
    public static final ResourceKey<DamageType> PLAYER_EXPLOSION = create("player_explosion");
    public static final ResourceKey<DamageType> THROWN = create("thrown");
    public static final ResourceKey<DamageType> TRIDENT = create("trident");

    private DamageTypes() {
    }

    private static ResourceKey<DamageType> create(String name) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(name));
    }

    /** Stand-in: puts the vanilla damage types named here into a level's damage type registry, as vanilla's data pack does. */
    public static void bootstrap(Registry<DamageType> registry) {
        register(registry, CRAMMING, "cramming", 0.0F);
        register(registry, EXPLOSION, "explosion", 0.1F);
        register(registry, FALL, "fall", 0.0F);
        register(registry, FALLING_BLOCK, "fallingBlock", 0.1F);
        register(registry, GENERIC, "generic", 0.0F);
        register(registry, GENERIC_KILL, "genericKill", 0.0F);
        register(registry, IN_WALL, "inWall", 0.0F);
        register(registry, MOB_ATTACK, "mob", 0.1F);
        register(registry, ON_FIRE, "onFire", 0.0F);
        register(registry, PLAYER_ATTACK, "player", 0.1F);
        register(registry, PLAYER_EXPLOSION, "explosion.player", 0.1F);
        register(registry, THROWN, "thrown", 0.1F);
        register(registry, TRIDENT, "trident", 0.1F);
    }

    private static void register(Registry<DamageType> registry, ResourceKey<DamageType> key, String msgId, float exhaustion) {
        // Unlike the game's bootstrap, which registers into a BootstrapContext, this one writes
        // into a live registry and skips keys already present, so each new DamageSources may call
        // it again.
        if (!registry.containsKey(key.location())) {
            registry.register(key, new DamageType(msgId, exhaustion));
        }
    }
}

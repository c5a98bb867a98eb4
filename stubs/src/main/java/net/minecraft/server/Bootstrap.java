// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.server;

import java.util.List;

/** Loads the classes that register the vanilla entries into the built-in registries, once. */
public class Bootstrap {
    private static final List<String> REGISTERING_CLASSES = List.of(
            "net.minecraft.sounds.SoundEvents",
            "net.minecraft.world.level.material.Fluids",
            "net.minecraft.world.effect.MobEffects",
            "net.minecraft.world.level.block.Blocks",
            "net.minecraft.world.entity.EntityType",
            "net.minecraft.world.item.Items",
            "net.minecraft.world.item.alchemy.Potions",
            "net.minecraft.core.particles.ParticleTypes",
            "net.minecraft.world.level.block.entity.BlockEntityType",
            "net.minecraft.stats.Stats",
            "net.minecraft.world.inventory.MenuType",
            "net.minecraft.world.item.crafting.RecipeType",
            "net.minecraft.world.item.crafting.RecipeSerializer",
            "net.minecraft.world.entity.ai.attributes.Attributes",
            "net.minecraft.world.entity.npc.VillagerProfession",
            "net.minecraft.world.entity.ai.village.poi.PoiTypes",
            "net.minecraft.world.entity.ai.memory.MemoryModuleType",
            "net.minecraft.world.item.ArmorMaterials",
            "net.minecraft.world.item.CreativeModeTabs",
            "net.minecraft.core.component.DataComponents",
            "net.minecraft.world.level.gameevent.GameEvent");
    private static boolean isBootstrapped;

    /**
     * Unlike the game, whose bootstrap also freezes the built-in registries and fails if they are
     * empty, this stub only loads the listed classes and silently skips any it cannot find.
     */
    public static synchronized void bootStrap() {
        if (isBootstrapped) {
            return;
        }
        isBootstrapped = true;
        for (String name : REGISTERING_CLASSES) {
            try {
                Class.forName(name, true, Bootstrap.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                // A stand-in with no such class registers nothing of that kind.
            }
        }
    }
}

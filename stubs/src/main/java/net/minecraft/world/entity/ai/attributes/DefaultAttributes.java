// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;

/** The attribute suppliers of the living entity kinds: the vanilla ones, and those the mod puts. */
public final class DefaultAttributes {
    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    private DefaultAttributes() {
    }

    private static Map<EntityType<? extends LivingEntity>, AttributeSupplier> suppliers() {
        if (SUPPLIERS.isEmpty()) {
            AttributeSupplier mob = Mob.createMobAttributes().build();
            AttributeSupplier monster = Monster.createMonsterAttributes().build();
            SUPPLIERS.put(EntityType.PLAYER, Player.createAttributes().build());
            SUPPLIERS.put(EntityType.ARMOR_STAND, LivingEntity.createLivingAttributes().build());
            SUPPLIERS.put(EntityType.ALLAY, Allay.createAttributes().build());
            SUPPLIERS.put(EntityType.VILLAGER, Villager.createAttributes().build());
            SUPPLIERS.put(EntityType.WANDERING_TRADER, mob);
            // These kinds share the plain mob supplier, and the next list the plain monster one,
            // whereas Minecraft gives most of them their own values, such as a cow's 10 health and
            // 0.2 speed.
            List.of(EntityType.COD, EntityType.COW, EntityType.IRON_GOLEM, EntityType.PIG, EntityType.PUFFERFISH, EntityType.RABBIT,
                    EntityType.SALMON, EntityType.SKELETON_HORSE, EntityType.SLIME, EntityType.SNOW_GOLEM, EntityType.TROPICAL_FISH, EntityType.WOLF,
                    EntityType.ZOMBIE_HORSE, EntityType.ENDER_DRAGON).forEach(type -> SUPPLIERS.put(type, mob));
            List.of(EntityType.CAVE_SPIDER, EntityType.CREEPER, EntityType.DROWNED, EntityType.ELDER_GUARDIAN, EntityType.ENDERMAN,
                    EntityType.HUSK, EntityType.PIGLIN, EntityType.PIGLIN_BRUTE, EntityType.SILVERFISH, EntityType.SKELETON,
                    EntityType.SPIDER, EntityType.WARDEN, EntityType.WITCH, EntityType.WITHER, EntityType.WITHER_SKELETON,
                    EntityType.ZOMBIE).forEach(type -> SUPPLIERS.put(type, monster));
        }
        return SUPPLIERS;
    }

    /** The kind's supplier; a kind nobody gave attributes to gets the plain living ones. */
    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        AttributeSupplier supplier = suppliers().get(type);
        return supplier != null ? supplier : LivingEntity.createLivingAttributes().build();
    }

    public static boolean hasSupplier(EntityType<?> type) {
        return suppliers().containsKey(type);
    }

    /** Stand-in: what EntityAttributeCreationEvent puts, as NeoForge merges it into the defaults. */
    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        suppliers().put(type, supplier);
    }
}

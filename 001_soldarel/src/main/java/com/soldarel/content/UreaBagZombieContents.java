/*
 * Builds the NBT compound that describes what a zombie's urea bag holds. It picks at random
 * between mineshaft loot, a single overworld monster, a primed TNT entity, or a second zombie
 * carrying a loot bag of its own. Every bag starts from the same skeleton: empty Items, Entities
 * and Players lists plus a PackedHeight and a Burden. The item and entity helpers then fill one
 * list and overwrite the two numbers. Loot rolling and item serialization go through the server
 * level's server and registries.
 */
package com.soldarel.content;

import com.soldarel.SoldarelConfig;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

public final class UreaBagZombieContents {
    /**
     * Pool for the monster bag; each of the ten types is equally likely to be drawn.
     */
    private static final List<EntityType<?>> OVERWORLD_MONSTERS = List.of(
            EntityType.ZOMBIE,
            EntityType.SKELETON,
            EntityType.SPIDER,
            EntityType.CREEPER,
            EntityType.HUSK,
            EntityType.DROWNED,
            EntityType.CAVE_SPIDER,
            EntityType.SLIME,
            EntityType.WITCH,
            EntityType.ENDERMAN
    );

    private UreaBagZombieContents() {
    }

    public static CompoundTag randomBag(ServerLevel level, Zombie zombie) {
        boolean tnt = SoldarelConfig.COMMON.zombieUreaBagTntEnabled.get();
        // With TNT enabled the roll is 0 to 3, so each of the four bags has a one in four chance.
        // With it disabled the roll is 0 to 2 and case 2 gives the backpack zombie, so the default
        // arm is only reached by a roll of 3.
        return switch (level.random.nextInt(tnt ? 4 : 3)) {
            case 0 -> mineshaftLootBag(level, zombie);
            case 1 -> monsterBag(level);
            case 2 -> tnt ? primedTntBag() : backpackZombieBag(level, zombie);
            default -> backpackZombieBag(level, zombie);
        };
    }

    /**
     * Rolls the mineshaft chest loot table at the zombie's position, then keeps one to three
     * random non-empty stacks from the result. The same stack can be picked more than once, so
     * each pick is copied into its own stack.
     */
    private static CompoundTag mineshaftLootBag(ServerLevel level, Zombie zombie) {
        List<ItemStack> loot = level.getServer().reloadableRegistries()
                .getLootTable(BuiltInLootTables.ABANDONED_MINESHAFT)
                .getRandomItems(new LootParams.Builder(level)
                        .withParameter(LootContextParams.ORIGIN, zombie.position())
                        .create(LootContextParamSets.CHEST));
        List<ItemStack> filled = loot.stream().filter(stack -> !stack.isEmpty()).toList();
        SimpleContainer container = new SimpleContainer(27);
        // amount ranges from 1 to 3, and the loop stops at once if the roll left nothing but empty
        // stacks.
        int amount = 1 + level.random.nextInt(3);
        for (int i = 0; i < amount && !filled.isEmpty(); i++) {
            ItemStack stack = filled.get(level.random.nextInt(filled.size())).copy();
            container.addItem(stack);
        }
        // Fall back to a few rails when the loot table produced nothing
        if (container.isEmpty()) {
            // Adds four to eight rails, so this bag is never empty and its burden is at least 4.
            container.addItem(new ItemStack(Items.RAIL, 4 + level.random.nextInt(5)));
        }
        return itemsBag(level, container, 0.55F);
    }

    private static CompoundTag monsterBag(ServerLevel level) {
        EntityType<?> type = OVERWORLD_MONSTERS.get(level.random.nextInt(OVERWORLD_MONSTERS.size()));
        CompoundTag entity = entityTag(BuiltInRegistries.ENTITY_TYPE.getKey(type));
        // Burden 80 and height 1.95 are fixed whichever monster was drawn.
        return entitiesBag(List.of(entity), 1.95F, 80);
    }

    private static CompoundTag primedTntBag() {
        CompoundTag tnt = entityTag(ResourceLocation.withDefaultNamespace("tnt"));
        // Stores a 40 tick fuse as a short on the TNT entity tag.
        tnt.putShort("fuse", (short) 40);
        return entitiesBag(List.of(tnt), 1.0F, 96);
    }

    private static CompoundTag backpackZombieBag(ServerLevel level, Zombie zombie) {
        CompoundTag zombieTag = entityTag(ResourceLocation.withDefaultNamespace("zombie"));
        // The carried zombie gets its own mineshaft loot bag nested under this key, so nesting
        // goes one level deep and never holds a TNT or monster bag.
        zombieTag.put("SoldarelCarriedUreaBag", mineshaftLootBag(level, zombie));
        return entitiesBag(List.of(zombieTag), 1.95F, 110);
    }

    /**
     * Burden is the total item count across every slot, floored at 1; for example, a stack of 4
     * and a stack of 1 give 5.
     */
    private static CompoundTag itemsBag(ServerLevel level, SimpleContainer container, float height) {
        CompoundTag tag = emptyBag();
        tag.put("Items", container.createTag(level.registryAccess()));
        int burden = 0;
        for (int i = 0; i < container.getContainerSize(); i++) {
            burden += container.getItem(i).getCount();
        }
        tag.putFloat("PackedHeight", height);
        tag.putInt("Burden", Math.max(1, burden));
        return tag;
    }

    /**
     * Each entity tag is copied into the list, so later changes to the caller's tag do not reach
     * the bag. Burden here is given by the caller rather than counted.
     */
    private static CompoundTag entitiesBag(List<CompoundTag> entities, float height, int burden) {
        CompoundTag tag = emptyBag();
        ListTag entityTag = new ListTag();
        for (CompoundTag entity : entities) {
            entityTag.add(entity.copy());
        }
        tag.put("Entities", entityTag);
        tag.putFloat("PackedHeight", height);
        tag.putInt("Burden", burden);
        return tag;
    }

    /**
     * Defaults shared by every bag: all three lists present but empty, height 0.125 and burden 1.
     * The builders above replace what they need.
     */
    private static CompoundTag emptyBag() {
        CompoundTag tag = new CompoundTag();
        tag.put("Items", new ListTag());
        tag.put("Entities", new ListTag());
        tag.put("Players", new ListTag());
        tag.putFloat("PackedHeight", 0.125F);
        tag.putInt("Burden", 1);
        return tag;
    }

    /**
     * An entity tag holding only the registry id; callers add any other fields, such as the TNT
     * fuse.
     */
    private static CompoundTag entityTag(ResourceLocation key) {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", key.toString());
        return tag;
    }
}

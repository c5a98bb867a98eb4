/*
 * Builds an NBT compound describing randomly filled bag contents for a zombie, picking one of
 * three kinds with equal odds: a few mineshaft chest loot stacks, a single random overworld
 * monster, or a zombie that carries its own loot bag. Every bag starts from the defaults in
 * emptyBag, so it always holds Items, Entities and Players lists plus PackedHeight and Burden, and
 * the chosen kind overwrites the lists and numbers it needs. The backpack kind nests a complete
 * mineshaft bag tag inside the carried zombie's entity tag, so that bag has its own Items and
 * Burden.
 */
package com.soldarel.content;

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
     * Candidates for monsterBag, which picks one uniformly, so each of the ten types has a 1 in 10
     * chance.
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
        // nextInt(3) returns 0, 1 or 2 with equal odds, so default stands for 2 and each kind is
        // chosen a third of the time.
        return switch (level.random.nextInt(3)) {
            case 0 -> mineshaftLootBag(level, zombie);
            case 1 -> monsterBag(level);
            default -> backpackZombieBag(level, zombie);
        };
    }

    private static CompoundTag mineshaftLootBag(ServerLevel level, Zombie zombie) {
        // The loot is rolled as a chest at the zombie's position, so the table sees the zombie's
        // location as its origin.
        LootParams params = new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, zombie.position())
                .create(LootContextParamSets.CHEST);
        List<ItemStack> generated = level.getServer().reloadableRegistries()
                .getLootTable(BuiltInLootTables.ABANDONED_MINESHAFT)
                .getRandomItems(params);
        // Empty stacks are dropped so a random pick never lands on one; if the table yields
        // nothing, loot is empty and the loop below does not run.
        List<ItemStack> loot = generated.stream().filter(stack -> !stack.isEmpty()).toList();
        SimpleContainer items = new SimpleContainer(27);
        // Between 1 and 3 draws; draws are with replacement, so the same generated stack can be
        // taken more than once.
        int count = 1 + level.random.nextInt(3);
        for (int i = 0; i < count && !loot.isEmpty(); i++) {
            // Copying gives each draw its own stack, so a stack drawn twice goes in twice and the
            // generated list is left as it was.
            ItemStack stack = loot.get(level.random.nextInt(loot.size())).copy();
            items.addItem(stack);
        }
        // Only reached when loot was empty, because at most three stacks go into 27 slots; the
        // fallback is 4 to 8 rails.
        if (items.isEmpty()) {
            items.addItem(new ItemStack(Items.RAIL, 4 + level.random.nextInt(5)));
        }
        return itemsBag(level, items, 0.55F);
    }

    private static CompoundTag monsterBag(ServerLevel level) {
        EntityType<?> type = OVERWORLD_MONSTERS.get(level.random.nextInt(OVERWORLD_MONSTERS.size()));
        // The monster is stored only by its registry id, with no other entity data.
        CompoundTag entity = entityTag(BuiltInRegistries.ENTITY_TYPE.getKey(type));
        return entitiesBag(List.of(entity), 1.95F, 80);
    }

    private static CompoundTag backpackZombieBag(ServerLevel level, Zombie zombie) {
        CompoundTag carriedZombie = entityTag(ResourceLocation.withDefaultNamespace("zombie"));
        // The carried zombie holds a full mineshaft bag, rolled on its own, under this key.
        carriedZombie.put("SoldarelCarriedUreaBag", mineshaftLootBag(level, zombie));
        return entitiesBag(List.of(carriedZombie), 1.95F, 110);
    }

    /**
     * Burden is the total item count over all 27 slots, clamped to at least 1; for stacks of 16, 5
     * and 1 it is 22, and for the rail fallback of 4 rails it is 4.
     */
    private static CompoundTag itemsBag(ServerLevel level, SimpleContainer items, float height) {
        CompoundTag bag = emptyBag();
        // Replaces the empty Items list that emptyBag put in place.
        bag.put("Items", items.createTag(level.registryAccess()));
        int burden = 0;
        for (int i = 0; i < items.getContainerSize(); i++) {
            burden += items.getItem(i).getCount();
        }
        bag.putFloat("PackedHeight", height);
        bag.putInt("Burden", Math.max(1, burden));
        return bag;
    }

    /**
     * Each entity tag is copied, so later edits to the caller's tags do not reach the bag; unlike
     * item bags, Burden is passed in as a fixed number.
     */
    private static CompoundTag entitiesBag(List<CompoundTag> entities, float height, int burden) {
        CompoundTag bag = emptyBag();
        ListTag entityTags = new ListTag();
        for (CompoundTag entity : entities) {
            entityTags.add(entity.copy());
        }
        bag.put("Entities", entityTags);
        bag.putFloat("PackedHeight", height);
        bag.putInt("Burden", burden);
        return bag;
    }

    /**
     * Default bag: empty lists, PackedHeight 0.125 and Burden 1; the builders above overwrite only
     * the parts they fill.
     */
    private static CompoundTag emptyBag() {
        CompoundTag bag = new CompoundTag();
        bag.put("Items", new ListTag());
        bag.put("Entities", new ListTag());
        bag.put("Players", new ListTag());
        bag.putFloat("PackedHeight", 0.125F);
        bag.putInt("Burden", 1);
        return bag;
    }

    /**
     * Minimal entity tag holding only the id string, such as "minecraft:zombie".
     */
    private static CompoundTag entityTag(ResourceLocation id) {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", id.toString());
        return tag;
    }
}

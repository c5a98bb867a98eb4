// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.entity;

import java.util.Optional;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.animal.AbstractFish;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Rabbit;
import net.minecraft.world.entity.animal.SnowGolem;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootTable;

/** An entity kind: its factory, category and size; vanilla kinds without a stand-in class of their own make a plain one of their family. */
public class EntityType<T extends Entity> implements Holder.Owner<EntityType<?>> {
    public static final EntityType<Allay> ALLAY = register("allay", Builder.of(Allay::new, MobCategory.CREATURE).sized(0.35F, 0.6F));
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand", Builder.<ArmorStand>of(ArmorStand::new, MobCategory.MISC).sized(0.5F, 1.975F));
    public static final EntityType<Spider> CAVE_SPIDER = register("cave_spider", Builder.<Spider>of(Spider::new, MobCategory.MONSTER).sized(0.7F, 0.5F));
    public static final EntityType<AbstractFish> COD = register("cod", Builder.<AbstractFish>of((type, level) -> new AbstractFish(type, level) { }, MobCategory.WATER_AMBIENT).sized(0.5F, 0.3F));
    /**
     * A cow here is a plain Animal whose isFood is false for every stack, unlike the game's cow,
     * which takes wheat.
     */
    public static final EntityType<Animal> COW = register("cow", Builder.<Animal>of((type, level) -> new Animal(type, level) {
        @Override
        public boolean isFood(ItemStack stack) {
            return false;
        }
    }, MobCategory.CREATURE).sized(0.9F, 1.4F));
    public static final EntityType<Creeper> CREEPER = register("creeper", Builder.of(Creeper::new, MobCategory.MONSTER).sized(0.6F, 1.7F));
    public static final EntityType<Zombie> DROWNED = register("drowned", Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<Monster> ELDER_GUARDIAN = register("elder_guardian", Builder.<Monster>of((type, level) -> new Monster(type, level) { }, MobCategory.MONSTER).sized(1.9975F, 1.9975F));
    public static final EntityType<EnderDragon> ENDER_DRAGON = register("ender_dragon", Builder.of(EnderDragon::new, MobCategory.MONSTER).fireImmune().sized(16.0F, 8.0F));
    public static final EntityType<EnderMan> ENDERMAN = register("enderman", Builder.of(EnderMan::new, MobCategory.MONSTER).sized(0.6F, 2.9F));
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = register("experience_orb", Builder.<ExperienceOrb>of(ExperienceOrb::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<FallingBlockEntity> FALLING_BLOCK = register("falling_block", Builder.<FallingBlockEntity>of(FallingBlockEntity::new, MobCategory.MISC).sized(0.98F, 0.98F));
    public static final EntityType<FireworkRocketEntity> FIREWORK_ROCKET = register("firework_rocket", Builder.<FireworkRocketEntity>of(FireworkRocketEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<Zombie> HUSK = register("husk", Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<Interaction> INTERACTION = register("interaction", Builder.of(Interaction::new, MobCategory.MISC).sized(0.0F, 0.0F));
    public static final EntityType<IronGolem> IRON_GOLEM = register("iron_golem", Builder.of(IronGolem::new, MobCategory.MISC).sized(1.4F, 2.7F));
    public static final EntityType<ItemEntity> ITEM = register("item", Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<Pig> PIG = register("pig", Builder.of(Pig::new, MobCategory.CREATURE).sized(0.9F, 0.9F));
    public static final EntityType<Monster> PIGLIN = register("piglin", Builder.<Monster>of((type, level) -> new Monster(type, level) { }, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<Monster> PIGLIN_BRUTE = register("piglin_brute", Builder.<Monster>of((type, level) -> new Monster(type, level) { }, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<AbstractFish> PUFFERFISH = register("pufferfish", Builder.<AbstractFish>of((type, level) -> new AbstractFish(type, level) { }, MobCategory.WATER_AMBIENT).sized(0.7F, 0.7F));
    public static final EntityType<Rabbit> RABBIT = register("rabbit", Builder.of(Rabbit::new, MobCategory.CREATURE).sized(0.4F, 0.5F));
    public static final EntityType<AbstractFish> SALMON = register("salmon", Builder.<AbstractFish>of((type, level) -> new AbstractFish(type, level) { }, MobCategory.WATER_AMBIENT).sized(0.7F, 0.4F));
    public static final EntityType<Silverfish> SILVERFISH = register("silverfish", Builder.of(Silverfish::new, MobCategory.MONSTER).sized(0.4F, 0.3F));
    public static final EntityType<AbstractSkeleton> SKELETON = register("skeleton", Builder.<AbstractSkeleton>of((type, level) -> new AbstractSkeleton(type, level) { }, MobCategory.MONSTER).sized(0.6F, 1.99F));
    public static final EntityType<AbstractHorse> SKELETON_HORSE = register("skeleton_horse", Builder.<AbstractHorse>of((type, level) -> new AbstractHorse(type, level) { }, MobCategory.CREATURE).sized(1.3964844F, 1.6F));
    public static final EntityType<Mob> SLIME = register("slime", Builder.<Mob>of((type, level) -> new Mob(type, level) { }, MobCategory.MONSTER).sized(0.52F, 0.52F));
    public static final EntityType<SnowGolem> SNOW_GOLEM = register("snow_golem", Builder.of(SnowGolem::new, MobCategory.MISC).sized(0.7F, 1.9F));
    public static final EntityType<Spider> SPIDER = register("spider", Builder.of(Spider::new, MobCategory.MONSTER).sized(1.4F, 0.9F));
    public static final EntityType<AbstractFish> TROPICAL_FISH = register("tropical_fish", Builder.<AbstractFish>of((type, level) -> new AbstractFish(type, level) { }, MobCategory.WATER_AMBIENT).sized(0.5F, 0.4F));
    public static final EntityType<Villager> VILLAGER = register("villager", Builder.<Villager>of(Villager::new, MobCategory.MISC).sized(0.6F, 1.95F));
    public static final EntityType<WanderingTrader> WANDERING_TRADER = register("wandering_trader", Builder.of(WanderingTrader::new, MobCategory.CREATURE).sized(0.6F, 1.95F));
    public static final EntityType<Monster> WARDEN = register("warden", Builder.<Monster>of((type, level) -> new Monster(type, level) { }, MobCategory.MONSTER).fireImmune().sized(0.9F, 2.9F));
    /**
     * This witch is a plain Raider: applyRaidBuffs does nothing and getCelebrateSound gives null,
     * unlike the game's witch, which has a celebrate sound.
     */
    public static final EntityType<Raider> WITCH = register("witch", Builder.<Raider>of((type, level) -> new Raider(type, level) {
        @Override
        public void applyRaidBuffs(ServerLevel level, int wave, boolean unused) {
        }

        @Override
        public SoundEvent getCelebrateSound() {
            return null;
        }
    }, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<WitherBoss> WITHER = register("wither", Builder.of(WitherBoss::new, MobCategory.MONSTER).fireImmune().sized(0.9F, 3.5F));
    public static final EntityType<AbstractSkeleton> WITHER_SKELETON = register("wither_skeleton", Builder.<AbstractSkeleton>of((type, level) -> new AbstractSkeleton(type, level) { }, MobCategory.MONSTER).fireImmune().sized(0.7F, 2.4F));
    public static final EntityType<Wolf> WOLF = register("wolf", Builder.of(Wolf::new, MobCategory.CREATURE).sized(0.6F, 0.85F));
    public static final EntityType<Zombie> ZOMBIE = register("zombie", Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<AbstractHorse> ZOMBIE_HORSE = register("zombie_horse", Builder.<AbstractHorse>of((type, level) -> new AbstractHorse(type, level) { }, MobCategory.CREATURE).sized(1.3964844F, 1.6F));
    /**
     * This player type keeps the builder's default tracking range of 5 and update interval of 3,
     * where the game's sets 32 and 2.
     */
    public static final EntityType<Player> PLAYER = register("player", Builder.<Player>createNothing(MobCategory.MISC).noSave().sized(0.6F, 1.8F).eyeHeight(1.62F));

    private final Holder.Reference<EntityType<?>> holder = new Holder.Reference<>();
    @Nullable
    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean serialize;
    private final boolean fireImmune;
    private final int clientTrackingRange;
    private final int updateInterval;

    public EntityType(@Nullable EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean serialize,
            boolean fireImmune, int clientTrackingRange, int updateInterval) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.serialize = serialize;
        this.fireImmune = fireImmune;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
    }

    private static <T extends Entity> EntityType<T> register(String name, Builder<T> builder) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, name, builder.build(name));
    }

    public static ResourceLocation getKey(EntityType<?> type) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(type);
    }

    public static Optional<EntityType<?>> by(CompoundTag tag) {
        return BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.tryParse(tag.getString("id")));
    }

    /** Makes the entity named by the tag's "id" and loads the tag into it. */
    public static Optional<Entity> create(CompoundTag tag, Level level) {
        // An unknown or unregistered id gives an empty Optional without the warning the game logs.
        return by(tag).map(type -> type.create(level)).map(entity -> {
            entity.load(tag);
            return entity;
        });
    }

    /** Makes the entity and its saved passengers; {@code onLoad} may swap or drop each one (null). */
    @Nullable
    public static Entity loadEntityRecursive(CompoundTag tag, Level level, Function<Entity, Entity> onLoad) {
        // A RuntimeException thrown while loading a tag propagates from here, where the game
        // catches and logs it and treats that entity as absent.
        return create(tag, level).map(onLoad).map(entity -> {
            if (tag.contains("Passengers", 9)) {
                ListTag passengers = tag.getList("Passengers", 10);
                for (int i = 0; i < passengers.size(); i++) {
                    Entity passenger = loadEntityRecursive(passengers.getCompound(i), level, onLoad);
                    if (passenger != null) {
                        passenger.startRiding(entity, true);
                    }
                }
            }
            return entity;
        }).orElse(null);
    }

    @Nullable
    public T create(Level level) {
        // No feature-flag check happens here, unlike the game, which returns null for a type
        // disabled in the level; a null factory gives null, as the game's createNothing factory
        // does.
        return factory == null ? null : factory.create(this, level);
    }

    public MobCategory getCategory() {
        return category;
    }

    public EntityDimensions getDimensions() {
        return dimensions;
    }

    public float getWidth() {
        return dimensions.width();
    }

    public float getHeight() {
        return dimensions.height();
    }

    public ResourceKey<LootTable> getDefaultLootTable() {
        ResourceLocation id = getKey(this);
        return ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "entities/" + id.getPath()));
    }

    public boolean canSerialize() {
        return serialize;
    }

    public boolean fireImmune() {
        return fireImmune;
    }

    public int clientTrackingRange() {
        return clientTrackingRange;
    }

    public int updateInterval() {
        return updateInterval;
    }

    public String getDescriptionId() {
        ResourceLocation id = getKey(this);
        // The game falls back to entity.unregistered_sadface for a type with no key, not
        // entity.unregistered.
        return id == null ? "entity.unregistered" : "entity." + id.getNamespace() + "." + id.getPath();
    }

    public Component getDescription() {
        return Component.translatable(getDescriptionId());
    }

    public boolean is(TagKey<EntityType<?>> tag) {
        return holder.is(tag);
    }

    @Override
    public Holder.Reference<EntityType<?>> builtInRegistryHolder() {
        return holder;
    }

    @Override
    public String toString() {
        return getDescriptionId();
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        @Nullable
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        @Nullable
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        private boolean serialize = true;
        private boolean fireImmune;
        private int clientTrackingRange = 5;
        private int updateInterval = 3;

        private Builder(@Nullable EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public static <T extends Entity> Builder<T> createNothing(MobCategory category) {
            return new Builder<>(null, category);
        }

        public Builder<T> sized(float width, float height) {
            this.dimensions = EntityDimensions.scalable(width, height);
            return this;
        }

        public Builder<T> eyeHeight(float eyeHeight) {
            this.dimensions = dimensions.withEyeHeight(eyeHeight);
            return this;
        }

        /**
         * The offset is ignored and the dimensions are left unchanged, unlike the game's builder,
         * which records it as a vehicle attachment.
         */
        public Builder<T> ridingOffset(float offset) {
            return this;
        }

        public Builder<T> fireImmune() {
            this.fireImmune = true;
            return this;
        }

        public Builder<T> noSave() {
            this.serialize = false;
            return this;
        }

        public Builder<T> clientTrackingRange(int range) {
            this.clientTrackingRange = range;
            return this;
        }

        public Builder<T> updateInterval(int interval) {
            this.updateInterval = interval;
            return this;
        }

        /**
         * The id is not used, so no data-fixer type lookup happens for saved types, as it does in
         * the game.
         */
        public EntityType<T> build(String id) {
            return new EntityType<>(factory, category, dimensions, serialize, fireImmune, clientTrackingRange, updateInterval);
        }
    }
}

// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.AbortableIterationConsumer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionBrewing;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.common.world.AuxiliaryLightManager;

/**
 * A level: holds its blocks (by chunk, made when first touched), block entities, entities, day and game time, game
 * rules, difficulty and maps, with its own random. Sound, particles, light and world generation do nothing here.
 */
public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    private static final Holder<Biome> PLAINS = Holder.direct(new Biome(0x78A7FF, 0xC0D8FF));
    public final RandomSource random = RandomSource.create();
    public final boolean isClientSide;
    public boolean restoringBlockSnapshots;
    public boolean captureBlockSnapshots;
    private final ResourceKey<Level> dimension;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Map<MapId, MapItemSavedData> maps = new HashMap<>();
    private final GameRules gameRules = new GameRules();
    private final WorldBorder worldBorder = new WorldBorder();
    private final LevelLightEngine lightEngine = new LevelLightEngine();
    private final TickRateManager tickRateManager = new TickRateManager();
    protected Difficulty difficulty = Difficulty.NORMAL;
    protected long gameTime;
    protected long dayTime;
    private float rainLevel;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public DimensionType dimensionType() {
        // Always the overworld type, whatever the dimension key; the game returns the level's own
        // dimension type.
        return DimensionType.OVERWORLD;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    @Override
    public long dayTime() {
        return dayTime;
    }

    /** Night once the sun is far enough below the horizon, from the day time. */
    public boolean isNight() {
        // Reads the day time directly and leaves out rain and thunder, which in the game also
        // darken the sky.
        float sun = (float) Math.cos(getTimeOfDay(1.0F) * Math.PI * 2.0);
        return 1.0F - (0.5F + 2.0F * Math.max(-0.25F, Math.min(0.25F, sun))) >= 5.0F / 11.0F;
    }

    public float getRainLevel(float partialTick) {
        // partialTick is ignored; the game blends the previous and current rain level by it.
        return rainLevel;
    }

    public void setRainLevel(float strength) {
        this.rainLevel = Math.max(0.0F, Math.min(1.0F, strength));
    }

    public boolean isRaining() {
        return getRainLevel(1.0F) > 0.2F;
    }

    public boolean isRainingAt(BlockPos pos) {
        // Only rain and open sky count here; the game also checks the heightmap and that the
        // biome's precipitation is rain.
        return isRaining() && canSeeSky(pos);
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    @Override
    public Difficulty getDifficulty() {
        return difficulty;
    }

    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        // Inhabited time is always 0, where the game takes it from the chunk at pos.
        return new DifficultyInstance(getDifficulty(), getDayTime(), 0L, getMoonBrightness());
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public TickRateManager tickRateManager() {
        return tickRateManager;
    }

    public abstract RecipeManager getRecipeManager();

    public abstract PotionBrewing potionBrewing();

    public DamageSources damageSources() {
        return new DamageSources(registryAccess());
    }

    @Override
    public net.minecraft.world.flag.FeatureFlagSet enabledFeatures() {
        return net.minecraft.world.flag.FeatureFlags.VANILLA_SET;
    }

    public boolean isInWorldBounds(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && pos.getX() >= -30000000 && pos.getZ() >= -30000000 && pos.getX() < 30000000 && pos.getZ() < 30000000;
    }

    public boolean mayInteract(Player player, BlockPos pos) {
        return true;
    }

    // Blocks

    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(ChunkPos.asLong(chunkX, chunkZ), key -> new LevelChunk(this, new ChunkPos(chunkX, chunkZ)));
    }

    /** The chunks made so far. */
    protected List<LevelChunk> loadedChunks() {
        return List.copyOf(chunks.values());
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public abstract ChunkSource getChunkSource();

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        // Always true, since getChunk makes missing chunks; the game asks its chunk source.
        return true;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return getChunkAt(pos).getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        return getChunk(x >> 4, z >> 4).getHeight(type, x & 15, z & 15);
    }

    /** Sets a block; then, as the flags ask, tells the neighbours and lets their shapes follow. */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        // Unlike the game, no light update, client notification, comparator update or block
        // snapshot capture happens here.
        if (isOutsideBuildHeight(pos)) {
            return false;
        }
        BlockState old = getChunkAt(pos).setBlockState(pos, state, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
        if (old == null) {
            return false;
        }
        BlockState now = getBlockState(pos);
        if (now == state) {
            if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
                updateNeighborsAt(pos, old.getBlock());
            }
            if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
                int neighbourFlags = flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS);
                for (Direction direction : Direction.values()) {
                    neighborShapeChanged(direction.getOpposite(), state, pos.relative(direction), pos, neighbourFlags, recursionLeft);
                }
            }
        }
        return true;
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL | (movedByPiston ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity entity, int recursionLeft) {
        // No break-particle level event or destroy game event is sent, unlike the game.
        BlockState state = getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        if (dropBlock) {
            BlockEntity blockEntity = state.hasBlockEntity() ? getBlockEntity(pos) : null;
            Block.dropResources(state, this, pos, blockEntity, entity, ItemStack.EMPTY);
        }
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL, recursionLeft);
    }

    /** Tells the six neighbours of pos that the block there changed. */
    public void updateNeighborsAt(BlockPos pos, Block block) {
        // Each neighbour is told at once in Direction.values() order, where the game queues the
        // updates through its neighbour updater in west, east, down, up, north, south order.
        for (Direction direction : Direction.values()) {
            BlockPos neighborPos = pos.relative(direction);
            getBlockState(neighborPos).neighborChanged(this, neighborPos, block, pos, false);
        }
    }

    public void neighborChanged(BlockPos pos, Block block, BlockPos fromPos) {
        getBlockState(pos).neighborChanged(this, pos, block, fromPos, false);
    }

    public void updateNeighbourForOutputSignal(BlockPos pos, Block block) {
        // Tells every horizontal neighbour; the game updates only comparators there, or one block
        // further past a redstone conductor.
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos neighborPos = pos.relative(direction);
            getBlockState(neighborPos).neighborChanged(this, neighborPos, block, pos, false);
        }
    }

    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public void blockEvent(BlockPos pos, Block block, int id, int param) {
        BlockState state = getBlockState(pos);
        if (state.is(block)) {
            state.triggerEvent(this, pos, id, param);
        }
    }

    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
    }

    @Nullable
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return isOutsideBuildHeight(pos) ? null : getChunkAt(pos).getBlockEntity(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        if (!isOutsideBuildHeight(blockEntity.getBlockPos())) {
            getChunkAt(blockEntity.getBlockPos()).setBlockEntity(blockEntity);
        }
    }

    public void removeBlockEntity(BlockPos pos) {
        // No build-height check here, unlike setBlockEntity and the game.
        getChunkAt(pos).removeBlockEntity(pos);
    }

    public void blockEntityChanged(BlockPos pos) {
        getChunkAt(pos).setUnsaved(true);
    }

    @Nullable
    @Override
    public AuxiliaryLightManager getAuxLightManager(ChunkPos pos) {
        return getChunk(pos.x, pos.z).getAuxLightManager();
    }

    @Nullable
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, @Nullable C context) {
        return capability.getCapability(this, pos, null, null, context);
    }

    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        // One fixed biome for every position; the game looks it up from the chunk's biome data.
        return PLAINS;
    }

    @Override
    public float getShade(Direction direction, boolean shade) {
        // Full brightness on every side, where the game's client level shades sides by direction.
        return 1.0F;
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }

    @Override
    public int getBlockTint(BlockPos pos, ColorResolver resolver) {
        return resolver.getColor(getBiome(pos).value(), pos.getX(), pos.getZ());
    }

    /**
     * Does nothing, so no block tick is ever run; the game schedules one delay ticks later.
     */
    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
    }

    // Entities

    /** Adds an entity to this level, unless a listener of EntityJoinLevelEvent cancels it. */
    @Override
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved()) {
            return false;
        }
        entity.setLevel(this);
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityJoinLevelEvent(entity, this)).isCanceled()) {
            return false;
        }
        // A second entity with the same id replaces the first here; the game refuses an entity
        // whose UUID is already present.
        entities.put(entity.getId(), entity);
        entity.onAddedToLevel();
        return true;
    }

    @Nullable
    public Entity getEntity(int id) {
        Entity entity = entities.get(id);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    /** The entities of this level that are not removed, in the order they were added. */
    protected List<Entity> liveEntities() {
        entities.values().removeIf(Entity::isRemoved);
        return new ArrayList<>(entities.values());
    }

    protected LevelEntityGetter<Entity> getEntities() {
        return new LevelEntityGetter<>() {
            @Nullable
            @Override
            public Entity get(int id) {
                return getEntity(id);
            }

            @Nullable
            @Override
            public Entity get(UUID uuid) {
                return liveEntities().stream().filter(entity -> entity.getUUID().equals(uuid)).findFirst().orElse(null);
            }

            @Override
            public Iterable<Entity> getAll() {
                return liveEntities();
            }

            @Override
            public <U extends Entity> void get(EntityTypeTest<Entity, U> test, AbortableIterationConsumer<U> consumer) {
                for (Entity entity : liveEntities()) {
                    U cast = test.tryCast(entity);
                    if (cast != null && consumer.accept(cast) == AbortableIterationConsumer.Continuation.ABORT) {
                        return;
                    }
                }
            }

            @Override
            public void get(AABB area, Consumer<Entity> consumer) {
                liveEntities().stream().filter(entity -> entity.getBoundingBox().intersects(area)).forEach(consumer);
            }

            @Override
            public <U extends Entity> void get(EntityTypeTest<Entity, U> test, AABB area, AbortableIterationConsumer<U> consumer) {
                get(test, entity -> entity.getBoundingBox().intersects(area) ? consumer.accept(entity) : AbortableIterationConsumer.Continuation.CONTINUE);
            }
        };
    }

    @Override
    public List<Entity> getEntities(@Nullable Entity except, AABB area, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        getEntities().get(area, entity -> {
            if (entity != except && filter.test(entity)) {
                found.add(entity);
            }
        });
        return found;
    }

    @Override
    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB area, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        getEntities(test, area, filter, found, Integer.MAX_VALUE);
        return found;
    }

    public <T extends Entity> void getEntities(EntityTypeTest<Entity, T> test, AABB area, Predicate<? super T> filter, List<? super T> output, int limit) {
        getEntities().get(test, area, entity -> {
            if (filter.test(entity)) {
                output.add(entity);
                if (output.size() >= limit) {
                    return AbortableIterationConsumer.Continuation.ABORT;
                }
            }
            return AbortableIterationConsumer.Continuation.CONTINUE;
        });
    }

    public void broadcastEntityEvent(Entity entity, byte event) {
    }

    // Sound, particles and events: nothing is heard or seen in the stand-in

    @Override
    public void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(player, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public void playSound(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSeededSound(player, x, y, z, Holder.direct(sound), source, volume, pitch, random.nextLong());
    }

    public void playSound(@Nullable Player player, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        playSeededSound(player, x, y, z, sound, source, volume, pitch, random.nextLong());
    }

    public void playSound(@Nullable Player player, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(player, entity.getX(), entity.getY(), entity.getZ(), sound, source, volume, pitch);
    }

    public void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source) {
        playSound(player, pos, sound, source, 1.0F, 1.0F);
    }

    public void playSeededSound(@Nullable Player player, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch, long seed) {
    }

    public void playSeededSound(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, long seed) {
        playSeededSound(player, x, y, z, Holder.direct(sound), source, volume, pitch, seed);
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
    }

    public void playLocalSound(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch, distanceDelay);
    }

    public void playLocalSound(Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playLocalSound(entity.getX(), entity.getY(), entity.getZ(), sound, source, volume, pitch, false);
    }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
    }

    @Override
    public void levelEvent(@Nullable Player player, int type, BlockPos pos, int data) {
    }

    public void gameEvent(@Nullable Entity entity, Holder<GameEvent> event, BlockPos pos) {
    }

    // Maps

    @Nullable
    public MapItemSavedData getMapData(MapId id) {
        return maps.get(id);
    }

    public void setMapData(MapId id, MapItemSavedData data) {
        maps.put(id, data);
    }

    /**
     * Closes nothing, where the game closes its chunk source.
     */
    @Override
    public void close() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dimension.location() + "]";
    }
}

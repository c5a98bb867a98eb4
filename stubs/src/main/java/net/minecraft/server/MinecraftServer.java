// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.Commands;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.item.alchemy.PotionBrewing;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.brewing.RegisterBrewingRecipesEvent;

/**
 * The stand-in server: its levels, players, data-pack registries, recipes and advancements (from the data files), commands
 * and tick count; the loader's launcher drives its ticks, all on the calling thread.
 */
public class MinecraftServer {
    private static final List<ResourceKey<? extends Registry<?>>> DATA_PACK_REGISTRIES = List.of(
            Registries.DAMAGE_TYPE, Registries.ENCHANTMENT, Registries.JUKEBOX_SONG, Registries.STRUCTURE);
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final RegistryAccess.Frozen registryAccess;
    private final PlayerList playerList = new PlayerList(this);
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final Commands commands = new Commands();
    private final ServerTickRateManager tickRateManager = new ServerTickRateManager();
    private final ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder();
    private final RecipeManager recipeManager;
    private final PotionBrewing potionBrewing;
    private int tickCount;

    public MinecraftServer() {
        Map<ResourceKey<? extends Registry<?>>, Registry<?>> registries = new LinkedHashMap<>();
        for (ResourceKey<? extends Registry<?>> key : DATA_PACK_REGISTRIES) {
            registries.put(key, newRegistry(key));
        }
        this.registryAccess = new RegistryAccess.ImmutableRegistryAccess(registries);
        this.recipeManager = new RecipeManager(registryAccess);
        ReloadableServerResources.load(this, registries.values());
        PotionBrewing.Builder brewing = new PotionBrewing.Builder(FeatureFlags.VANILLA_SET);
        NeoForge.EVENT_BUS.post(new RegisterBrewingRecipesEvent(brewing));
        this.potionBrewing = brewing.build();
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Registry<?> newRegistry(ResourceKey<? extends Registry<?>> key) {
        return new MappedRegistry((ResourceKey) key);
    }

    public RegistryAccess.Frozen registryAccess() {
        return registryAccess;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public Commands getCommands() {
        return commands;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    /** The brewing mixes that mods register; no vanilla mixes are loaded here. */
    public PotionBrewing potionBrewing() {
        return potionBrewing;
    }

    public ServerTickRateManager tickRateManager() {
        return tickRateManager;
    }

    public ReloadableServerRegistries.Holder reloadableRegistries() {
        return reloadableRegistries;
    }

    public int getTickCount() {
        return tickCount;
    }

    /** Counts one server tick. */
    public void countTick() {
        tickCount++;
    }

    /** Everything runs on one thread here. */
    public boolean isSameThread() {
        // This stub always answers true, while the game compares the current thread with the
        // server's own thread.
        return true;
    }

    /** Runs the task now: the caller is on the server thread. */
    public void execute(Runnable task) {
        // The game runs the task at once only on the server thread and queues it when called from
        // another thread.
        task.run();
    }

    public boolean isDedicatedServer() {
        // This stub always answers false, as the game's integrated server does; the game's
        // dedicated server answers true.
        return false;
    }

    public int getSpawnProtectionRadius() {
        return 16;
    }

    public boolean isPvpAllowed() {
        // This stub always answers true, while the game reads this from the server's settings.
        return true;
    }
}

// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.alchemy.PotionBrewing;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;

/** The level as the client sees it: blocks and entities as the server sent them; registries and recipes from the connection. */
public class ClientLevel extends Level {
    private final ClientPacketListener connection;
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);

    public ClientLevel(ClientPacketListener connection, ResourceKey<Level> dimension) {
        super(dimension, true);
        this.connection = connection;
    }

    public void addEntity(Entity entity) {
        addFreshEntity(entity);
    }

    public Iterable<Entity> entitiesForRendering() {
        return liveEntities();
    }

    @Override
    public List<AbstractClientPlayer> players() {
        return liveEntities().stream().filter(AbstractClientPlayer.class::isInstance).map(AbstractClientPlayer.class::cast).toList();
    }

    @Override
    public RegistryAccess registryAccess() {
        return connection.registryAccess();
    }

    /** A client level runs in no server. */
    @Override
    public MinecraftServer getServer() {
        return null;
    }

    @Override
    public RecipeManager getRecipeManager() {
        return connection.getRecipeManager();
    }

    @Override
    public PotionBrewing potionBrewing() {
        return connection.potionBrewing();
    }

    @Override
    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }
}

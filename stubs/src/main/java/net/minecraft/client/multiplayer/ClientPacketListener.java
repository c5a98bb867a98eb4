// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.alchemy.PotionBrewing;
import net.minecraft.world.item.crafting.RecipeManager;

/** The client's connection to the server: holds what the server shared (registries, recipes) and keeps what the client sends. */
public class ClientPacketListener {
    private final RegistryAccess.Frozen registryAccess;
    private final RecipeManager recipeManager;
    private final List<CustomPacketPayload> sent = new ArrayList<>();
    private final ClientAdvancements advancements = new ClientAdvancements();

    public ClientPacketListener(RegistryAccess.Frozen registryAccess) {
        this.registryAccess = registryAccess;
        this.recipeManager = new RecipeManager(registryAccess);
    }

    public RegistryAccess.Frozen registryAccess() {
        return registryAccess;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public ClientAdvancements getAdvancements() {
        return advancements;
    }

    public PotionBrewing potionBrewing() {
        return PotionBrewing.EMPTY;
    }

    public void send(CustomPacketPayload payload) {
        sent.add(payload);
    }

    /** Stand-in: the payloads sent so far, in order. */
    public List<CustomPacketPayload> sent() {
        return sent;
    }
}

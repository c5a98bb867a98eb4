package com.soldarel.client.drinkalias;

import com.soldarel.content.drinkalias.DrinkAliasViews;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;

/**
 * Skins of endorsing players, loaded from the skin property the server sends with each endorsement,
 * so an owner's face shows even when the owner is not in view.
 */
public final class DrinkAliasSkins {
    /**
     * There is one load per owner until clear(). A later view of the same owner reuses the first
     * load, even if its skin value differs.
     */
    private static final Map<UUID, CompletableFuture<PlayerSkin>> SKINS = new HashMap<>();

    /** The owner's skin, or the default skin for that UUID until it has loaded. */
    public static PlayerSkin skin(DrinkAliasViews.View view) {
        return SKINS.computeIfAbsent(view.owner(), owner -> {
            GameProfile profile = new GameProfile(owner, view.playerName());
            // The textures property is added only when the server sent a value. An empty signature
            // becomes null, which makes it unsigned.
            if (!view.skinValue().isEmpty()) {
                profile.getProperties().put("textures", new Property("textures", view.skinValue(),
                        view.skinSignature().isEmpty() ? null : view.skinSignature()));
            }
            return Minecraft.getInstance().getSkinManager().getOrLoad(profile);
        }).getNow(DefaultPlayerSkin.get(view.owner()));
    }

    public static void clear() {
        SKINS.clear();
    }

    private DrinkAliasSkins() {
    }
}

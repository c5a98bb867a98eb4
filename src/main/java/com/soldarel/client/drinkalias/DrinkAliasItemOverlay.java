package com.soldarel.client.drinkalias;

import com.soldarel.content.drinkalias.DrinkAliasViews;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.IItemDecorator;

/** Marks an endorsed drink in its slot with the face of the endorsing player while that player is online. */
public final class DrinkAliasItemOverlay implements IItemDecorator {
    /**
     * Holds one face per owner until clear(), and only once a real skin texture has loaded.
     */
    private static final Map<UUID, PlayerSkin> FACES = new HashMap<>();

    @Override
    public boolean render(GuiGraphics graphics, Font font, ItemStack stack, int x, int y) {
        DrinkAliasViews.View view = DrinkAliasViews.get(stack);
        // A face is drawn only while the endorsing player is online.
        if (view == null || !view.online()) {
            return false;
        }
        PlayerSkin skin = FACES.get(view.owner());
        if (skin == null) {
            skin = DrinkAliasSkins.skin(view);
            // Keep the face once the real skin is in; until then ask again each frame
            if (skin.textureUrl() != null) {
                FACES.put(view.owner(), skin);
            }
        }
        graphics.pose().pushPose();
        // It is raised to z 200 so the face draws over the item itself.
        graphics.pose().translate(0.0F, 0.0F, 200.0F);
        // The face is 7 pixels, in the lower-left corner of the 16-pixel slot (y+9 to y+16).
        PlayerFaceRenderer.draw(graphics, skin, x, y + 9, 7);
        graphics.pose().popPose();
        return false;
    }

    public static void clear() {
        FACES.clear();
    }
}

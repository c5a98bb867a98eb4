// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void onPress();

    /**
     * Draws nothing, while the game's button draws its message.
     */
    public void renderString(GuiGraphics graphics, Font font, int color) {
    }

    @Override
    public void onClick(double mouseX, double mouseY, int button) {
        onPress();
    }
}

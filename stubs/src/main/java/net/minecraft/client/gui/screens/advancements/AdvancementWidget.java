// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.client.gui.screens.advancements;

/** An advancement drawn in a tab; nothing is laid out, so the mouse is over none. */
public class AdvancementWidget {
    public boolean isMouseOver(int scrollX, int scrollY, int mouseX, int mouseY) {
        return false;
    }
}

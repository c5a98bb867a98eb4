// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.client.gui.screens.advancements;

/** A tab of the advancements screen; it holds its scroll offset. */
public class AdvancementTab {
    private double scrollX;
    private double scrollY;

    public void scroll(double dragX, double dragY) {
        scrollX += dragX;
        scrollY += dragY;
    }
}

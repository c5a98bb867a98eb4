// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.advancements;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** How an advancement shows: its icon, title and description (frame, background and toasts left out). */
public class DisplayInfo {
    private final ItemStack icon;
    private final Component title;
    private final Component description;

    public DisplayInfo(ItemStack icon, Component title, Component description) {
        this.icon = icon;
        this.title = title;
        this.description = description;
    }

    public Component getTitle() {
        return title;
    }

    public Component getDescription() {
        return description;
    }

    public ItemStack getIcon() {
        return icon;
    }
}

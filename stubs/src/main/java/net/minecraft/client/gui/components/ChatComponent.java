// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.client.gui.components;

/** The chat box of the HUD; the stand-in draws nothing. */
public class ChatComponent {
}

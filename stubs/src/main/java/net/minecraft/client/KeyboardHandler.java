// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.client;

/** Receives the window's key events; the stand-in has no window. */
public class KeyboardHandler {
}

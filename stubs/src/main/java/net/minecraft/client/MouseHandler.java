// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.client;

/** Turns mouse input into player turns and clicks; there is no mouse here. */
public class MouseHandler {
}

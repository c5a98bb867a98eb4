// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.server.commands;

/** The /effect command (a mixin target; the stand-in registers no vanilla commands). */
public class EffectCommands {
    private EffectCommands() {
    }
}

// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Who gets the feedback of a command (a player, the server console). */
@FunctionalInterface
public interface CommandSource {
    void sendSystemMessage(Component message);
}

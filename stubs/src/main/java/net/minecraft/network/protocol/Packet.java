// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

/** Something one side sends the other, handled by a listener of type T. */
public interface Packet<T extends PacketListener> {
}

// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world;

public interface ContainerListener {
    void containerChanged(Container container);
}

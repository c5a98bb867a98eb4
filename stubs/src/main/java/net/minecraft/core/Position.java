// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.core;

public interface Position {
    double x();

    double y();

    double z();
}

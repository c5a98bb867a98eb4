// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.level.levelgen.structure;

/** A structure kind of the data-pack registry; the stand-in generates none. */
public abstract class Structure {
}

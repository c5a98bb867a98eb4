// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.server.packs.resources;

/** The files of the resource packs in use. */
@FunctionalInterface
public interface ResourceManager extends ResourceProvider {
}

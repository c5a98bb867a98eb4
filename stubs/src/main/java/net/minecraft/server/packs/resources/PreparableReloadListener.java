// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.server.packs.resources;

/** Something that reloads with the resource packs; the stand-in runs no reloads. */
public interface PreparableReloadListener {
}

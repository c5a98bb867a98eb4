// Stand-in for NeoForge 21.1 (not the real loader): only what soldarel calls.
package net.neoforged.fml;

/** Marks what a mod offers the loader through {@link ModContainer#registerExtensionPoint}. */
public interface IExtensionPoint {
}

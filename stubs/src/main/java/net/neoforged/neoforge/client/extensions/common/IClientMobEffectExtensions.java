// Stand-in for NeoForge 21.1 (not the real loader): only what soldarel calls.
package net.neoforged.neoforge.client.extensions.common;

/** How a mob effect shows on the client. */
public interface IClientMobEffectExtensions {
}

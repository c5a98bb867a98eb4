// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.level.biome;

/** A biome's colours; the stand-in generates no biomes, so levels report one plain biome everywhere. */
public final class Biome {
    private final int skyColor;
    private final int fogColor;

    public Biome(int skyColor, int fogColor) {
        this.skyColor = skyColor;
        this.fogColor = fogColor;
    }

    public int getSkyColor() {
        return skyColor;
    }

    public int getFogColor() {
        return fogColor;
    }
}

// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package com.mojang.blaze3d.platform;

public class Lighting {
    /**
     * Sets no shader lights, unlike the game.
     */
    public static void setupFor3DItems() {
    }

    public static void setupForEntityInInventory() {
    }
}

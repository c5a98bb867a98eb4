// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package com.mojang.blaze3d.audio;

public class Library {
    public enum Pool {
        STATIC,
        STREAMING
    }
}

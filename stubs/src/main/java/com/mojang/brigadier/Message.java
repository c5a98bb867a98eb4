// Stand-in for Brigadier (not the real library): only what soldarel calls.
package com.mojang.brigadier;

public interface Message {
    String getString();
}

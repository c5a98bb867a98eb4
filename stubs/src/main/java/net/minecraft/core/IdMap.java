// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.core;

import javax.annotation.Nullable;

public interface IdMap<T> extends Iterable<T> {
    int getId(T value);

    @Nullable
    T byId(int id);

    int size();
}

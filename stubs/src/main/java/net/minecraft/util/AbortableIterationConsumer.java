// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.util;

/** Takes values one by one and says whether to go on. */
@FunctionalInterface
public interface AbortableIterationConsumer<T> {
    Continuation accept(T value);

    enum Continuation {
        CONTINUE,
        ABORT
    }
}

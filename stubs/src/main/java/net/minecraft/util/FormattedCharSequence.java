// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.util;

/** Styled characters in display order, handed one by one to a sink until it says stop. */
@FunctionalInterface
public interface FormattedCharSequence {
    boolean accept(FormattedCharSink sink);
}

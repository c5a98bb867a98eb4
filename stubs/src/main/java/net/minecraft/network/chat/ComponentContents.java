// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.network.chat;

import java.util.Optional;

/** What a component says by itself: literal text, a translation, a key name. */
public interface ComponentContents {
    default <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        return Optional.empty();
    }

    default <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        return Optional.empty();
    }
}

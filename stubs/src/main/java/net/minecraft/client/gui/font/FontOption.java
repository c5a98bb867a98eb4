// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.client.gui.font;

public enum FontOption {
    UNIFORM,
    JAPANESE_VARIANTS;

    public static final class Filter {
        public static final Filter ALWAYS_PASS = new Filter();

        private Filter() {
        }
    }
}

// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor FIRE = new MapColor(4, 0xFF0000);
    public static final MapColor COLOR_BLACK = new MapColor(29, 0x191919);
    public final int id;
    public final int col;

    private MapColor(int id, int col) {
        this.id = id;
        this.col = col;
    }

    /** The colour drawn on a map at a brightness, as 0xAABBGGRR. */
    public int calculateRGBColor(Brightness brightness) {
        int red = (col >> 16 & 255) * brightness.modifier / 255;
        int green = (col >> 8 & 255) * brightness.modifier / 255;
        int blue = (col & 255) * brightness.modifier / 255;
        return 0xFF000000 | blue << 16 | green << 8 | red;
    }

    public byte getPackedId(Brightness brightness) {
        return (byte) (id << 2 | brightness.id & 3);
    }

    public enum Brightness {
        LOW(0, 180),
        NORMAL(1, 220),
        HIGH(2, 255),
        LOWEST(3, 135);

        public final int id;
        public final int modifier;

        Brightness(int id, int modifier) {
            this.id = id;
            this.modifier = modifier;
        }
    }
}

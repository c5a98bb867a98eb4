// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.level;

public interface LevelTimeAccess extends LevelReader {
    long dayTime();

    default float getTimeOfDay(float partialTick) {
        // Uses dayTime() even in a dimension with a fixed time, where the game uses that fixed
        // time instead.
        double day = dayTime() / 24000.0 - 0.25;
        double fraction = day - Math.floor(day);
        double eased = 0.5 - Math.cos(fraction * Math.PI) / 2.0;
        return (float) (fraction * 2.0 + eased) / 3.0F;
    }

    default int getMoonPhase() {
        return (int) Math.floorMod(dayTime() / 24000L, 8L);
    }

    default float getMoonBrightness() {
        return new float[] {1.0F, 0.75F, 0.5F, 0.25F, 0.0F, 0.25F, 0.5F, 0.75F}[getMoonPhase()];
    }
}

package com.soldarel.content.meaningfurnace;

/**
 * Geometry, timing and payouts of the Galton board as pure arithmetic: a path holds one bit per row, set for a bounce
 * to the right, and the number of right bounces is the bin the coin lands in.
 */
public final class GaltonBoard {

    /** Row count of the default board; a path holds one bit per row. */
    public static final int ROWS = 4;
    public static final int FEED_TICKS = 16;
    public static final int FIRST_DROP_TICKS = 10;
    public static final int BOUNCE_TICKS = 12;
    /**
     * 74 ticks on the default board: 16 + 10 + 12 * 4.
     */
    public static final int FLIGHT_TICKS = FEED_TICKS + FIRST_DROP_TICKS + BOUNCE_TICKS * ROWS;

    /** Bin multipliers per tier; tier 0 is the default four-row board and each tier adds two rows. */
    private static final double[][] TIER_MULTIPLIERS = {
            new double[]{2.0, 1.125, 0.5, 1.125, 2.0},
            new double[]{3.0, 1.75, 1.0, 0.375, 1.0, 1.75, 3.0},
            new double[]{4.0, 2.5, 1.5, 0.95, 0.25, 0.95, 1.5, 2.5, 4.0},
            new double[]{5.0, 4.125, 2.5, 1.5, 0.75, 0.125, 0.75, 1.5, 2.5, 4.125, 5.0}
    };

    /**
     * 79, the x where the feed arc ends; the first drop falls straight down from here.
     */
    public static final double CENTER_X = 171 - 92.0;
    /**
     * 60; the first drop ends at 29 + 24 = 53, which is pinY(0) - 7, where the first hop starts.
     */
    public static final double FIRST_PIN_Y = 29 + 31.0;
    public static final double STEP_X = 15.0;
    public static final double STEP_Y = 24.0;

    /** Pin centers of the default board. */
    public static double pinX(int row, int column) {
        // Row r has pins in columns 0..r, symmetric about CENTER_X; e.g. row 2 column 0 is at 79 -
        // 30 = 49.
        return CENTER_X + (2 * column - row) * STEP_X;
    }

    public static double pinY(int row) {
        return FIRST_PIN_Y + row * STEP_Y;
    }

    /** Clamps a tier to the range that has multipliers. */
    public static int tier(int tier) {
        return Math.clamp(tier, 0, TIER_MULTIPLIERS.length - 1);
    }

    public static int rows(int tier) {
        // Tier 3 gives 10 rows; each tier's multiplier array has rows + 1 bins.
        return ROWS + 2 * tier(tier);
    }

    /** Feed, first drop, then one bounce of twelve ticks per row. */
    public static int flightTicks(int tier) {
        // E.g. tier 3: 16 + 10 + 12 * 10 = 146 ticks.
        return FEED_TICKS + FIRST_DROP_TICKS + BOUNCE_TICKS * rows(tier);
    }

    public static int bin(int path, int tier) {
        // Path bits above the board's row count are ignored.
        return Integer.bitCount(path & ((1 << rows(tier)) - 1));
    }

    public static double multiplier(int bin, int tier) {
        tier = tier(tier);
        // bin is clamped to 0..rows, which always indexes one of the tier's rows + 1 entries.
        return TIER_MULTIPLIERS[tier][Math.clamp(bin, 0, rows(tier))];
    }

    public static int credit(int burnTime, int bin, int tier) {
        // Negative burn time counts as 0; the product is capped at Integer.MAX_VALUE / 2 and
        // truncated, e.g. 100 in bin 1 of tier 0 gives 112.
        return (int) Math.min(Integer.MAX_VALUE / 2, Math.max(0, burnTime) * multiplier(bin, tier));
    }

    public static double stepX(int tier) {
        // Tier 0 gives 15 and 24, the same as STEP_X and STEP_Y.
        return 60.0 / rows(tier);
    }

    public static double stepY(int tier) {
        return 96.0 / rows(tier);
    }

    /** Pin centers of a tiered board, which spreads its rows over the same area as the default one. */
    public static double pinX(int row, int column, int tier) {
        return CENTER_X + (2 * column - row) * stepX(tier);
    }

    public static double pinY(int row, int tier) {
        return FIRST_PIN_Y + row * stepY(tier);
    }

    /** The landing bin on the default board: the number of right bounces in its four rows. */
    public static int bin(int path) {
        return Integer.bitCount(path & 0b1111);
    }

    public static double multiplier(int bin) {
        return TIER_MULTIPLIERS[0][Math.clamp(bin, 0, TIER_MULTIPLIERS[0].length - 1)];
    }

    public static int credit(int burnTime, int bin) {
        return (int) Math.min(Integer.MAX_VALUE / 2, Math.max(0, burnTime) * multiplier(bin));
    }

    /**
     * How much a pin swells when the ball passes it, as a function of the age: 1 outside the first eight ticks of
     * this pin's bounce, otherwise a quick swell over two ticks and a slower settle back to 1 over the next six.
     */
    public static float pinScale(double age, int path, int row, int column) {
        return pinScale(age, path, row, column, 0);
    }

    public static float pinScale(double age, int path, int row, int column, int tier) {
        // The coin touches one pin per row, at the column equal to its right bounces in earlier
        // rows; every other pin stays at 1.
        if (row < 0 || row >= rows(tier) || column != Integer.bitCount(path & ((1 << row) - 1))) {
            return 1;
        }
        double elapsed = age - (FEED_TICKS + FIRST_DROP_TICKS + row * BOUNCE_TICKS);
        if (elapsed <= 0 || elapsed >= 8.0) {
            return 1;
        }
        double phase = elapsed < 2.0
                ? elapsed / 2.0
                : (8.0 - elapsed) / 6.0;
        // Peaks at 1.4 when elapsed is 2.
        return (float) (1 + 0.4 * Math.sin(phase * Math.PI / 2));
    }

    /** x and y are board units, angle is the coin's spin in degrees. */
    public record Point(double x, double y, double angle) {
    }

    /**
     * The coin at an age: an arc into the chute, a drop to the first pin, then a hop to each row's pin column.
     */
    public static Point position(double age, int path) {
        return position(age, path, 0);
    }

    public static Point position(double age, int path, int tier) {
        double t = Math.clamp(age, 0.0, flightTicks(tier));
        if (t < FEED_TICKS) {
            double u = t / FEED_TICKS;
            // x runs from 171 to 79, y bows by up to 7 at mid-arc, and the coin turns 540 degrees.
            return new Point(171 - 92 * u, 29 - 7 * Math.sin(u * Math.PI), -u * 540);
        }
        t -= FEED_TICKS;
        if (t < FIRST_DROP_TICKS) {
            double u = t / FIRST_DROP_TICKS;
            return new Point(CENTER_X, 29 + 24 * u * u, -540);
        }
        t -= FIRST_DROP_TICKS;
        // The row is capped at the last one, so at the end of flight u is 1 and the coin sits one
        // step past the last pin, over its bin.
        int row = Math.min(rows(tier) - 1, (int) (t / BOUNCE_TICKS));
        double u = Math.clamp((t - row * BOUNCE_TICKS) / BOUNCE_TICKS, 0.0, 1.0);
        int rightBefore = Integer.bitCount(path & ((1 << row) - 1));
        int direction = (path & (1 << row)) == 0 ? -1 : 1;
        // A full step left or right ends exactly over the next row's pin.
        double x = pinX(row, rightBefore, tier) + direction * stepX(tier) * u;
        // y goes from pinY - 7 to the next row's pinY - 7 along an arc 56 / rows high, 14 units on
        // the default board.
        double y = pinY(row, tier) - 7 + stepY(tier) * u - 56.0 / rows(tier) * 4.0 * u * (1 - u);
        // Spin continues from the feed's -540 degrees, plus or minus 200 per hop.
        return new Point(x, y, -540 + direction * u * 200);
    }

    private GaltonBoard() {
    }
}

package com.soldarel.content.projector;

/**
 * A Projection's creation-time cast options: realistic, exhibit and complete flags, a lifetime in
 * ticks, a size in percent and a looping flag.
 */
public record ProjectionOptions(
    boolean realistic, boolean exhibit, int lifetimeTicks, boolean complete,
    int scalePercent, boolean looping) {
    public static final ProjectionOptions DEFAULT = new ProjectionOptions(false, false, 0, false, 100, false);

    /** Four-option constructor with default scale and no looping. */
    public ProjectionOptions(boolean realistic, boolean exhibit, int lifetimeTicks, boolean complete) {
        this(realistic, exhibit, lifetimeTicks, complete, 100, false);
    }

    public ProjectionOptions {
        // Clamping in the canonical constructor covers every creation path, e.g. 5000 ticks
        // becomes 2400 and 10 percent becomes 20.
        lifetimeTicks = Math.clamp(lifetimeTicks, 0, 2400); // at most two minutes
        scalePercent = Math.clamp(scalePercent, 20, 300);
    }

    public int flags() {
        // Bit 0 is realistic, bit 1 exhibit, bit 2 complete; all three set gives 7.
        return (realistic ? 1 : 0) | (exhibit ? 1 << 1 : 0)
            | (complete ? 1 << 2 : 0);
    }

    /**
     * Scale and looping aren't encoded, so a round trip resets them to 100 and false.
     */
    public static ProjectionOptions fromFlags(int flags, int lifetimeTicks) {
        return new ProjectionOptions((flags & 1) != 0, (flags & (1 << 1)) != 0,
            lifetimeTicks, (flags & (1 << 2)) != 0);
    }
}

/*
 * Simulates four or five equal circles bouncing inside a width-by-height rectangle measured in
 * screen pixels. step splits the elapsed time into sub-steps of at most 1/120 second and moves
 * every ball each sub-step. solve then pushes overlapping pairs apart, exchanges their approaching
 * velocity along the contact normal, and clamps balls to the walls. resize rescales positions and
 * speed when the screen changes. Each ball keeps its previous position and angle so the caller can
 * interpolate between steps, and counters record wall and body bounces.
 */
package com.soldarel.client.drinks;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

final class MilkEggScreensaver {
    /**
     * Positions are in pixels, velocities in pixels per second, angles in degrees; previous values
     * hold the state at the start of the last step. The sign of spin flips on each bounce.
     */
    static final class Ball {
        double x;
        double y;
        double previousX;
        double previousY;
        double vx;
        double vy;
        double angle;
        double previousAngle;
        double spin = 28.0;
    }

    /**
     * Pairs are resolved in list order, so the order affects which overlaps are corrected first
     * within a pass.
     */
    private final List<Ball> balls = new ArrayList<>();
    private double width;
    private double height;
    private double radius;
    /**
     * These counters grow by one for each bounce that reversed a velocity.
     */
    private long wallHits;
    private long bodyHits;

    MilkEggScreensaver(
            int count, long seed, double width, double height, double radius) {
        if (count < 4 || count > 5)
            throw new IllegalArgumentException(
                    "Milk egg count must be four or five");
        // Width and height are floored at 1 so the scale ratios in resize and the radius cap never
        // divide by zero.
        this.width = Math.max(1d, width);
        this.height = Math.max(1d, height);
        this.radius = safeRadius(radius);
        Random random = new Random(seed);
        // Every ball gets the same heading of 28 to 52 degrees and the same speed of 0.28 screen
        // heights per second, so they start moving in parallel.
        double heading = Math.toRadians(28.0 + random.nextDouble() * 24.0);
        // The top row gets the extra ball: for count 5, top is 3, so row 0 holds balls at 0.5, 1.5
        // and 2.5 thirds of the width and row 1 holds two at quarters and three-quarters; the rows
        // sit at one and three quarters of the height.
        int top = (count + 1) / 2;
        for (int i = 0; i < count; i++) {
            int row = i < top ? 0 : 1;
            int columns = row == 0 ? top : count - top;
            int column = row == 0 ? i : i - top;
            Ball b = new Ball();
            b.x = b.previousX = (column + 0.5) * this.width / columns;
            b.y = b.previousY = (row + 0.5) * this.height / 2.0;
            b.vx = Math.cos(heading) * this.height * 0.28;
            b.vy = Math.sin(heading) * this.height * 0.28;
            b.angle = b.previousAngle = random.nextDouble() * 360.0;
            balls.add(b);
        }
    }

    List<Ball> balls() {
        // The list is an unmodifiable copy, but its Ball objects are the simulation's own, so the
        // caller reads live fields.
        return List.copyOf(balls);
    }

    double radius() {
        return radius;
    }

    long wallHits() {
        return wallHits;
    }

    long bodyHits() {
        return bodyHits;
    }

    /**
     * The cap keeps the three-column, two-row layout fitting: at most three diameters span 90% of
     * the width and two span 90% of the height. For example, with 480 by 270 the cap is 0.45 *
     * min(160, 135) = 60.75. The 0.01 floor keeps the radius positive.
     */
    private double safeRadius(double wanted) {
        return Math.max(0.01, Math.min(wanted,
                0.45 * Math.min(width / 3d, height / 2d)));
    }

    void resize(double nextWidth, double nextHeight, double nextRadius) {
        nextWidth = Math.max(1d, nextWidth);
        nextHeight = Math.max(1d, nextHeight);
        // Returns early when size and radius are unchanged within tolerance, so the frame-by-frame
        // call usually costs nothing.
        if (Math.abs(width - nextWidth) < 0.001
                && Math.abs(height - nextHeight) < 0.001
                && Math.abs(radius - safeRadius(nextRadius)) < 0.01) return;
        // Positions scale per axis, but both velocity components scale by the height ratio,
        // because speed was set relative to height; this keeps each heading.
        double sx = nextWidth / width;
        double sy = nextHeight / height;
        width = nextWidth;
        height = nextHeight;
        radius = safeRadius(nextRadius);
        for (Ball b : balls) {
            b.x *= sx;
            b.y *= sy;
            b.vx *= sy;
            b.vy *= sy;
        }
        // Shrinking can create overlaps or push balls past walls; solve corrects this before the
        // previous positions are snapped to the new ones so interpolation does not sweep from the
        // old coordinates.
        solve();
        for (Ball b : balls) {
            b.previousX = b.x;
            b.previousY = b.y;
        }
    }

    void step(double seconds) {
        // Non-finite, zero or negative time is ignored, and long gaps are clamped to 0.25 seconds
        // so a stall cannot launch balls through each other.
        if (!Double.isFinite(seconds) || seconds <= 0.0) return;
        seconds = Math.min(seconds, 0.25);
        for (Ball b : balls) {
            b.previousX = b.x;
            b.previousY = b.y;
            b.previousAngle = b.angle;
        }
        // At least one sub-step, each at most 1/120 second: 0.05 seconds gives 6 sub-steps and
        // 0.25 gives 30.
        int steps = Math.max(1, (int) Math.ceil(seconds * 120.0));
        double dt = seconds / steps;
        for (int i = 0; i < steps; i++) {
            for (Ball b : balls) {
                b.x += b.vx * dt;
                b.y += b.vy * dt;
                b.angle += b.spin * dt;
            }
            solve();
        }
        // Subtracts the same whole turns from both angles, keeping them near 0 to 360 while
        // preserving their difference for interpolation; 370 and 365 become 10 and 5.
        for (Ball b : balls) {
            double turns = Math.floor(b.angle / 360.0) * 360.0;
            b.angle -= turns;
            b.previousAngle -= turns;
        }
    }

    private void solve() {
        // Several relaxation passes are needed because separating one pair can push a ball into
        // another.
        for (int pass = 0; pass < 6; pass++) {
            for (Ball b : balls) walls(b);
            for (int i = 0; i < balls.size(); i++)
                for (int j = i + 1; j < balls.size(); j++) {
                    Ball a = balls.get(i), b = balls.get(j);
                    double dx = b.x - a.x, dy = b.y - a.y;
                    double d2 = dx * dx + dy * dy;
                    double diameter = 2.0 * radius;
                    // Comparing squared distances skips the square root for pairs that do not
                    // touch.
                    if (d2 >= diameter * diameter) continue;
                    double d = Math.sqrt(d2);
                    // Coincident centres have no direction, so an arbitrary +x normal is used.
                    double nx = d > 1.0E-8 ? dx / d : 1.0;
                    double ny = d > 1.0E-8 ? dy / d : 0.0;
                    // Each ball moves half the overlap plus a tiny margin, leaving the pair just
                    // apart.
                    double overlap = (diameter - d) / 2.0 + 1.0E-5;
                    a.x -= nx * overlap; a.y -= ny * overlap;
                    b.x += nx * overlap; b.y += ny * overlap;
                    // A negative closing speed means the balls approach along the normal. For
                    // equal masses, adding closing to a and subtracting it from b swaps their
                    // normal velocity components; separating pairs are left alone.
                    double closing = (b.vx - a.vx) * nx + (b.vy - a.vy) * ny;
                    if (closing < 0.0) {
                        a.vx += closing * nx; a.vy += closing * ny;
                        b.vx -= closing * nx; b.vy -= closing * ny;
                        a.spin = -a.spin;
                        b.spin = -b.spin;
                        bodyHits++;
                    }
                }
        }
        // A last wall pass, since pair pushes in the final pass can move a ball past a wall.
        for (Ball b : balls) walls(b);
    }

    /**
     * Each axis clamps the ball to between radius and size minus radius. It reflects the velocity
     * only when the ball moves outward, so a ball already heading back is not flipped again and
     * its spin and the wall counter change only on a real bounce.
     */
    private void walls(Ball b) {
        if (b.x < radius) {
            b.x = radius;
            if (b.vx < 0.0) { b.vx = -b.vx; b.spin = -b.spin; wallHits++; }
        }
        if (b.x > width - radius) {
            b.x = width - radius;
            if (b.vx > 0.0) { b.vx = -b.vx; b.spin = -b.spin; wallHits++; }
        }
        if (b.y < radius) {
            b.y = radius;
            if (b.vy < 0.0) { b.vy = -b.vy; b.spin = -b.spin; wallHits++; }
        }
        if (b.y > height - radius) {
            b.y = height - radius;
            if (b.vy > 0.0) { b.vy = -b.vy; b.spin = -b.spin; wallHits++; }
        }
    }
}

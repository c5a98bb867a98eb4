/*
 * Simulates two damped double pendulums on four angles: indices 0 and 1 are the side pendulum and
 * 2 and 3 the forward one, each pair an upper and a lower link. tick saves the current angles as
 * previous and then advances twelve substeps of 1/240. angle and angles use previous to
 * interpolate between ticks. An optional Collision callback may pull the angles back and trigger a
 * weak bounce.
 */
package com.soldarel.client.pegboard;

import java.util.Arrays;

/** Two damped double pendulums, one for the side axis and one for the forward axis,
 * driven by the carrier's acceleration. */
public final class BeadPendulum {
    @FunctionalInterface public interface Collision { boolean constrain(double[] before, double[] after); }
    private final double[] angle = new double[4];
    private final double[] speed = new double[4];
    private final double[] previous = new double[4];
    private Collision collision;

    public void collision(Collision value) { collision = value; }
    public void reset() { Arrays.fill(angle, 0); Arrays.fill(speed, 0); Arrays.fill(previous, 0); }

    public void tick(double right, double forward, double up, double l1, double l2) {
        // Any non-finite input makes the sum non-finite, and the whole state is reset instead of
        // carrying bad values forward.
        if (!Double.isFinite(right + forward + up + l1 + l2)) { reset(); return; }
        System.arraycopy(angle, 0, previous, 0, 4);
        l1 = clamp(l1, 0.06, 2); l2 = clamp(l2, 0.04, 1);
        double g = clamp(9.81 + up, 2, 30);
        // Twelve semi-implicit substeps per tick.
        for (int i = 0; i < 12; i++) {
            var contact = angle.clone();
            integrate(0, clamp(right, -35, 35), g, l1, l2);
            integrate(2, clamp(forward, -35, 35), g, l1, l2);
            // On contact, every speed is reversed and scaled to 12 percent.
            if (collision != null && collision.constrain(contact, angle)) for (int j = 0; j < 4; j++) speed[j] *= -0.12;
        }
    }

    /**
     * Solves the 2 by 2 mass-matrix system for both angular accelerations by Cramer's rule. The
     * determinant is l1² l2² (1.35 - cos² delta), which stays positive because 1.35 exceeds 1 and
     * the lengths are clamped above zero. The -3.5 terms damp velocity, and the speed is updated
     * before the angle.
     */
    private void integrate(int root, double drive, double gravity, double l1, double l2) {
        double a = angle[root], b = angle[root + 1], av = speed[root], bv = speed[root + 1];
        double delta = a - b;
        double m00 = 1.35 * l1 * l1, m01 = l1 * l2 * Math.cos(delta), m11 = l2 * l2;
        double f0 = -l1 * l2 * Math.sin(delta) * bv * bv - 1.35 * gravity * l1 * Math.sin(a)
                - 1.35 * l1 * drive * Math.cos(a);
        double f1 = l1 * l2 * Math.sin(delta) * av * av - gravity * l2 * Math.sin(b) - l2 * drive * Math.cos(b);
        double determinant = m00 * m11 - m01 * m01;
        double a2 = (m11 * f0 - m01 * f1) / determinant - 3.5 * av;
        double b2 = (m00 * f1 - m01 * f0) / determinant - 3.5 * bv;
        speed[root] = clamp(av + a2 / 240, -7, 7);
        speed[root + 1] = clamp(bv + b2 / 240, -9, 9);
        for (int i = root; i < root + 2; i++) {
            angle[i] += speed[i] / 240;
            double limit = i == root ? 0.55 : 0.80;
            // Upper links stop at ±0.55 rad and lower links at ±0.80, each with the same weak
            // bounce.
            if (Math.abs(angle[i]) > limit) { angle[i] = Math.copySign(limit, angle[i]); speed[i] *= -0.12; }
        }
    }

    /**
     * Blends linearly, so previous 0.1, current 0.3 and partial 0.5 give 0.2.
     */
    public float angle(int index, float partial) { return (float) (previous[index] + (angle[index] - previous[index]) * clamp(partial, 0, 1)); }

    public float[] angles(float partial) {
        double[] value = new double[4];
        for (int i = 0; i < 4; i++) value[i] = angle(i, partial);
        // Keep the interpolated pose inside the collision constraint.
        if (collision != null) collision.constrain(previous, value);
        return new float[] { (float) value[0], (float) value[1], (float) value[2], (float) value[3] };
    }

    private static double clamp(double value, double min, double max) { return Math.max(min, Math.min(max, value)); }
}

/*
 * Builds every rocket pencil mesh once, when the class loads, and hands out prebuilt face arrays.
 * bake sweeps cross-section rings along +Y: ring repeats PROFILE on four sides for the barrel, and
 * circle puts the same angular positions on a fixed radius for the rounded ends. band joins two
 * rings into quads and cap fans a ring to its centre. Each Face carries a shaded colour and a Port
 * tag that lets callers drop faces a neighbour covers. geometry picks one variant by colour, tip
 * and socket exposure, and the spent and redstone flags, and faces feeds it to a consumer.
 */
package com.soldarel.client.pencil;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Shared rocket-pencil geometry. The long axis, {@code +Y}, runs from the socket end up to the
 * tip; every face is tagged with the port whose neighbour hides it.
 */
public final class PencilMesh {

    /** Horizontal distance in model units between adjacent pencil cells. */
    public static final float SIDE_PITCH = 0.62f;
    /**
     * HALF_PITCH plus the largest profile offset, 0.070, equals HALF_WIDTH, 0.38.
     */
    private static final float HALF_PITCH = 0.31f;
    private static final float RAIL_DEPTH = 0.07f;
    /** Half the footprint width of one pencil cell. */
    public static final float HALF_WIDTH = 0.38f;
    /** Height of the lead point above the cell base. */
    public static final float TIP_HEIGHT = 1.51f;
    /** Height of the lead seat, where a spent pencil ends. */
    static final float FERRULE_HEIGHT = 1.265f;

    /** Barrel colors, indexed by the part's color. */
    private static final int[] PLASTIC = {
            0x875035, 0xE44345, 0xFF922E, 0xF8D533, 0x39CA68, 0x2CB8E6, 0x906AD9, 0xF259A4
    };
    /** One side of the barrel cross-section as (along-side, outward offset) pairs, repeated on all four sides. */
    private static final float[][] PROFILE = {
            {-0.310f, 0.000f},
            {-0.205f, 0.000f},
            {-0.194f, -0.006f},
            {-0.147f, -0.062f},
            {-0.137f, -0.070f},
            {-0.080f, -0.070f},
            {-0.067f, -0.061f},
            {-0.041f, -0.007f},
            {-0.033f, 0.000f},
            {0.033f, 0.000f},
            {0.041f, 0.007f},
            {0.067f, 0.061f},
            {0.080f, 0.070f},
            {0.137f, 0.070f},
            {0.147f, 0.062f},
            {0.194f, 0.006f},
            {0.205f, 0.000f},
    };
    /**
     * 17 profile points per side times four sides gives 68 points per ring.
     */
    private static final int SIDES = PROFILE.length * 4;
    /**
     * One weight per PROFILE point. band multiplies it by its lustre and adds it to the band's
     * base shade, so each side varies in brightness across its width.
     */
    private static final float[] LUSTRE = {
            0.020f, -0.070f, -0.170f, -0.120f, -0.190f, -0.090f, -0.035f, 0.065f,
            0.015f, 0.070f, 0.045f, 0.190f, 0.100f, 0.160f, -0.040f, 0.035f, 0.020f,
    };

    private PencilMesh() {}

    /** Which neighbour hides a face: one of the four sides, the tip end or the socket end. */
    enum Port {
        EAST, SOUTH, WEST, NORTH, TIP, SOCKET;
        /**
         * EAST 1, SOUTH 2, WEST 4, NORTH 8, TIP 16, SOCKET 32, so masks of covered ports can be
         * tested with a single AND.
         */
        final int bit = 1 << ordinal();
    }

    /** Receives each quad's packed positions and color. */
    @FunctionalInterface
    public interface FaceConsumer {
        void quad(float[] xyz, int rgb);
    }

    /**
     * Indexed by quarter, i / PROFILE.length. ring turns each quarter by +90° from +X toward +Z,
     * so quarter 0 faces +X (EAST) and quarter 1 faces +Z (SOUTH).
     */
    private static final Port[] LATERAL = {
            Port.EAST, Port.SOUTH, Port.WEST, Port.NORTH
    };
    /**
     * Indexed by color, then by end variant: bit 0 adds the socket, and values from 2 upward add
     * the tip with one of four lead cores (plain/spent, graphite/redstone).
     */
    private static final Face[][][] MESHES = bake();

    /** Feeds every face of the given variant to the consumer. */
    public static void faces(int color, boolean tipExposed, boolean tailExposed,
                             FaceConsumer consumer) {
        faces(color, tipExposed, tailExposed, face -> consumer.quad(face.xyz, face.rgb));
    }

    static void faces(int color, boolean tipExposed, boolean tailExposed, Consumer<Face> consumer) {
        for (Face face : geometry(color, tipExposed, tailExposed)) {
            consumer.accept(face);
        }
    }

    static Face[] geometry(int color, boolean tipExposed, boolean tailExposed) {
        return geometry(color, tipExposed, tailExposed, false);
    }

    static Face[] geometry(
            int color, boolean tipExposed, boolean tailExposed, boolean spent) {
        return geometry(color, tipExposed, tailExposed, spent, false);
    }

    static Face[] geometry(
            int color,
            boolean tipExposed,
            boolean tailExposed,
            boolean spent,
            boolean redstone) {
        // An exposed tip gives 2 (plain), 4 (spent), 6 (redstone) or 8 (redstone and spent), and
        // an exposed socket adds 1; a spent redstone tip with a socket is variant 9. Without an
        // exposed tip the spent and redstone flags are ignored.
        int tip = tipExposed ? (redstone ? 6 : 2) + (spent ? 2 : 0) : 0;
        return MESHES[color][tip + (tailExposed ? 1 : 0)];
    }

    /** One quad; vertices are packed as {@code x,y,z}. */
    static final class Face {
        final float[] xyz;
        /** Texture U per vertex, taken from x + z. */
        final float[] u;
        final int rgb;
        final Port port;
        final float nx;
        final float ny;
        final float nz;

        Face(float[] a, float[] b, float[] c, float[] d, int rgb, Port port) {
            this.xyz = new float[] {
                    a[0], a[1], a[2], b[0], b[1], b[2],
                    c[0], c[1], c[2], d[0], d[1], d[2]
            };
            // Adding 0.5 shifts U so that a centred cross-section starts near the middle of the
            // texture.
            this.u = new float[] {
                    a[0] + a[2] + 0.5f, b[0] + b[2] + 0.5f,
                    c[0] + c[2] + 0.5f, d[0] + d[2] + 0.5f
            };
            this.rgb = rgb;
            this.port = port;
            // The normal is the cross product of the two diagonals, (c − a) × (d − b), so its
            // direction follows the winding a, b, c, d.
            float ux = c[0] - a[0];
            float uy = c[1] - a[1];
            float uz = c[2] - a[2];
            float vx = d[0] - b[0];
            float vy = d[1] - b[1];
            float vz = d[2] - b[2];
            float x = uy * vz - uz * vy;
            float y = uz * vx - ux * vz;
            float z = ux * vy - uy * vx;
            float length = (float) Math.sqrt(x * x + y * y + z * z);
            this.nx = x / length;
            this.ny = y / length;
            this.nz = z / length;
        }
    }

    private static Face[][][] bake() {
        // core sits at 1.510, the same as TIP_HEIGHT, so a full tip ends where the renderer places
        // the writing point.
        float[][] seat = circle(FERRULE_HEIGHT, 0.055f);
        float[][] anchor = circle(1.308f, 0.052f);
        float[][] core = circle(1.510f, 0.0065f);
        List<List<Face>> normalCores = List.of(
                enamel(seat, anchor, core, 0x454748, 0x313439, 0x414449),
                enamel(seat, 0x424345),
                enamel(seat, anchor, core, 0xC83730, 0xA21A17, 0xCE332B),
                enamel(seat, 0xAE2420));
        // Two tipless variants plus one plain and one with socket for each of the four cores gives
        // 10.
        Face[][][] meshes =
                new Face[PLASTIC.length][2 + (2 * normalCores.size())][];
        for (int color = 0; color < PLASTIC.length; color++) {
            int plastic = PLASTIC[color];
            int normalEnd = plastic;
            List<Face> body = new ArrayList<>();
            List<Face> rocket = new ArrayList<>();
            List<Face> tail = new ArrayList<>();
            // Barrel rings at the cell base and top, with chamfer rings just inside each end.
            float[][] heel = ring(0.000f);
            float[][] tread = ring(0.022f);
            float[][] crimp = ring(0.979f);
            float[][] top = ring(1.000f);

            // Straight barrel with small chamfers at both ends.
            band(body, heel, tread, plastic, -0.080f, 0.80f, null);
            band(body, tread, crimp, plastic, 0.000f, 1.00f, null);
            band(body, crimp, top, plastic, 0.065f, 0.80f, null);

            // Tip end: shoulder, ferrule bands, then the cone up to the lead seat.
            float[][] neck = circle(1.000f, 0.168f);
            float[][] mouth = circle(1.028f, 0.149f);
            float[][] bezel = circle(1.245f, 0.078f);
            band(rocket, top, neck, plastic, 0.100f, 0.45f, Port.TIP);
            band(rocket, neck, mouth, 0xB7B9B3, 0.020f, 0.80f, Port.TIP);
            band(rocket, mouth, bezel, 0xE2DED3, 0.000f, 0.80f, Port.TIP);
            band(rocket, bezel, seat, 0xECEAE0, 0.000f, 0.60f, Port.TIP);

            // Socket end: a recess narrowing inward to a closed floor.
            float[][] rim = circle(0.000f, 0.190f);
            float[][] throat = circle(0.035f, 0.171f);
            float[][] stop = circle(0.290f, 0.093f);
            float[][] base = circle(0.540f, 0.026f);
            // The floor uses reversed winding, so its normal is opposite to the tip caps' normals;
            // shading by -0.78 darkens it 78% toward black.
            cap(tail, base, shade(normalEnd, -0.780f), false);
            band(tail, base, stop, normalEnd, -0.640f, 0.15f, Port.SOCKET);
            band(tail, stop, throat, normalEnd, -0.440f, 0.30f, Port.SOCKET);
            band(tail, throat, rim, normalEnd, -0.200f, 0.50f, Port.SOCKET);
            band(tail, rim, heel, normalEnd, -0.045f, 0.65f, Port.SOCKET);

            for (int variant = 0; variant < meshes[color].length; variant++) {
                // Each variant copies the shared body, and the same Face objects are reused across
                // variants and colours.
                List<Face> faces = new ArrayList<>(body);
                if (variant >= 2) {
                    faces.addAll(rocket);
                    // (variant − 2) / 2 maps 2–3, 4–5, 6–7 and 8–9 to cores 0 to 3 of normalCores,
                    // in that order.
                    faces.addAll(normalCores.get((variant - 2) / 2));
                }
                if ((variant & 1) != 0) {
                    faces.addAll(tail);
                }
                meshes[color][variant] = faces.toArray(Face[]::new);
            }
        }
        return meshes;
    }

    /**
     * A full core: seat to anchor, anchor to the point ring, then an outward cap closing the
     * point.
     */
    private static List<Face> enamel(float[][] mach, float[][] nozzle, float[][] stripe, int shoulder,
            int throat, int bezel) {
        List<Face> faces = new ArrayList<>();
        band(faces, mach, nozzle, shoulder, 0.000f, 0.60f, Port.TIP);
        band(faces, nozzle, stripe, throat, 0.000f, 0.80f, Port.TIP);
        cap(faces, stripe, bezel, true);
        return faces;
    }

    /**
     * A spent core is only a flat cap over the lead seat.
     */
    private static List<Face> enamel(float[][] mach, int carbon) {
        List<Face> faces = new ArrayList<>();
        cap(faces, mach, carbon, true);
        return faces;
    }

    /**
     * Each point pushes its profile offset out to HALF_PITCH, then turns a quarter (x, z) → (−z,
     * x) once for each completed side. For i = 20 (profile 3, one turn), (0.248, −0.147) becomes
     * (0.147, 0.248).
     */
    private static float[][] ring(float y) {
        float[][] ring = new float[SIDES][];
        for (int i = 0; i < SIDES; i++) {
            int profile = i % PROFILE.length;
            float x = HALF_PITCH + PROFILE[profile][1];
            float z = PROFILE[profile][0];
            for (int turn = 0; turn < i / PROFILE.length; turn++) {
                float oldX = x;
                x = -z;
                z = oldX;
            }
            ring[i] = new float[] {x, y, z};
        }
        return ring;
    }

    private static float[][] circle(float y, float radius) {
        float[][] ring = new float[SIDES][];
        for (int i = 0; i < SIDES; i++) {
            float[] point = PROFILE[i % PROFILE.length];
            // Uses the angle of the matching ring point, so a band between a ring and a circle
            // joins points at the same angular position.
            double angle = Math.atan2(point[0], HALF_PITCH + point[1])
                    + (i / PROFILE.length) * (Math.PI / 2);
            ring[i] = new float[] {
                    radius * (float) Math.cos(angle), y, radius * (float) Math.sin(angle)
            };
        }
        return ring;
    }

    private static void band(List<Face> out, float[][] lower, float[][] upper, int rgb, float shade,
            float lustre, Port end) {
        for (int i = 0; i < SIDES; i++) {
            // The modulo wraps point 67 back to 0, closing the loop.
            int next = (i + 1) % SIDES;
            out.add(new Face(
                    lower[i], upper[i], upper[next], lower[next],
                    shade(rgb, shade + lustre * LUSTRE[i % PROFILE.length]),
                    end == null ? LATERAL[i / PROFILE.length] : end));
        }
    }

    private static void cap(List<Face> out, float[][] ring, int rgb, boolean outward) {
        float[] center = {0.0f, ring[0][1], 0.0f};
        // Steps by two, so SIDES must be even. Each quad fans the centre with three consecutive
        // ring points, giving 34 quads.
        for (int i = 0; i < SIDES; i += 2) {
            float[] a = ring[i];
            float[] b = ring[i + 1];
            float[] c = ring[(i + 2) % SIDES];
            out.add(outward
                    ? new Face(center, c, b, a, rgb, Port.TIP)
                    : new Face(center, a, b, c, rgb, Port.SOCKET));
        }
    }

    private static int shade(int rgb, float delta) {
        // A positive delta blends toward white, a negative one toward black, by |delta|.
        // shade(0x808080, -0.5) takes 128 to 64 and gives 0x404040.
        int target = delta > 0.0f ? 255 : 0;
        float weight = Math.abs(delta);
        int r = rgb >> 16;
        int g = rgb >> 8 & 0xff;
        int b = rgb & 0xff;
        return Math.round(r + (target - r) * weight) << 16
                | Math.round(g + (target - g) * weight) << 8
                | Math.round(b + (target - b) * weight);
    }
}

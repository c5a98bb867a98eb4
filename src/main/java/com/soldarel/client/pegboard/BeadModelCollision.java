/*
 * Checks the bead pendulum against the surface the decoration hangs on. The artwork is modelled as
 * an oriented box placed by the same link and art rotations the renderer uses, and is tested
 * against a triangle mesh taken from a baked item model's quads or from an axis-aligned box.
 * constrain moves the pendulum's four angles from an old state toward a new one in small steps,
 * finds the first contact by bisection and stops just short of it. Meshes from item models are
 * cached per model.
 */
package com.soldarel.client.pegboard;

import com.soldarel.content.pegboard.BeadDecoration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/** Triangle collision extracted from the rendered model's own quads with an oriented box test. */
public final class BeadModelCollision implements BeadPendulum.Collision {
  /**
   * Weak keys let a model's triangles be dropped once the model itself is no longer referenced.
   */
  private static final Map<net.minecraft.client.resources.model.BakedModel, List<Triangle>> CACHE = new WeakHashMap<>();
  public record Triangle(org.joml.Vector3f a, org.joml.Vector3f b, org.joml.Vector3f c) {}

  private final List<Triangle> mesh;
  private final org.joml.Vector3f start;
  private final org.joml.Vector3f top;
  private final org.joml.Vector3f offset;
  private final org.joml.Vector3f half;
  private final org.joml.Quaternionf rotation;

  public BeadModelCollision(List<Triangle> mesh, BeadDecoration.Pose pose, int width, int height) {
    this.mesh = mesh;
    this.rotation = new org.joml.Quaternionf().rotationZYX((float) Math.toRadians(pose.rz()), (float) Math.toRadians(pose.ry()), (float) Math.toRadians(pose.rx()));
    // Half extents of the artwork box: the larger side spans the full scale, depth is half of a
    // sixteenth times scale, and each axis gets 0.001 of padding. Scale 1 and 20 by 10 gives (0.5,
    // 0.25, 0.03125) before padding.
    this.half = new org.joml.Vector3f(pose.scale() * width / (2.0F * Math.max(width, height)), pose.scale() * height / (2.0F * Math.max(width, height)), pose.scale() * 0.5F / 16.0F).add(0.001F, 0.001F, 0.001F);
    // Center-to-top offset with the padding removed, matching fixedRadius in the renderer.
    this.offset = rotation.transform(new org.joml.Vector3f(0.0F, half.y - 0.001F, 0.0F));
    this.top = new org.joml.Vector3f(pose.x(), pose.y(), pose.z()).div(16.0F).add(offset);
    this.start = new org.joml.Vector3f(pose.startX(), pose.startY(), pose.startZ()).div(16.0F);
  }

  /**
   * Reads quads from all six directions plus the null side with a fixed seed, so the result is
   * repeatable. Each vertex position is taken from the first three ints of its quarter of the
   * vertex data, and each quad becomes two triangles. An empty model falls back to a box.
   */
  public static List<Triangle> item(net.minecraft.client.resources.model.BakedModel model) {
    return CACHE.computeIfAbsent(model, ignored -> {
      List<Triangle> triangles = new ArrayList<>();
      for (int side = 0; side < 7; side++) {
        for (net.minecraft.client.renderer.block.model.BakedQuad quad : model.getQuads(null, side == 6 ? null : net.minecraft.core.Direction.values()[side], net.minecraft.util.RandomSource.create(42L), net.neoforged.neoforge.client.model.data.ModelData.EMPTY, null)) {
          int[] data = quad.getVertices();
          int stride = data.length / 4;
          org.joml.Vector3f[] corners = new org.joml.Vector3f[4];
          for (int i = 0; i < 4; i++) {
            corners[i] = new org.joml.Vector3f(Float.intBitsToFloat(data[i * stride]) - 0.5F, Float.intBitsToFloat(data[i * stride + 1]) - 0.5F, Float.intBitsToFloat(data[i * stride + 2]) - 0.56F);
          }
          triangles.add(new Triangle(corners[0], corners[1], corners[2]));
          triangles.add(new Triangle(corners[0], corners[2], corners[3]));
        }
      }
      // The offsets subtracted above match the translation in BeadDecorationRendering.item.
      return triangles.isEmpty() ? box(-0.5F, -0.5F, -0.56F, 0.5F, 0.5F, -0.02F) : List.copyOf(triangles);
    });
  }

  public static List<Triangle> box(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
    org.joml.Vector3f[] v = new org.joml.Vector3f[8];
    // Bits of the index choose max over min: bit 0 for x, bit 1 for y, bit 2 for z, so corner 5 is
    // max x, min y, max z.
    for (int i = 0; i < 8; i++) v[i] = new org.joml.Vector3f((i & 1) == 0 ? minX : maxX, (i & 2) == 0 ? minY : maxY, (i & 4) == 0 ? minZ : maxZ);
    int[][] faces = {{0,1,3,2},{4,6,7,5},{0,4,5,1},{2,3,7,6},{0,2,6,4},{1,5,7,3}};
    List<Triangle> result = new ArrayList<>();
    // Each face's four corners are split into two triangles along the diagonal from the first
    // corner.
    for (int[] f : faces) { result.add(new Triangle(v[f[0]], v[f[1]], v[f[2]])); result.add(new Triangle(v[f[0]], v[f[2]], v[f[3]])); }
    return result;
  }

  public boolean intersects(double[] angles) {
    org.joml.Quaternionf link = new org.joml.Quaternionf().rotationXYZ((float) -angles[2], 0.0F, (float) angles[0]);
    org.joml.Quaternionf art = new org.joml.Quaternionf().rotationXYZ((float) -angles[3], 0.0F, (float) angles[1]);
    // Rebuilds the artwork center exactly as draw places the hole center for these angles.
    org.joml.Vector3f center = link.transform(new org.joml.Vector3f(top).sub(start)).add(start).sub(art.transform(new org.joml.Vector3f(offset)));
    // Maps mesh points into the box's own frame, where the box is axis-aligned and centered at the
    // origin.
    org.joml.Quaternionf inverse = new org.joml.Quaternionf(art).mul(rotation).conjugate();
    // The box's circumscribed radius allows a cheap bounds rejection before the exact test.
    float radius = half.length();
    for (Triangle t : mesh) {
      if (Math.min(t.a.x, Math.min(t.b.x, t.c.x)) > center.x + radius || Math.max(t.a.x, Math.max(t.b.x, t.c.x)) < center.x - radius
        || Math.min(t.a.y, Math.min(t.b.y, t.c.y)) > center.y + radius || Math.max(t.a.y, Math.max(t.b.y, t.c.y)) < center.y - radius
        || Math.min(t.a.z, Math.min(t.b.z, t.c.z)) > center.z + radius || Math.max(t.a.z, Math.max(t.b.z, t.c.z)) < center.z - radius) continue;
      org.joml.Vector3f a = inverse.transform(new org.joml.Vector3f(t.a).sub(center));
      org.joml.Vector3f b = inverse.transform(new org.joml.Vector3f(t.b).sub(center));
      org.joml.Vector3f c = inverse.transform(new org.joml.Vector3f(t.c).sub(center));
      // Any single overlapping triangle counts as a hit.
      if (overlaps(a, b, c, half)) return true;
    }
    return false;
  }

  /**
   * Separating-axis test over 13 axes: the three box axes, the nine edge-by-axis cross products
   * and the triangle normal; any separating axis means no overlap.
   */
  private static boolean overlaps(org.joml.Vector3f a, org.joml.Vector3f b, org.joml.Vector3f c, org.joml.Vector3f half) {
    org.joml.Vector3f[] edges = {new org.joml.Vector3f(b).sub(a), new org.joml.Vector3f(c).sub(b), new org.joml.Vector3f(a).sub(c)};
    for (int i = 0; i < 3; i++) {
      org.joml.Vector3f axis = new org.joml.Vector3f().setComponent(i, 1.0F);
      if (separated(a,b,c,half,axis)) return false;
      for (org.joml.Vector3f edge : edges) if (separated(a,b,c,half,new org.joml.Vector3f(edge).cross(axis))) return false;
    }
    return !separated(a,b,c,half,new org.joml.Vector3f(edges[0]).cross(edges[1]));
  }

  private static boolean separated(org.joml.Vector3f a, org.joml.Vector3f b, org.joml.Vector3f c, org.joml.Vector3f h, org.joml.Vector3f axis) {
    // A near-zero axis comes from parallel vectors and cannot separate anything.
    if (axis.lengthSquared() < 1.0e-14F) return false;
    // Projection radius of the box onto the axis; the triangle is separated if all its projections
    // lie beyond it on one side.
    float radius = h.x * Math.abs(axis.x) + h.y * Math.abs(axis.y) + h.z * Math.abs(axis.z);
    float pa = a.dot(axis), pb = b.dot(axis), pc = c.dot(axis);
    return Math.min(pa, Math.min(pb, pc)) > radius || Math.max(pa, Math.max(pb, pc)) < -radius;
  }

  @Override
  public boolean constrain(double[] from, double[] to) {
    // A state that already overlaps is kept as is rather than moved.
    if (intersects(from)) { System.arraycopy(from, 0, to, 0, 4); return true; }
    double maxDelta = 0.0;
    for (int i = 0; i < 4; i++) maxDelta = Math.max(maxDelta, Math.abs(to[i] - from[i]));
    // Limits any angle change per step to 0.003 radians: a largest change of 0.01 gives ceil(3.33)
    // = 4 steps.
    int steps = Math.max(1, (int) Math.ceil(maxDelta / 0.003D));
    double[] probe = new double[4];
    for (int step = 1; step <= steps; step++) {
      double candidateTime = step / (double) steps;
      lerp(from, to, candidateTime, probe);
      if (!intersects(probe)) continue;
      double low = (step - 1) / (double) steps;
      double high = candidateTime;
      // Ten halvings shrink the contact interval by a factor of 1024.
      for (int refinement = 0; refinement < 10; refinement++) {
        double middle = (low + high) / 2.0D;
        lerp(from, to, middle, probe);
        if (intersects(probe)) high = middle; else low = middle;
      }
      // Backs off about 0.0001 radians in the largest-changing angle, never before from, so the
      // result stays clear of contact.
      lerp(from, to, Math.max(0.0D, low - 0.0001D / Math.max(maxDelta, 1.0e-12D)), probe);
      System.arraycopy(probe, 0, to, 0, 4);
      return true;
    }
    // No contact found: to is left unchanged.
    return false;
  }

  private static void lerp(double[] from, double[] to, double amount, double[] out) {
    for (int i = 0; i < 4; i++) out[i] = from[i] + (to[i] - from[i]) * amount;
  }
}

/*
 * Picks which parts of an arbitrary entity model count as its head region, using model interfaces,
 * a mixin accessor, named descendants and reflected ModelPart fields. select gathers head, body
 * and fallback candidates, then prefers heads plus their accessory parts, then the first body with
 * cubes, then the single part with the largest measured span. Candidate lists are deduplicated by
 * identity, and selection drops parts nested inside another selected part. Bounds measures parts
 * by letting each cube compile its vertices into a recorder that keeps only the minimum and
 * maximum coordinates.
 */
package com.soldarel.client.vermin;

import com.soldarel.mixin.VerminAgeableModelAccess;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.model.AgeableListModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HeadedModel;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.ListModel;
import net.minecraft.client.model.geom.ModelPart;

final class VerminModelParts {
    // Accessible instance fields of type ModelPart or ModelPart[], including inherited ones.
    private static final ClassValue<List<Field>> FIELDS = new ClassValue<>() {
        @Override
        protected List<Field> computeValue(Class<?> type) {
            List<Field> fields = new ArrayList<>();
            // Walks from the concrete class up through every superclass, so subclass fields come
            // first and private superclass fields are included.
            for (Class<?> current = type; current != null; current = current.getSuperclass()) {
                for (Field field : current.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())
                            || (field.getType() != ModelPart.class && field.getType() != ModelPart[].class)
                            || !field.trySetAccessible()) continue;
                    fields.add(field);
                }
            }
            // The cached list is immutable because ClassValue hands the same instance to every
            // caller for that class.
            return List.copyOf(fields);
        }
    };

    /**
     * roots are the top-level parts to draw; primary is the first part passed to selection, which
     * may itself have been pruned from roots as a descendant.
     */
    record Selection(List<ModelPart> roots, ModelPart primary) {
        /**
         * Compares by identity, so a distinct part with equal contents does not match.
         */
        boolean contains(ModelPart part) { return roots.stream().anyMatch(root -> root == part); }
    }

    /**
     * Heads win over bodies and bodies over the largest-part fallback; an empty selection with a
     * null primary comes back only when no candidate part yields a finite extent.
     */
    static Selection select(EntityModel<?> model) {
        List<ModelPart> heads = new ArrayList<>();
        List<ModelPart> bodies = new ArrayList<>();
        List<ModelPart> candidates = new ArrayList<>();
        if (model instanceof HeadedModel headed) add(heads, headed.getHead());
        if (model instanceof AgeableListModel<?> && model instanceof VerminAgeableModelAccess access) {
            access.soldarel$verminHeadParts().forEach(part -> add(heads, part));
            access.soldarel$verminBodyParts().forEach(part -> add(bodies, part));
        }
        if (model instanceof HierarchicalModel<?> hierarchy) {
            candidates.add(hierarchy.root());
            for (String name : List.of("head", "center_head", "left_head", "right_head")) {
                hierarchy.getAnyDescendantWithName(name).ifPresent(part -> add(heads, part));
            }
            // Inserted at index 0 so a part literally named body is tried before accessor-supplied
            // body parts.
            hierarchy.getAnyDescendantWithName("body").ifPresent(part -> bodies.add(0, part));
        }
        // ListModel parts feed only the largest-part fallback, not the head or body lists.
        if (model instanceof ListModel<?> list) list.parts().forEach(part -> add(candidates, part));
        for (Field field : FIELDS.get(model.getClass())) {
            try {
                Object value = field.get(model);
                // Underscores are dropped and the name lowercased, so centerHead, center_head and
                // CENTER_HEAD all become centerhead.
                String name = field.getName().replace("_", "").toLowerCase(Locale.ROOT);
                List<ModelPart> parts = value instanceof ModelPart part ? List.of(part)
                        : value instanceof ModelPart[] array ? Arrays.asList(array) : List.of();
                for (ModelPart part : parts) {
                    add(candidates, part);
                    if (name.equals("head") || name.equals("heads") || name.equals("centerhead")
                            || name.equals("lefthead") || name.equals("righthead")) add(heads, part);
                    // A field named body goes to the very front, ahead of any hierarchy body found
                    // earlier.
                    if (name.equals("body")) bodies.add(0, part);
                }
            } catch (IllegalAccessException ignored) {
            }
        }
        // Once any head is known, face and ear accessories are added to the head set so they are
        // drawn with it.
        if (!heads.isEmpty()) {
            if (model instanceof HumanoidModel<?> humanoid) add(heads, humanoid.hat);
            for (Field field : FIELDS.get(model.getClass())) {
                String name = field.getName().replace("_", "").toLowerCase(Locale.ROOT);
                if (!List.of("hat", "beak", "nose", "leftear", "rightear", "redthing").contains(name)) continue;
                try {
                    // Only single ModelPart values count here; a null or array value is ignored.
                    if (field.get(model) instanceof ModelPart part) add(heads, part);
                } catch (IllegalAccessException ignored) {
                }
            }
            return selection(heads);
        }
        // Bodies are tried in list order; null entries, which a ModelPart[] field named body can
        // contribute, and bodies whose whole subtree has no cubes are skipped.
        for (ModelPart body : bodies) if (body != null && drawable(body)) return selection(List.of(body));
        // No head or body found: fall back to the single part with the largest bounding extent.
        ModelPart largest = null;
        float largestExtent = -1f;
        // Stops a part from being measured twice when the hierarchy root, list parts and fields
        // overlap.
        Set<ModelPart> visited = identitySet();
        for (ModelPart root : candidates) {
            if (root == null) continue;
            for (ModelPart part : root.getAllParts().toList()) {
                // Parts without cubes of their own are skipped, but a measured part's extent still
                // includes its children, since Bounds.of visits the whole subtree.
                if (!visited.add(part) || part.isEmpty()) continue;
                float extent = Bounds.of(part).extent();
                // Starting at -1 lets any finite extent, even zero, win; the strict comparison
                // keeps the first part found on a tie.
                if (Float.isFinite(extent) && extent > largestExtent) {
                    largestExtent = extent;
                    largest = part;
                }
            }
        }
        return largest == null ? new Selection(List.of(), null) : selection(List.of(largest));
    }

    static Selection dragon(ModelPart head) { return selection(List.of(head)); }

    private static boolean drawable(ModelPart part) {
        return part.getAllParts().anyMatch(child -> !child.isEmpty());
    }

    // Keeps only parts that are not descendants of another selected part.
    private static Selection selection(List<ModelPart> parts) {
        List<ModelPart> roots = new ArrayList<>();
        for (ModelPart part : parts) add(roots, part);
        // primary is read before pruning, and getFirst throws on an empty list, so callers must
        // pass at least one part; for [nose, head] with nose a child of head, roots become [head]
        // while primary stays nose.
        ModelPart primary = roots.getFirst();
        Set<ModelPart> children = identitySet();
        // Gathers every strict descendant of every root, so a root found inside another root's
        // subtree is removed.
        for (ModelPart root : roots) root.getAllParts().filter(part -> part != root).forEach(children::add);
        roots.removeIf(children::contains);
        return new Selection(List.copyOf(roots), primary);
    }

    private static Set<ModelPart> identitySet() {
        return Collections.newSetFromMap(new IdentityHashMap<>());
    }

    private static void add(List<ModelPart> parts, ModelPart part) {
        if (part != null && parts.stream().noneMatch(existing -> existing == part)) parts.add(part);
    }

    // Vertex sink that only records the axis-aligned bounds of the compiled cubes.
    static final class Bounds implements VertexConsumer {
        /**
         * Minimums start at positive infinity and maximums at negative infinity so the first
         * vertex sets both; with no vertices extent() is not finite, which select filters out.
         */
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        float maxZ = Float.NEGATIVE_INFINITY;

        static Bounds of(ModelPart root) { return of(List.of(root)); }

        static Bounds of(List<ModelPart> roots) {
            Bounds bounds = new Bounds();
            // Each root gets a fresh PoseStack, so its own and its children's poses apply but no
            // ancestor transform does; several roots share one Bounds and are unioned.
            for (ModelPart root : roots) root.visit(
                    new PoseStack(),
                    (pose, path, index, cube) -> cube.compile(pose, bounds, 0, 0, -1));
            return bounds;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
            maxZ = Math.max(maxZ, z);
            return this;
        }

        /**
         * The remaining setters discard their data but return this so the chained vertex calls
         * from compile keep working.
         */
        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) { return this; }

        @Override
        public VertexConsumer setUv(float u, float v) { return this; }

        @Override
        public VertexConsumer setUv1(int u, int v) { return this; }

        @Override
        public VertexConsumer setUv2(int u, int v) { return this; }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) { return this; }

        /**
         * Uses the largest single-axis span, not a diagonal: spans of 0.5, 0.25 and 0.75 give
         * 0.75.
         */
        float extent() { return Math.max(maxX - minX, Math.max(maxY - minY, maxZ - minZ)); }
    }

    private VerminModelParts() {
    }
}

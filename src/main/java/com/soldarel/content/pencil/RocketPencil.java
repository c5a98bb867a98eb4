/*
 * Implements an assembled pencil item and the single coloured segment items it is built from, with
 * each piece stored as a Part on a small 3D grid. An assembly is kept in a data component (Layout)
 * holding the parts and a revision number; the parts on the highest Y level form the writing tip,
 * whose wear drives durability and whose enchantments are the active ones. edit, disassemble and
 * discardBrokenLayer rebuild the held stack and hand any split-off pieces back to the player, and
 * each rewrite through storeParts bumps the revision so a request carrying an older revision is
 * refused. The item's durability, damage bar and enchantment hooks are all answered from the tip's
 * Shape instead of the stack's own damage value.
 */
package com.soldarel.content.pencil;

import com.soldarel.Soldarel;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

public final class RocketPencil extends Item {
    /**
     * Upper limit on parts in one assembly: canAttach refuses to add a part once this many exist,
     * and the layout codec rejects longer lists.
     */
    public static final int MAX_PARTS = 64;
    /**
     * A part's colour is an index into this list; the same index selects its segment item in
     * SEGMENTS and bounds the colour codec to 0 through 7.
     */
    public static final List<String> COLORS = List.of(
            "brown", "red", "orange", "yellow", "green", "cyan", "purple", "pink"
    );
    /**
     * Default assembly: one part per colour stacked along Y at x=0, z=0, from brown at y=0 up to
     * pink at y=7, so the pink part alone is the tip.
     */
    private static final List<Part> FACTORY_LAYOUT = IntStream.range(0, COLORS.size())
            .mapToObj(color -> new Part(new BlockPos(0, color, 0), color)).toList();
    /**
     * Uses available to each top part; wear counts used uses from 0 up to this value, and a tip's
     * capacity is this number times the size of its top layer.
     */
    public static final int USES_PER_TIP = 3;

    /**
     * One cell of an assembly: wear runs 0 to USES_PER_TIP, and redstonePixels counts pixels drawn
     * toward the next wear step, so it stays below 64.
     */
    public record Part(
            BlockPos pos,
            int color,
            int wear,
            boolean redstone,
            ItemEnchantments enchantments,
            int redstonePixels
    ) {
        public Part(BlockPos pos, int color) {
            this(pos, color, 0);
        }

        public Part(BlockPos pos, int color, int wear) {
            this(pos, color, wear, false, ItemEnchantments.EMPTY, 0);
        }

        /**
         * Copies every field except the position; used when moving parts into a new layout or onto
         * a single segment at the origin.
         */
        public Part at(BlockPos newPos) {
            return new Part(newPos, color, wear, redstone, enchantments, redstonePixels);
        }

        private Part withEnchantments(ItemEnchantments value) {
            return new Part(pos, color, wear, redstone, value, redstonePixels);
        }

        /**
         * Reaching full wear also clears the partial redstone pixel count, so a spent tip carries
         * no leftover pixels into a later repair.
         */
        private Part withWear(int value) {
            return new Part(pos, color, value, redstone, enchantments, value == 3 ? 0 : redstonePixels);
        }

        /**
         * Every field except pos and color is optional, and a missing field decodes to the same
         * default the short constructors use: unworn, plain, unenchanted.
         */
        private static final Codec<Part> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                BlockPos.CODEC.fieldOf("pos").forGetter(Part::pos),
                Codec.intRange(0, COLORS.size() - 1).fieldOf("color").forGetter(Part::color),
                Codec.intRange(0, USES_PER_TIP).optionalFieldOf("wear", 0).forGetter(Part::wear),
                Codec.BOOL.optionalFieldOf("redstone", false).forGetter(Part::redstone),
                ItemEnchantments.CODEC.optionalFieldOf("enchantments", ItemEnchantments.EMPTY).forGetter(Part::enchantments),
                Codec.intRange(0, 63).optionalFieldOf("redstone_pixels", 0).forGetter(Part::redstonePixels)
        ).apply(instance, Part::new));
    }

    /**
     * Value stored in the assembly component; shape, top and active are computed once from parts
     * in the constructor, so durability, tooltip and enchantment queries can read them without
     * rescanning.
     */
    private static final class Layout {
        final List<Part> parts;
        final int revision;
        final Shape shape;
        final List<Part> top;
        final ItemEnchantments active;

        Layout(List<Part> parts, int revision) {
            // List.copyOf stores an unmodifiable list, so later changes to the caller's list do
            // not reach the component.
            this.parts = List.copyOf(parts);
            this.revision = revision;
            this.shape = Shape.of(parts);
            // Top parts keep their order from parts, so "the first top part" elsewhere means the
            // earliest one in the stored list.
            this.top = parts.stream().filter(part -> part.pos().getY() == shape.top()).toList();
            // Only top-layer enchantments are merged here; enchantments on lower layers stay
            // stored but do not apply.
            this.active = mergeEnchantments(top);
        }

        @Override
        public boolean equals(Object other) {
            // Equality and hash use only parts and revision, because shape, top and active are
            // derived from parts.
            return other instanceof Layout layout && revision == layout.revision && parts.equals(layout.parts);
        }

        @Override
        public int hashCode() {
            return 31 * parts.hashCode() + revision;
        }

        /**
         * Decoding goes through the constructor so derived fields are rebuilt, then rejects a list
         * that leaves the ±256 bounds, repeats a position or forms more than one connected piece.
         */
        private static final Codec<Layout> CODEC = RecordCodecBuilder.<Layout>create(instance -> instance.group(
                Part.CODEC.listOf(1, MAX_PARTS).fieldOf("parts").forGetter(layout -> layout.parts),
                Codec.INT.fieldOf("revision").forGetter(layout -> layout.revision)
        ).apply(instance, Layout::new)).validate(layout -> validLayout(layout.parts)
                ? DataResult.success(layout)
                : DataResult.error(() -> "Invalid building-block pencil assembly"));
    }

    /**
     * Shared default returned for a pencil stack that has no assembly component; its revision is
     * 0.
     */
    private static final Layout FACTORY = new Layout(FACTORY_LAYOUT, 0);
    private static final DeferredHolder<DataComponentType<?>, DataComponentType<Layout>> ASSEMBLY =
            Soldarel.DATA_COMPONENTS.register("pencil_assembly", () ->
                    DataComponentType.<Layout>builder().persistent(Layout.CODEC).build());
    /**
     * Colour -1 marks the assembled pencil, which gets durability properties; segments use their
     * colour index and stack to 64.
     */
    public static final DeferredItem<Item> ITEM = Soldarel.ITEMS.register("rocket_pencil",
            () -> new RocketPencil(-1));
    /**
     * One segment item per colour in COLORS order, so SEGMENTS.get(part.color()) always yields the
     * item for that part.
     */
    public static final List<DeferredItem<Item>> SEGMENTS = IntStream.range(0, COLORS.size())
            .mapToObj(color -> Soldarel.ITEMS.<Item>register("rocket_pencil_segment_" + COLORS.get(color),
                    () -> new RocketPencil(color))).toList();

    private final int color;

    private RocketPencil(int color) {
        super(color < 0 ? new Properties().durability(USES_PER_TIP) : new Properties().stacksTo(64));
        this.color = color;
    }

    public static void register() {
        // Reading this static field makes Java initialise PencilRepairRecipe, so its static setup
        // runs no later than this call.
        PencilRepairRecipe.SERIALIZER.getId();
    }

    public static boolean isPencil(ItemStack stack) {
        // Only the assembled pencil has a negative colour; segments and other items return false.
        return stack.getItem() instanceof RocketPencil item && item.color < 0;
    }

    public static int colorOf(ItemStack stack) {
        // Returns 0 to 7 for a segment, -1 for the assembled pencil and for any other item.
        return stack.getItem() instanceof RocketPencil item ? item.color : -1;
    }

    private static Layout assembly(ItemStack stack) {
        // A pencil stack with no stored component behaves as the factory layout.
        return stack.getOrDefault(ASSEMBLY, FACTORY);
    }

    /**
     * Returns the parts of a pencil or a segment, or an empty list for an empty stack or another
     * item; callers rely on it being non-empty for valid pencils and segments.
     */
    public static List<Part> parts(ItemStack stack) {
        if (stack.isEmpty()) return List.of();
        if (isPencil(stack)) {
            Layout layout = assembly(stack);
            // Enchantments sitting in the stack's vanilla component are not yet part of any Part;
            // they are merged into the returned list without touching the stack.
            ItemEnchantments legacy = stack.getTagEnchantments();
            if (legacy.isEmpty()) return layout.parts;

            // The target is the first top part with uses left, falling back to the first top part
            // when all are worn out.
            Part tip = layout.top.stream()
                    .filter(part -> part.wear() < USES_PER_TIP)
                    .findFirst()
                    .orElse(layout.top.getFirst());
            List<Part> migrated = new ArrayList<>(layout.parts);
            var engravings = new ItemEnchantments.Mutable(tip.enchantments());
            // upgrade keeps the higher of the two levels, e.g. a tip with level 2 and a stack
            // entry at level 3 ends at level 3.
            legacy.entrySet().forEach(entry -> engravings.upgrade(entry.getKey(), entry.getIntValue()));
            migrated.set(layout.parts.indexOf(tip), tip.withEnchantments(engravings.toImmutable()));
            return List.copyOf(migrated);
        }

        // A segment is always reported as one part at the origin, whatever position its stored
        // component holds.
        int color = colorOf(stack);
        if (color < 0) return List.of();
        Layout single = stack.get(ASSEMBLY);
        // Stored state, when present, supplies wear, redstone and pixel count; enchantments always
        // come from the vanilla component, where storeParts keeps them for segments.
        Part state = single == null ? new Part(BlockPos.ZERO, color) : single.parts.getFirst();
        return List.of(new Part(BlockPos.ZERO, color, state.wear(), state.redstone(), stack.getTagEnchantments(), state.redstonePixels()));
    }

    public static List<Part> topParts(ItemStack stack) {
        // The cached top list is only used when no loose stack enchantments exist; otherwise the
        // top is rebuilt from parts() so those enchantments appear on the tip.
        if (isPencil(stack) && stack.getTagEnchantments().isEmpty()) {
            return assembly(stack).top;
        }

        List<Part> parts = parts(stack);
        int top = Shape.of(parts).top();
        return parts.stream().filter(part -> part.pos().getY() == top).toList();
    }

    /**
     * Combines the enchantments of the given parts, keeping the highest level of each; an empty
     * list yields no enchantments.
     */
    private static ItemEnchantments mergeEnchantments(List<Part> parts) {
        var merged = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        for (Part part : parts) {
            part.enchantments().entrySet().forEach(entry -> merged.upgrade(entry.getKey(), entry.getIntValue()));
        }
        return merged.toImmutable();
    }

    public static ItemEnchantments effectiveEnchantments(ItemStack stack) {
        // Segments and other items just report the vanilla enchantment component.
        if (!isPencil(stack)) {
            return stack.getTagEnchantments();
        }

        // Enchantments written directly onto the stack count towards the top layer until they are
        // moved onto it.
        if (stack.getTagEnchantments().isEmpty()) {
            return assembly(stack).active;
        }
        return mergeEnchantments(topParts(stack));
    }

    public static int revision(ItemStack stack) {
        // Stacks without a component report revision 0, the same as FACTORY.
        Layout layout = stack.get(ASSEMBLY);
        return layout == null ? 0 : layout.revision;
    }

    /**
     * A new part must stay under the part limit, lie within bounds, not overlap a part and touch
     * one face-on; e.g. with a part at (0,0,0), (1,0,0) attaches but (1,1,0) does not.
     */
    public static boolean canAttach(List<Part> parts, BlockPos pos) {
        if (parts.size() >= MAX_PARTS || !inBounds(pos)) return false;

        boolean touches = false;
        for (Part part : parts) {
            int distance = part.pos().distManhattan(pos);
            if (distance == 0) return false;
            if (distance == 1) touches = true;
        }
        return touches;
    }

    /**
     * A part can only be removed if it exists and at least one part remains afterwards.
     */
    public static boolean canDetach(List<Part> parts, BlockPos pos) {
        return parts.size() > 1 && parts.stream().anyMatch(part -> part.pos().equals(pos));
    }

    /**
     * Each coordinate must lie between -256 and 256 inclusive.
     */
    private static boolean inBounds(BlockPos pos) {
        return pos.getX() >= -256 && pos.getX() <= 256
                && pos.getY() >= -256 && pos.getY() <= 256
                && pos.getZ() >= -256 && pos.getZ() <= 256;
    }

    /**
     * A layout is valid only if every position is in bounds, no two parts share a position and all
     * parts form one face-connected group.
     */
    private static boolean validLayout(List<Part> parts) {
        Set<BlockPos> seen = new HashSet<>();
        for (Part part : parts) {
            if (!inBounds(part.pos()) || !seen.add(part.pos())) return false;
        }
        return groups(parts).size() == 1;
    }

    /**
     * Flood fill over the six face neighbours; removing a part from the map marks it visited, and
     * each group starts at the earliest part still left.
     */
    private static List<List<Part>> groups(List<Part> parts) {
        var remaining = new LinkedHashMap<BlockPos, Part>();
        for (Part part : parts) remaining.put(part.pos(), part);
        List<List<Part>> groups = new ArrayList<>();
        while (!remaining.isEmpty()) {
            var group = new ArrayList<Part>();
            var queue = new ArrayDeque<Part>();
            queue.add(remaining.remove(remaining.keySet().iterator().next()));
            while (!queue.isEmpty()) {
                Part next = queue.removeFirst();
                group.add(next);
                for (Direction direction : Direction.values()) {
                    Part neighbor = remaining.remove(next.pos().relative(direction));
                    if (neighbor != null) queue.addLast(neighbor);
                }
            }
            groups.add(group);
        }
        // List.sort is stable, so the largest group comes first and equal-sized groups keep
        // discovery order; an empty input gives an empty list.
        groups.sort((a, b) -> Integer.compare(b.size(), a.size()));
        return groups;
    }

    /**
     * Applies one server-side edit to the held stack; slot -1 with colour -1 removes the part at
     * pos, any other values attach one segment from that inventory slot at pos. Returns false
     * without changes when any check fails.
     */
    public static boolean edit(ServerPlayer player, InteractionHand hand, int revision, int slot, int color, BlockPos pos) {
        // Edits are refused while any container other than the player's own inventory is open.
        if (!player.isAlive() || player.isSpectator() || player.containerMenu != player.inventoryMenu) {
            return false;
        }
        ItemStack held = player.getItemInHand(hand);
        List<Part> before = parts(held);
        // The caller's revision must match the stack's, so a request built against an older layout
        // is rejected.
        if (before.isEmpty() || revision(held) != revision) return false;

        List<Part> after = new ArrayList<>(before);
        List<ItemStack> returned = new ArrayList<>();
        if (slot == -1 && color == -1) {
            if (!canDetach(before, pos)) return false;
            Part removed = before.stream().filter(part -> part.pos().equals(pos)).findFirst().orElseThrow();
            after.remove(removed);
            returned.add(stackOf(List.of(removed), revision + 1));
            // When every part shares the removed part's X and Z, the pencil is a single column.
            if (before.stream().allMatch(part ->
                    part.pos().getX() == pos.getX() && part.pos().getZ() == pos.getZ())) {
                // Removing a point on a column keeps that column usable. Only arbitrary cuts can split a pencil.
                after.replaceAll(part -> part.pos().getY() > pos.getY() ? part.at(part.pos().below()) : part);
            } else {
                // Any other cut may split the assembly: the largest group stays in hand and each
                // smaller group becomes its own returned stack.
                List<List<Part>> connected = groups(after);
                after = connected.getFirst();
                for (int i = 1; i < connected.size(); i++) {
                    returned.add(stackOf(connected.get(i), revision + 1));
                }
            }
        } else {
            // Accepts main inventory slots 0 to 35 and slot 40, the off hand.
            if ((slot < 0 || slot >= 36) && slot != 40) return false;
            ItemStack material = player.getInventory().getItem(slot);
            if (color < 0 || colorOf(material) != color || !canAttach(before, pos)) return false;
            // Using the held stack itself as material needs at least two items so one can remain
            // as the base.
            if (material == held && held.getCount() < 2) return false;
            // The attached part keeps the segment's wear, redstone flag and enchantments, only
            // taking the new position.
            after.add(parts(material).getFirst().at(pos.immutable()));
            material.shrink(1);
            // Extra items of a held stack of segments cannot join the single assembled result, so
            // they are returned.
            if (held.getCount() > 1) returned.add(held.copyWithCount(held.getCount() - 1));
        }

        // The held stack is replaced before returned stacks are placed, so they cannot merge back
        // into the edited hand slot.
        ItemStack result = keepAssembly(held, after, revision + 1);
        player.setItemInHand(hand, result);
        for (ItemStack extra : returned) player.getInventory().placeItemBackInInventory(extra);
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
        // Detaching passes slot -1, so only attachments grant the advancement.
        if (slot >= 0) {
            Soldarel.awardAdvancement(player,
                    Soldarel.id("adventure/unity_precision_perfection"), "assembled");
        }
        return true;
    }

    /**
     * Splits the held assembly into single-part stacks: the first part stays in hand and every
     * other part goes to the inventory. Needs at least two parts and a matching revision.
     */
    public static boolean disassemble(ServerPlayer player, InteractionHand hand, int expectedRevision) {
        if (!player.isAlive() || player.isSpectator() || player.containerMenu != player.inventoryMenu) {
            return false;
        }
        ItemStack held = player.getItemInHand(hand);
        List<Part> pieces = parts(held);
        if (pieces.size() < 2 || revision(held) != expectedRevision) return false;

        int nextRevision = expectedRevision + 1;
        // With one part, keepAssembly turns the hand item into that part's segment and carries
        // over any custom name.
        player.setItemInHand(hand, keepAssembly(held, List.of(pieces.getFirst()), nextRevision));
        for (int i = 1; i < pieces.size(); i++) {
            player.getInventory().placeItemBackInInventory(stackOf(List.of(pieces.get(i)), nextRevision));
        }
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
        return true;
    }

    /**
     * Builds the hand stack for a new part list: an assembled pencil with several parts keeps its
     * own components on a count-1 copy, while every other case builds a fresh stack and copies
     * only the custom name.
     */
    private static ItemStack keepAssembly(ItemStack original, List<Part> parts, int revision) {
        if (isPencil(original) && parts.size() > 1) {
            ItemStack kept = original.copyWithCount(1);
            storeParts(kept, parts, revision);
            return kept;
        }
        ItemStack kept = stackOf(parts, revision);
        if (original.has(DataComponents.CUSTOM_NAME)) {
            kept.set(DataComponents.CUSTOM_NAME, original.get(DataComponents.CUSTOM_NAME));
        }
        return kept;
    }

    private static void storeParts(ItemStack stack, List<Part> parts, int revision) {
        // Assembled pencils keep enchantments on each part; segments keep their one part's
        // enchantments in the vanilla component instead, so both cases clear or fill that
        // component here.
        if (isPencil(stack)) {
            // Assembled pencils keep enchantments on each part; single segments carry them in the
            // vanilla enchantment component.
            stack.set(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        } else {
            Part part = parts.getFirst();
            stack.set(DataComponents.ENCHANTMENTS, part.enchantments());
            parts = List.of(part.withEnchantments(ItemEnchantments.EMPTY));
        }
        // The new Layout recomputes shape, top and active enchantments for the stored parts.
        stack.set(ASSEMBLY, new Layout(parts, revision));
    }

    /**
     * Turns a part list into a new stack: one part becomes its colour's segment item, several
     * parts become an assembled pencil.
     */
    private static ItemStack stackOf(List<Part> parts, int revision) {
        if (parts.size() == 1) {
            Part part = parts.getFirst();
            ItemStack single = SEGMENTS.get(part.color()).toStack();
            single.set(DataComponents.ENCHANTMENTS, part.enchantments());
            // An unworn, non-redstone part gets no assembly component, so the result matches a
            // fresh segment of that colour.
            if (part.wear() > 0 || part.redstone()) {
                storeParts(single, List.of(part.at(BlockPos.ZERO)), revision);
            }
            return single;
        }
        ItemStack stack = ITEM.toStack();
        storeParts(stack, parts, revision);
        return stack;
    }

    /**
     * Size and usage summary: height spans all Y levels, columns and rows are the X and Z extent
     * of the top layer, capacity and remaining count tip uses.
     */
    record Shape(int height, int top, int columns, int rows, int capacity, int remaining) {
        static Shape of(List<Part> parts) {
            // An empty part list yields all zeros, so capacity and remaining are 0.
            if (parts.isEmpty()) return new Shape(0, 0, 0, 0, 0, 0);
            int top = parts.stream().mapToInt(part -> part.pos().getY()).max().orElseThrow();
            int bottom = top;
            int left = Integer.MAX_VALUE;
            int right = Integer.MIN_VALUE;
            int front = Integer.MAX_VALUE;
            int back = Integer.MIN_VALUE;
            int count = 0;
            int uses = 0;
            for (Part part : parts) {
                BlockPos pos = part.pos();
                bottom = Math.min(bottom, pos.getY());
                // Only top-layer parts add to the extents, the count and the remaining uses; lower
                // parts only lower the bottom.
                if (pos.getY() != top) continue;
                left = Math.min(left, pos.getX());
                right = Math.max(right, pos.getX());
                front = Math.min(front, pos.getZ());
                back = Math.max(back, pos.getZ());
                count++;
                uses += USES_PER_TIP - part.wear();
            }
            // E.g. the factory layout gives height 8, one top part, capacity 3 and remaining 3; a
            // top part with wear 1 leaves remaining 2.
            return new Shape(top - bottom + 1, top, right - left + 1, back - front + 1, count * USES_PER_TIP, uses);
        }
    }

    private static Shape shape(ItemStack stack) {
        // Pencils use the cached shape; segments compute it from their single part.
        return isPencil(stack) ? assembly(stack).shape : Shape.of(parts(stack));
    }

    public static int capacity(ItemStack stack) {
        return shape(stack).capacity();
    }

    public static int remaining(ItemStack stack) {
        return shape(stack).remaining();
    }

    public static boolean canWrite(ItemStack stack) {
        return remaining(stack) > 0;
    }

    /**
     * True only when a part at exactly pos has used all of its uses.
     */
    public static boolean spent(ItemStack stack, BlockPos pos) {
        return parts(stack).stream().anyMatch(part ->
                part.pos().equals(pos) && part.wear() == USES_PER_TIP);
    }

    public static boolean hasRedstoneTip(ItemStack stack) {
        // True when some top part has the redstone flag and at least one use left.
        return topParts(stack).stream().anyMatch(part -> part.redstone() && part.wear() < USES_PER_TIP);
    }

    /**
     * Counts redstone pixels the tip can still draw; e.g. a redstone top part with wear 1 and 10
     * pixels gives (3-1)*64-10 = 118.
     */
    public static int redstonePixelBudget(ItemStack stack) {
        int budget = 0;
        for (Part part : topParts(stack)) {
            if (!part.redstone() || part.wear() >= USES_PER_TIP) continue;
            budget += (USES_PER_TIP - part.wear()) * 64 - part.redstonePixels();
        }
        return budget;
    }

    /**
     * Records count drawn pixels against the redstone top parts in list order; players with
     * infinite materials, unbreakable pencils and a pencil without a usable redstone tip are
     * skipped.
     */
    public static void drawRedstonePixels(Player player, InteractionHand hand, int count) {
        ItemStack pencil = player.getItemInHand(hand);
        if (!(player.level() instanceof ServerLevel level) || player.hasInfiniteMaterials()
                || pencil.has(DataComponents.UNBREAKABLE) || count <= 0 || !hasRedstoneTip(pencil)) {
            return;
        }

        int top = shape(pencil).top();
        List<Part> changed = new ArrayList<>(parts(pencil));
        for (int i = 0; i < changed.size() && count > 0; i++) {
            Part part = changed.get(i);
            if (part.pos().getY() != top || !part.redstone()) continue;

            int wear = part.wear();
            int pixels = part.redstonePixels();
            while (count > 0 && wear < USES_PER_TIP) {
                // Fills the current wear step up to 64 pixels; e.g. at 50 pixels, drawing 20 takes
                // 14 to complete a step and leaves 6 pixels on the next.
                int step = Math.min(count, 64 - pixels);
                count -= step;
                pixels += step;
                if (pixels == 64) {
                    pixels = 0;
                    // Enchantment effects may turn the single point of wear into 0, in which case
                    // the pixels still reset but wear stays; the clamp keeps wear within 0 to
                    // USES_PER_TIP.
                    wear = Math.clamp(wear + EnchantmentHelper.processDurabilityChange(level, pencil, 1),
                            0, USES_PER_TIP);
                }
            }
            // A part reaching full wear here still keeps its pixel count, unlike withWear.
            changed.set(i, new Part(part.pos(), part.color(), wear, true, part.enchantments(), pixels));
        }
        // Only one pencil keeps the new state; any other items in the stack are split off and
        // returned unchanged.
        ItemStack extra = pencil.getCount() > 1 ? pencil.split(pencil.getCount() - 1) : ItemStack.EMPTY;
        storeParts(pencil, changed, revision(pencil) + 1);
        if (!extra.isEmpty()) player.getInventory().placeItemBackInInventory(extra);
        player.inventoryMenu.broadcastChanges();
    }

    /**
     * Restores the first top part that has wear or drawn pixels to unworn, setting its redstone
     * flag from the argument; only one part changes per call. Returns EMPTY when nothing on the
     * tip needs repair.
     */
    public static ItemStack repair(ItemStack input, boolean redstone) {
        List<Part> changed = new ArrayList<>(parts(input));
        int top = shape(input).top();
        for (int i = 0; i < changed.size(); i++) {
            Part part = changed.get(i);
            if (part.pos().getY() == top && (part.wear() != 0 || part.redstonePixels() != 0)) {
                changed.set(i, new Part(part.pos(), part.color(), 0, redstone, part.enchantments(), 0));
                ItemStack result = input.copyWithCount(1);
                storeParts(result, changed, revision(input) + 1);
                return result;
            }
        }
        return ItemStack.EMPTY;
    }

    @Override
    public Component getName(ItemStack stack) {
        // Segments whose stored part has the redstone flag get the redstone name wrapped around
        // their normal name.
        if (colorOf(stack) >= 0 && hasRedstoneMaterial(stack)) {
            return Component.translatable("item.soldarel.rocket_pencil.redstone", super.getName(stack));
        }
        return super.getName(stack);
    }

    private static boolean hasRedstoneMaterial(ItemStack stack) {
        Layout part = stack.get(ASSEMBLY);
        // Segments without an assembly component have no redstone flag.
        return part != null && part.parts.getFirst().redstone();
    }

    /**
     * Uses one tip use for the player's hand and returns whether a use was available; the client
     * and instant-build players get true without any wear.
     */
    public static boolean wearTip(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        Shape shape = shape(stack);
        if (shape.remaining() <= 0) return false;
        if (player.level().isClientSide || player.getAbilities().instabuild) return true;

        // Extra items are copied before wear is applied, so only one item ends up worn.
        ItemStack extra = stack.getCount() > 1 ? stack.copyWithCount(stack.getCount() - 1) : ItemStack.EMPTY;
        // When consumeTip declines, the use still counts as made but nothing changes.
        if (!consumeTip(stack, (ServerLevel) player.level())) return true;
        if (!extra.isEmpty()) {
            stack.setCount(1);
            player.getInventory().placeItemBackInInventory(extra);
        }
        // remaining was read before the wear, so 1 means this use emptied the tip.
        if (shape.remaining() == 1) {
            player.level().playSound(null, player.blockPosition(), SoundEvents.ITEM_BREAK,
                    SoundSource.PLAYERS, 0.55f, 1.35f);
        }
        player.inventoryMenu.broadcastChanges();
        return true;
    }

    /**
     * Adds one point of damage unless the tip is empty, the stack is unbreakable or enchantment
     * effects reduce the damage to zero or less.
     */
    public static boolean consumeTip(ItemStack pencil, ServerLevel level) {
        if (!canWrite(pencil) || pencil.has(DataComponents.UNBREAKABLE)
                || EnchantmentHelper.processDurabilityChange(level, pencil, 1) <= 0) {
            return false;
        }
        // The damage value is applied through the item's setDamage, which turns it into wear on
        // the top parts.
        pencil.setDamageValue(pencil.getDamageValue() + 1);
        return true;
    }

    @Override
    public int getEnchantmentValue() {
        // Uses the iron sword's enchantability value.
        return Items.IRON_SWORD.getEnchantmentValue();
    }

    @Override
    public boolean supportsEnchantment(ItemStack stack, Holder<Enchantment> enchantment) {
        // Only a single segment accepts enchantments, and only those an iron sword would accept;
        // assembled pencils get theirs from their parts.
        return colorOf(stack) >= 0 && stack.getCount() == 1
                && Items.IRON_SWORD.getDefaultInstance().supportsEnchantment(enchantment);
    }

    @Override
    public boolean isPrimaryItemFor(ItemStack stack, Holder<Enchantment> enchantment) {
        return colorOf(stack) >= 0 && stack.getCount() == 1
                && Items.IRON_SWORD.getDefaultInstance().isPrimaryItemFor(enchantment);
    }

    @Override
    public boolean isEnchantable(ItemStack stack) {
        return colorOf(stack) >= 0 && stack.getCount() == 1;
    }

    @Override
    public int getMaxStackSize(ItemStack stack) {
        // An enchanted segment stacks to 1; otherwise the normal stack size applies.
        return colorOf(stack) >= 0 && !stack.getTagEnchantments().isEmpty() ? 1 : super.getMaxStackSize(stack);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // Glint also shows when only the tip's parts carry enchantments.
        return super.isFoil(stack) || !effectiveEnchantments(stack).isEmpty();
    }

    @Override
    public ItemEnchantments getAllEnchantments(ItemStack stack, HolderLookup.RegistryLookup<Enchantment> lookup) {
        // Reports the tip's merged enchantments; enchantments on lower layers are ignored.
        return effectiveEnchantments(stack);
    }

    @Override
    public int getEnchantmentLevel(ItemStack stack, Holder<Enchantment> enchantment) {
        return effectiveEnchantments(stack).getLevel(enchantment);
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Only the server adjusts stacks, and only for assembled pencils.
        if (level.isClientSide || !isPencil(stack)) return;

        // A one-part pencil is swapped for the matching segment in the same inventory slot.
        if (assembly(stack).parts.size() == 1 && entity instanceof ServerPlayer player) {
            Inventory inventory = player.getInventory();
            for (int i = 0; i < inventory.getContainerSize(); i++) {
                // Compares by identity so only the slot holding this very stack is replaced.
                if (inventory.getItem(i) != stack) continue;

                Part section = parts(stack).getFirst();
                // transmuteCopy changes the item and keeps the stack's components; storeParts then
                // moves the part's enchantments into the vanilla component.
                ItemStack single = stack.transmuteCopy(SEGMENTS.get(section.color()).get());
                storeParts(single, List.of(section.at(BlockPos.ZERO)), revision(stack) + 1);
                inventory.setItem(i, single);
                return;
            }
        }

        // Loose enchantments are merged onto the tip by parts() and then cleared from the vanilla
        // component by storeParts.
        if (!stack.getTagEnchantments().isEmpty()) {
            // Vanilla systems may write enchantments onto the stack; move them onto the active tip.
            storeParts(stack, parts(stack), revision(stack) + 1);
        }
    }

    @Override
    public int getMaxDamage(ItemStack stack) {
        // Maximum damage equals the tip's capacity, so adding a top part raises it by
        // USES_PER_TIP.
        return capacity(stack);
    }

    @Override
    public int getDamage(ItemStack stack) {
        // Damage is the number of used uses on the tip, i.e. capacity minus remaining.
        Shape shape = shape(stack);
        return shape.capacity() - shape.remaining();
    }

    /**
     * Converts a requested damage value into wear on the top parts. E.g. top wears [1,0], capacity
     * 6: setDamage(3) gives change 2 and wears the first part to 3; setDamage(0) then gives change
     * -3 and restores it to 0.
     */
    @Override
    public void setDamage(ItemStack stack, int damage) {
        List<Part> current = parts(stack);
        Shape shape = Shape.of(current);
        // The request is clamped to 0 through capacity and turned into a difference from the
        // current damage; no difference means no rewrite.
        int change = Math.clamp(damage, 0, shape.capacity()) - (shape.capacity() - shape.remaining());
        if (change == 0) return;

        List<Part> changed = new ArrayList<>(current);
        for (int step = 0; step < current.size() && change != 0; step++) {
            // Damage wears the top parts from the first one; repairs restore them from the last one.
            int index = change > 0 ? step : current.size() - 1 - step;
            Part part = current.get(index);
            if (part.pos().getY() != shape.top()) continue;

            // Each part absorbs as much of the change as its 0 to USES_PER_TIP range allows, and
            // the rest moves on to the next top part.
            int adjusted = Math.clamp(part.wear() + change, 0, USES_PER_TIP);
            change -= adjusted - part.wear();
            changed.set(index, part.withWear(adjusted));
        }
        storeParts(stack, changed, revision(stack) + 1);
    }

    /**
     * Sneak-use with a fully worn tip on an assembly of two or more parts: the worn top layer is
     * dropped as single parts and the rest stays in hand. Returns false when those conditions
     * fail.
     */
    private static boolean discardBrokenLayer(Player player, InteractionHand hand) {
        if (!player.isShiftKeyDown()) return false;
        ItemStack original = player.getItemInHand(hand);
        List<Part> parts = parts(original);
        Shape shape = Shape.of(parts);
        if (parts.size() < 2 || shape.remaining() > 0) return false;
        // The client reports success without changing anything; the server does the work.
        if (player.level().isClientSide) return true;

        int nextRevision = revision(original) + 1;
        List<Part> lower = new ArrayList<>();
        for (Part part : parts) {
            if (part.pos().getY() == shape.top()) {
                player.drop(stackOf(List.of(part), nextRevision), false);
            } else {
                lower.add(part);
            }
        }

        List<List<Part>> pieces = groups(lower);
        // When every part was on the top layer there is nothing left below, e.g. two worn parts
        // side by side, so the pencil is consumed.
        if (pieces.isEmpty()) {
            original.shrink(1);
        } else {
            // Removing the top layer can leave separate pieces; the largest stays in hand and the
            // others go to the inventory.
            ItemStack next = keepAssembly(original, pieces.getFirst(), nextRevision);
            player.setItemInHand(hand, next);
            for (int i = 1; i < pieces.size(); i++) {
                player.getInventory().placeItemBackInInventory(stackOf(pieces.get(i), nextRevision));
            }
        }
        player.inventoryMenu.broadcastChanges();
        return true;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Falls back to the normal item use when no layer was discarded.
        return discardBrokenLayer(player, hand)
                ? InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide)
                : super.use(level, player, hand);
    }

    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        Player player = context.getPlayer();
        // Without a player, or when nothing is discarded, the block click passes on.
        if (player == null || !discardBrokenLayer(player, context.getHand())) return InteractionResult.PASS;
        return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
    }

    @Override
    public ItemAttributeModifiers getDefaultAttributeModifiers(ItemStack stack) {
        // Attack damage only applies while the tip has uses; each layer above the first adds 0.25
        // reach, e.g. the factory height of 8 gives 1.75 extra.
        Shape shape = shape(stack);
        ItemAttributeModifiers.Builder modifiers = ItemAttributeModifiers.builder();
        if (shape.remaining() > 0) {
            modifiers.add(Attributes.ATTACK_DAMAGE,
                    new AttributeModifier(BASE_ATTACK_DAMAGE_ID, 2.0,
                            AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND);
        }
        if (shape.height() > 1) {
            AttributeModifier reach = new AttributeModifier(Soldarel.id("rocket_pencil_length"),
                    (shape.height() - 1) * 0.25, AttributeModifier.Operation.ADD_VALUE);
            modifiers.add(Attributes.ENTITY_INTERACTION_RANGE, reach, EquipmentSlotGroup.MAINHAND);
            modifiers.add(Attributes.BLOCK_INTERACTION_RANGE, reach, EquipmentSlotGroup.MAINHAND);
        }
        return modifiers.build();
    }

    @Override
    public boolean onLeftClickEntity(ItemStack stack, Player player, Entity target) {
        // With no uses left the attack is cancelled; otherwise PencilCombat.beginSwing receives
        // the swing and the normal attack continues.
        if (!canWrite(stack)) return true;
        PencilCombat.beginSwing(player, target, stack);
        return false;
    }

    @Override
    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        return true;
    }

    @Override
    public void postHurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        // Wear is applied once a hit has landed, not when the swing begins.
        if (attacker instanceof Player player) wearTip(player, InteractionHand.MAIN_HAND);
    }

    @Override
    public boolean isBarVisible(ItemStack stack) {
        // The bar shows once any tip use is spent.
        return remaining(stack) < capacity(stack);
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        // Scales 13 pixels by the remaining share, e.g. 2 of 3 uses gives round(8.67) = 9;
        // Math.max avoids dividing by zero for an empty shape.
        Shape top = shape(stack);
        return Math.round(13f * top.remaining() / Math.max(1, top.capacity()));
    }

    @Override
    public int getBarColor(ItemStack stack) {
        return 0xD3A84E;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        Shape top = shape(stack);
        if (isPencil(stack)) {
            // Active tip enchantments are listed normally, and enchantments on lower layers are
            // listed separately in dark grey as inactive.
            ItemEnchantments active = effectiveEnchantments(stack);
            active.addToTooltip(context, lines::add, flag);
            ItemEnchantments inactive = mergeEnchantments(parts(stack).stream()
                    .filter(part -> part.pos().getY() != top.top()).toList());
            if (!inactive.isEmpty()) {
                lines.add(Component.translatable("tooltip.soldarel.rocket_pencil.inactive_enchantments")
                        .withStyle(ChatFormatting.DARK_GRAY));
                inactive.addToTooltip(context,
                        line -> lines.add(line.copy().withStyle(ChatFormatting.DARK_GRAY)), flag);
            }
        }
        // The redstone tip line appears when any top part has the redstone flag, worn or not, and
        // only for assembled pencils.
        if (topParts(stack).stream().anyMatch(Part::redstone) && isPencil(stack)) {
            lines.add(Component.translatable("tooltip.soldarel.rocket_pencil.redstone_tip")
                    .withStyle(ChatFormatting.RED));
        }
        // Shows remaining and total tip uses; when the tip is empty, hints for repair follow, plus
        // discarding the layer for assembled pencils.
        lines.add(Component.translatable("tooltip.soldarel.rocket_pencil.tip",
                top.remaining(), top.capacity()).withStyle(ChatFormatting.DARK_GRAY));
        if (top.remaining() == 0) {
            lines.add(Component.translatable("tooltip.soldarel.rocket_pencil.repair")
                    .withStyle(ChatFormatting.GRAY));
            if (isPencil(stack)) {
                lines.add(Component.translatable("tooltip.soldarel.rocket_pencil.discard")
                        .withStyle(ChatFormatting.DARK_GRAY));
            }
        }
        lines.add(Component.translatable("tooltip.soldarel.rocket_pencil.assemble",
                Component.keybind("key.soldarel.assemble_rocket_pencil")).withStyle(ChatFormatting.DARK_GRAY));
    }
}

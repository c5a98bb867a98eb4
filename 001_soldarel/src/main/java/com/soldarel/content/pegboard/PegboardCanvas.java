/*
 * Models one pegboard table: a square grid of pegs, a box of 24 colour slots with bead counts, and
 * beads that players hold but have not yet placed. Beads reach the grid in two ways. One is a
 * single reservation per player, used up by place; the other is a queue of up to 36 beads filled
 * by suck and laid in order by penPlace. Held beads count against available() but leave stock only
 * when placed. A board must be installed before a box, and covering with paper freezes editing
 * until finish takes the grid or uncover lifts it.
 */
package com.soldarel.content.pegboard;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class PegboardCanvas {
    /**
     * SLOTS is the number of colour slots, MAX_SIZE the largest board side, PEN_CAPACITY the most
     * beads one pen queue may hold, and CAPACITY the most beads one slot may hold.
     */
    public static final int SLOTS = 24, MAX_SIZE = 128, PEN_CAPACITY = 36, CAPACITY = 1_000_000;

    /**
     * Parallel arrays where colors[i] is paired with counts[i]; used both to load a box and to
     * export one.
     */
    public record BoxContents(int[] colors, int[] counts) {}

    private int size;
    // Each pixel holds color + 1; 0 means an empty peg.
    private int[] pixels = new int[0];
    /**
     * colors[i] is the palette colour in slot i, or -1 when the slot is free, and stock[i] is its
     * count; whenever placing or packing brings a count to 0, the slot is freed again.
     */
    private final int[] colors = new int[SLOTS], stock = new int[SLOTS];
    private boolean box, paper;
    /**
     * One colour per player; it counts against available() but is not taken from stock until place
     * succeeds.
     */
    private final Map<UUID, Integer> reservations = new HashMap<>();
    /**
     * A FIFO queue of colours per player; like reservations, these leave stock only in penPlace,
     * and an emptied queue is removed from the map.
     */
    private final Map<UUID, ArrayDeque<Integer>> pens = new HashMap<>();
    public long revision;

    public PegboardCanvas() { Arrays.fill(colors, -1); }
    public int size() { return size; }
    public boolean box() { return box; }
    public boolean paper() { return paper; }
    /**
     * The getters return array clones, so callers cannot change the canvas through them.
     */
    public int[] pixels() { return pixels.clone(); }
    public int[] colors() { return colors.clone(); }
    public int[] stock() { return stock.clone(); }
    /**
     * An out-of-range index reads as 0, the same as an empty peg.
     */
    public int pixel(int index) { return index >= 0 && index < pixels.length ? pixels[index] : 0; }
    public boolean hasBeads() { return Arrays.stream(pixels).anyMatch(value -> value != 0); }
    public int slotOf(int color) {
        // Colours that BeadPalette rejects return -1 here before the search, so they are never
        // matched against a free slot's -1 marker.
        if (!BeadPalette.valid(color)) return -1;
        for (int i = 0; i < SLOTS; i++) if (colors[i] == color) return i;
        return -1;
    }
    private int freeSlot() {
        for (int i = 0; i < SLOTS; i++) if (colors[i] < 0) return i;
        return -1;
    }

    /**
     * Stock minus every player's reservation and pen beads of that colour, e.g. stock 10 with two
     * reservations and three pen beads gives 5; it is 0 when there is no box or no slot holds the
     * colour.
     */
    public int available(int color) {
        int slot = slotOf(color);
        if (slot < 0 || !box) return 0;
        int wasleased = (int)reservations.values().stream().filter(serial -> serial == color).count();
        int loose = (int)pens.values().stream().flatMap(Collection::stream).filter(serial -> serial == color).count();
        return stock[slot] - wasleased - loose;
    }
    public int[] availableStock() {
        int[] exported = new int[SLOTS];
        // Free slots hold -1, which slotOf rejects, so they export as 0.
        for (int i = 0; i < SLOTS; i++) exported[i] = available(colors[i]);
        return exported;
    }
    public int reserved(UUID player) { return reservations.getOrDefault(player, -1); }

    public boolean installBoard(int dimension) {
        // A board can only be installed when none is present (size 0) and the side is one of the
        // sizes validSize accepts.
        if (size != 0 || !validSize(dimension)) return false;
        size = dimension; pixels = new int[size * size]; revision++;
        return true;
    }

    public boolean installBox(BoxContents contents) {
        // Requires a board, so a box is always installed after a board.
        if (box || size == 0) return false;
        box = true;
        loadBox(contents);
        revision++;
        return true;
    }

    public boolean fill(int color, int count) {
        if (!box || !BeadPalette.valid(color) || count <= 0) return false;
        int slot = slotOf(color);
        if (slot < 0) slot = freeSlot();
        // Writing the test as count > CAPACITY - stock avoids int overflow; with stock 999990, a
        // count of 20 is rejected because 20 > 10.
        if (slot < 0 || count > CAPACITY - stock[slot]) return false;
        colors[slot] = color;
        stock[slot] += count;
        revision++;
        return true;
    }

    public boolean reserve(UUID player, int color) {
        // Each player may hold only one reservation at a time, and none can be taken while paper
        // covers the board.
        if (!box || size == 0 || paper || reservations.containsKey(player) || available(color) <= 0) return false;
        reservations.put(player, color);
        revision++;
        return true;
    }

    public int[] pen(UUID player) {
        ArrayDeque<Integer> hand = pens.get(player);
        return hand == null ? new int[0] : hand.stream().mapToInt(Integer::intValue).toArray();
    }

    public boolean suck(UUID player, int color) {
        // A player holding a reservation cannot fill a pen, so the two modes are never used
        // together.
        if (!box || paper || size == 0 || reservations.containsKey(player) || available(color) <= 0) return false;
        ArrayDeque<Integer> hand = pens.computeIfAbsent(player, ignored -> new ArrayDeque<>());
        if (hand.size() >= PEN_CAPACITY) return false;
        hand.addLast(color);
        revision++;
        return true;
    }

    public boolean penPlace(UUID player, int x, int y) {
        ArrayDeque<Integer> hand = pens.get(player);
        if (!box || paper || hand == null || hand.isEmpty() || x < 0 || y < 0 || x >= size || y >= size || pixel(y * size + x) != 0) return false;
        // The oldest queued bead is placed first, since suck appends to the end.
        int color = hand.peekFirst(), slot = slotOf(color);
        if (slot < 0 || stock[slot] <= 0) return false;
        hand.removeFirst();
        // Dropping the empty queue lets pen() and the pens map treat "no queue" and "empty queue"
        // alike.
        if (hand.isEmpty()) pens.remove(player);
        stock[slot]--;
        if (stock[slot] == 0) colors[slot] = -1;
        pixels[y * size + x] = color + 1;
        revision++;
        return true;
    }

    public void cancel(UUID player) {
        // Neither held beads nor reservations were deducted from stock, so cancelling only forgets
        // them.
        cancelDrag(player);
        if (pens.remove(player) != null) revision++;
    }

    public void cancelDrag(UUID player) {
        if (reservations.remove(player) != null) revision++;
    }

    public int packReserved(UUID player) {
        // With no reservation, reserved returns -1, which slotOf turns into slot -1, so the method
        // returns 0.
        int color = reserved(player), slot = slotOf(color);
        if (!box || paper || size == 0 || slot < 0 || color < 0) return 0;
        // The caller's own reservation is removed before available() is read, so it is drained
        // too; other players' held beads stay. E.g. stock 10, another pen holding 2: drained 8,
        // stock left 2.
        reservations.remove(player);
        int drained = available(color);
        stock[slot] -= drained;
        if (stock[slot] == 0) colors[slot] = -1;
        revision++;
        return drained;
    }

    public void cancelAll() {
        // Only bumps revision when something was actually held.
        if (reservations.isEmpty() && pens.isEmpty()) return;
        reservations.clear();
        pens.clear();
        revision++;
    }

    public boolean place(UUID player, int x, int y) {
        // The reservation is removed before any check, so a failed placement still ends the drag
        // and bumps revision.
        Integer color = reservations.remove(player);
        if (color == null) return false;
        revision++;
        int slot = slotOf(color);
        if (!box || paper || x < 0 || y < 0 || x >= size || y >= size || pixels[y * size + x] != 0 || slot < 0 || stock[slot] <= 0) return false;
        stock[slot]--;
        pixels[y * size + x] = color + 1;
        if (stock[slot] == 0) colors[slot] = -1;
        return true;
    }

    public boolean erase(int x, int y) {
        if (!box || paper || x < 0 || y < 0 || x >= size || y >= size) return false;
        // An empty peg gives colour -1, which fill rejects, so erasing an empty peg returns false.
        int color = pixels[y * size + x] - 1;
        // The bead goes back into the box first; if its slot is full or no slot is free, the peg
        // keeps its bead.
        if (!fill(color, 1)) return false;
        pixels[y * size + x] = 0;
        return true;
    }

    public boolean cover() {
        // Covering needs at least one placed bead, and it drops all held beads so nothing is
        // placed under the paper.
        if (paper || size == 0 || !hasBeads()) return false;
        cancelAll();
        paper = true;
        revision++;
        return true;
    }

    public void uncover() {
        paper = false;
        revision++;
    }

    /**
     * Returns the previous side (0 if none); the box stays installed.
     */
    public int removeBoard() {
        int previous = size;
        cancelAll();
        size = 0;
        pixels = new int[0];
        paper = false;
        revision++;
        return previous;
    }

    public BoxContents removeBox() {
        cancelAll();
        // Clones are taken before the arrays are cleared; with no box this returns all -1 colours
        // and zero counts.
        BoxContents contents = new BoxContents(colors.clone(), stock.clone());
        box = false;
        Arrays.fill(stock, 0);
        Arrays.fill(colors, -1);
        revision++;
        return contents;
    }

    public int[] finish() {
        // Returns the grid contents and empties the pegs while keeping the board size; placed
        // beads do not go back to stock.
        if (!paper || size == 0 || !hasBeads()) return new int[0];
        int[] tattoo = pixels.clone();
        Arrays.fill(pixels, 0);
        paper = false;
        cancelAll();
        revision++;
        return tattoo;
    }

    public void load(int dimension, int[] savedPixels, boolean hasBox, BoxContents contents, boolean covered) {
        // An unsupported dimension loads as no board, which also makes paper false.
        size = validSize(dimension) ? dimension : 0;
        pixels = new int[size * size];
        // Saved values whose colour (value minus one) BeadPalette rejects become empty pegs; extra
        // saved values are ignored and missing ones stay 0.
        for (int i = 0; i < Math.min(pixels.length, savedPixels.length); i++) pixels[i] = BeadPalette.valid(savedPixels[i] - 1) ? savedPixels[i] : 0;
        box = hasBox;
        Arrays.fill(colors, -1);
        Arrays.fill(stock, 0);
        if (box) loadBox(contents);
        paper = covered && size != 0;
        reservations.clear();
        pens.clear();
        revision++;
    }

    /**
     * Counts are clamped to 0..CAPACITY, and entries with a rejected colour or a zero count are
     * skipped. A repeated colour is merged into its first slot, capped at CAPACITY using long
     * arithmetic. E.g. colours [5,5] with counts [600000,600000] give slot 0 1000000 and leave
     * slot 1 free. A new colour keeps its own index i, which is still free because only lower
     * slots have been assigned.
     */
    private void loadBox(BoxContents contents) {
        Arrays.fill(colors, -1);
        Arrays.fill(stock, 0);
        for (int i = 0; i < Math.min(SLOTS, Math.min(contents.colors.length, contents.counts.length)); i++) {
            int color = contents.colors[i];
            int quantity = clamp(contents.counts[i]);
            if (!BeadPalette.valid(color) || quantity == 0) continue;
            int existing = slotOf(color);
            if (existing >= 0) stock[existing] = (int)Math.min((long)CAPACITY, (long)stock[existing] + quantity);
            else {
                colors[i] = color;
                stock[i] = quantity;
            }
        }
    }

    /**
     * Only these four sides are accepted, so every board is square with a side of 16, 32, 64 or
     * 128.
     */
    public static boolean validSize(int size) { return size == 16 || size == 32 || size == 64 || size == MAX_SIZE; }
    private static int clamp(int value) { return Math.max(0, Math.min(CAPACITY, value)); }
}

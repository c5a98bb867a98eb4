/*
 * Models a pegboard whose bead box can only be installed once a board exists, with beads moving
 * between the box's color slots and the board's cells. Each cell holds 0 for empty, or a palette
 * color plus one. Each box slot pairs a palette color, or -1 when free, with a stock count capped
 * at CAPACITY. A player can hold one color for a drag or queue up to PEN_CAPACITY beads in a pen;
 * these holds never lower stock, but available subtracts them, and stock drops only when a bead is
 * placed. Covering with paper blocks edits until finish takes the image and clears the board, and
 * mutating methods bump revision.
 */
package com.soldarel.content.pegboard;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Board, optional bead box, transient holds and finishable copied image. */
public final class PegboardCanvas {
    /**
     * loadBox picks the larger slot count only when saved contents have exactly PLUS_SLOTS colors.
     */
    public static final int SLOTS = 24;
    public static final int PLUS_SLOTS = 48;
    public static final int MAX_SIZE = 128;
    public static final int PEN_CAPACITY = 36;
    public static final int CAPACITY = 1_000_000;

    /**
     * Parallel arrays, where the same index describes one box slot.
     */
    public record BoxContents(int[] colors, int[] counts) {
    }

    /**
     * Board edge length; 0 means no board, and pixels then has length zero.
     */
    private int size;
    private int[] pixels = new int[0];
    private int[] colors = new int[SLOTS];
    private int[] stock = new int[SLOTS];
    private boolean box;
    private boolean paper;
    /**
     * At most one held color per player. It is set by reserve and consumed by place or
     * packReserved.
     */
    private final Map<UUID, Integer> reservations = new HashMap<>();
    /**
     * Per-player first-in first-out color queues; penPlace drops a queue once it empties.
     */
    private final Map<UUID, ArrayDeque<Integer>> pens = new HashMap<>();
    public long revision;

    public PegboardCanvas() {
        Arrays.fill(colors, -1);
    }

    public int size() {
        return size;
    }

    public boolean box() {
        return box;
    }

    public int boxSlots() {
        return colors.length;
    }

    public static int boxColumns(int slots) {
        // A 48-slot box is laid out 6 by 8, and any other size 4 by 6.
        return slots == PLUS_SLOTS ? 6 : 4;
    }

    public static int boxRows(int slots) {
        return slots == PLUS_SLOTS ? 8 : 6;
    }

    public boolean paper() {
        return paper;
    }

    public int[] pixels() {
        return pixels.clone();
    }

    public int[] colors() {
        return colors.clone();
    }

    public int[] stock() {
        return stock.clone();
    }

    public int pixel(int index) {
        // An index off the board reads as 0, the same as an empty cell.
        return index >= 0 && index < pixels.length ? pixels[index] : 0;
    }

    public boolean hasBeads() {
        for (int pixel : pixels) {
            if (pixel != 0) {
                return true;
            }
        }
        return false;
    }

    public int slotOf(int color) {
        if (!BeadPalette.valid(color)) {
            return -1;
        }
        for (int i = 0; i < colors.length; i++) {
            if (colors[i] == color) {
                return i;
            }
        }
        return -1;
    }

    private int freeSlot() {
        for (int i = 0; i < colors.length; i++) {
            if (colors[i] < 0) {
                return i;
            }
        }
        return -1;
    }

    public int available(int color) {
        int slot = slotOf(color);
        if (slot < 0 || !box) {
            return 0;
        }
        // For example, stock 5 with one player holding the color and another pen containing it
        // twice leaves 5 - 1 - 2 = 2. A color not in the box, or no box at all, gives 0.
        int held = (int) reservations.values().stream()
                .filter(c -> c == color).count();
        int penned = (int) pens.values().stream()
                .flatMap(Collection::stream)
                .filter(c -> c == color).count();
        return stock[slot] - held - penned;
    }

    public int[] availableStock() {
        int[] value = new int[colors.length];
        for (int i = 0; i < colors.length; i++) {
            value[i] = available(colors[i]);
        }
        return value;
    }

    public int reserved(UUID player) {
        return reservations.getOrDefault(player, -1);
    }

    public boolean installBoard(int newSize) {
        // A board installs only once; removeBoard must reset size to 0 first.
        if (size != 0 || !validSize(newSize)) {
            return false;
        }
        size = newSize;
        pixels = new int[size * size];
        revision++;
        return true;
    }

    public boolean installBox(BoxContents contents) {
        if (box || size == 0) {
            return false;
        }
        box = true;
        loadBox(contents);
        revision++;
        return true;
    }

    public boolean fill(int color, int amount) {
        if (!box || !BeadPalette.valid(color) || amount <= 0) {
            return false;
        }
        int slot = slotOf(color);
        if (slot < 0) {
            // A new color takes the first free slot; with none free, the fill fails.
            slot = freeSlot();
        }
        // The subtraction form avoids int overflow: with stock 999990 and amount 20, 20 > 10
        // rejects the fill.
        if (slot < 0 || amount > CAPACITY - stock[slot]) {
            return false;
        }
        colors[slot] = color;
        stock[slot] += amount;
        revision++;
        return true;
    }

    /** Withdraws every unheld bead of a color from the box. */
    public int takeAvailable(int color) {
        int slot = slotOf(color);
        int count = available(color);
        if (slot < 0 || count <= 0) {
            return 0;
        }
        // Held and penned beads stay in stock, so existing drags and pens can still be placed
        // afterward.
        stock[slot] -= count;
        if (stock[slot] == 0) {
            colors[slot] = -1;
        }
        revision++;
        return count;
    }

    public boolean reserve(UUID player, int color) {
        // Each player holds at most one color, and paper blocks new holds.
        if (!box || size == 0 || paper || reservations.containsKey(player)
                || available(color) <= 0) {
            return false;
        }
        reservations.put(player, color);
        revision++;
        return true;
    }

    public int[] pen(UUID player) {
        ArrayDeque<Integer> pen = pens.get(player);
        return pen == null ? new int[0]
                : pen.stream().mapToInt(Integer::intValue).toArray();
    }

    public boolean suck(UUID player, int color) {
        // A player with an active drag hold cannot fill a pen, and a full pen of 36 refuses more.
        if (!box || paper || size == 0 || reservations.containsKey(player)
                || available(color) <= 0) {
            return false;
        }
        ArrayDeque<Integer> pen = pens.computeIfAbsent(player, ignored -> new ArrayDeque<>());
        if (pen.size() >= PEN_CAPACITY) {
            return false;
        }
        pen.addLast(color);
        revision++;
        return true;
    }

    public boolean penPlace(UUID player, int x, int y) {
        ArrayDeque<Integer> pen = pens.get(player);
        if (!box || paper || pen == null || pen.isEmpty()
                || x < 0 || y < 0 || x >= size || y >= size
                || pixel(y * size + x) != 0) {
            return false;
        }
        int color = pen.peekFirst();
        int slot = slotOf(color);
        // If the slot is gone or empty, the bead stays queued and nothing changes.
        if (slot < 0 || stock[slot] <= 0) {
            return false;
        }
        pen.removeFirst();
        // An emptied queue is removed, so pen() then returns an empty array through its null path.
        if (pen.isEmpty()) {
            pens.remove(player);
        }
        stock[slot]--;
        if (stock[slot] == 0) {
            colors[slot] = -1;
        }
        pixels[y * size + x] = color + 1;
        revision++;
        return true;
    }

    public void cancel(UUID player) {
        cancelDrag(player);
        if (pens.remove(player) != null) {
            revision++;
        }
    }

    public void cancelDrag(UUID player) {
        if (reservations.remove(player) != null) {
            revision++;
        }
    }

    public int packReserved(UUID player) {
        int color = reserved(player);
        int slot = slotOf(color);
        // On any refusal the player's hold is kept and 0 is returned.
        if (!box || paper || size == 0 || slot < 0 || color < 0) {
            return 0;
        }
        // The hold is released before counting, so the result includes the held bead. Example:
        // stock 10, this player's hold, and another pen with 3 of the color give available 7;
        // stock becomes 3 and 7 is returned.
        reservations.remove(player);
        int amount = available(color);
        stock[slot] -= amount;
        if (stock[slot] == 0) {
            colors[slot] = -1;
        }
        revision++;
        return amount;
    }

    /** Releases all holds and pen contents back to the box. */
    public void cancelAll() {
        if (!reservations.isEmpty() || !pens.isEmpty()) {
            reservations.clear();
            pens.clear();
            revision++;
        }
    }

    public boolean place(UUID player, int x, int y) {
        // The hold is consumed up front, so a failed placement still drops it and bumps revision.
        Integer color = reservations.remove(player);
        if (color == null) {
            return false;
        }
        revision++;
        int slot = slotOf(color);
        if (!box || paper || x < 0 || y < 0 || x >= size || y >= size
                || pixels[y * size + x] != 0 || slot < 0 || stock[slot] <= 0) {
            return false;
        }
        stock[slot]--;
        pixels[y * size + x] = color + 1;
        if (stock[slot] == 0) {
            colors[slot] = -1;
        }
        return true;
    }

    public boolean erase(int x, int y) {
        if (!box || paper || x < 0 || y < 0 || x >= size || y >= size) {
            return false;
        }
        // Cells store color plus one, so subtracting one recovers the palette color.
        int color = pixels[y * size + x] - 1;
        // The bead goes back through fill, which also bumps revision. If fill refuses, for example
        // with no free slot or a full slot, the cell keeps its bead.
        if (!fill(color, 1)) {
            return false;
        }
        pixels[y * size + x] = 0;
        return true;
    }

    public boolean placeAutomatic(int x, int y, int color) {
        // Checks available, so held or penned beads are never used; no player hold is involved.
        if (!box || paper || x < 0 || y < 0 || x >= size || y >= size
                || pixels[y * size + x] != 0 || available(color) <= 0) {
            return false;
        }
        int slot = slotOf(color);
        stock[slot]--;
        if (stock[slot] == 0) {
            colors[slot] = -1;
        }
        pixels[y * size + x] = color + 1;
        revision++;
        return true;
    }

    public boolean cover() {
        if (paper || size == 0 || !hasBeads()) {
            return false;
        }
        // Covering drops every hold and pen, so nothing waits to be placed under the paper.
        cancelAll();
        paper = true;
        revision++;
        return true;
    }

    public void uncover() {
        paper = false;
        revision++;
    }

    public int removeBoard() {
        int previous = size;
        // Keeps the box and returns the previous size, which is 0 when no board was present.
        cancelAll();
        size = 0;
        pixels = new int[0];
        paper = false;
        revision++;
        return previous;
    }

    public BoxContents removeBox() {
        cancelAll();
        // Returns copies of the slot arrays; beads that were only held are still counted in stock.
        // The box then reverts to 24 empty slots.
        BoxContents contents = new BoxContents(colors.clone(), stock.clone());
        box = false;
        resetBox(SLOTS);
        revision++;
        return contents;
    }

    public int[] finish() {
        if (!paper || size == 0 || !hasBeads()) {
            return new int[0];
        }
        // The returned cells keep the color-plus-one encoding. Size and box stay, so the board can
        // be reused at once.
        int[] result = pixels.clone();
        Arrays.fill(pixels, 0);
        paper = false;
        cancelAll();
        revision++;
        return result;
    }

    public void load(
            int newSize,
            int[] savedPixels,
            boolean hasBox,
            BoxContents contents,
            boolean covered) {
        // An invalid saved size gives no board. Cells beyond the saved array stay empty, and a
        // saved value whose color minus one is not valid is cleared.
        size = validSize(newSize) ? newSize : 0;
        pixels = new int[size * size];
        for (int i = 0; i < Math.min(pixels.length, savedPixels.length); i++) {
            pixels[i] = BeadPalette.valid(savedPixels[i] - 1) ? savedPixels[i] : 0;
        }
        box = hasBox;
        resetBox(SLOTS);
        if (box) {
            loadBox(contents);
        }
        // Paper is restored only when a board exists, and no holds survive loading.
        paper = covered && size != 0;
        reservations.clear();
        pens.clear();
        revision++;
    }

    private void loadBox(BoxContents contents) {
        resetBox(contents.colors.length == PLUS_SLOTS ? PLUS_SLOTS : SLOTS);
        // Entries beyond the slot count or beyond the shorter saved array are ignored, and counts
        // are clamped to 0 through CAPACITY.
        for (int i = 0; i < Math.min(colors.length,
                Math.min(contents.colors.length, contents.counts.length)); i++) {
            int color = contents.colors[i];
            int count = clamp(contents.counts[i]);
            if (!BeadPalette.valid(color) || count == 0) {
                continue;
            }
            int existing = slotOf(color);
            // A repeated color merges into its first slot, capped at CAPACITY using long
            // arithmetic; otherwise a color keeps its saved index.
            if (existing >= 0) {
                stock[existing] = (int) Math.min((long) CAPACITY,
                        (long) stock[existing] + count);
            } else {
                colors[i] = color;
                stock[i] = count;
            }
        }
    }

    private void resetBox(int slots) {
        colors = new int[slots];
        stock = new int[slots];
        Arrays.fill(colors, -1);
    }

    public static boolean validSize(int size) {
        return size == 16 || size == 32 || size == 64 || size == 128;
    }

    private static int clamp(int count) {
        return Math.max(0, Math.min(CAPACITY, count));
    }
}

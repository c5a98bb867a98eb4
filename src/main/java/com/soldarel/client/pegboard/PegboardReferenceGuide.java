/*
 * Counts, for the board open in a menu, how many reference beads of each color are not yet placed.
 * update reloads the reference when the table, its revision or the board size changes. It recounts
 * whenever that happens or the placed pixels differ from its cached copy. missing lists the colors
 * in ascending index order.
 */
package com.soldarel.client.pegboard;

import com.soldarel.content.pegboard.BeadPalette;
import com.soldarel.content.pegboard.PegboardMenu;
import com.soldarel.content.pegboard.PegboardTableBlockEntity;

import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

final class PegboardReferenceGuide {
  record Missing(int color, int count) {}

  private static final int[] EMPTY = new int[0];
  private PegboardTableBlockEntity table;
  private long referenceRevision = Long.MIN_VALUE;
  private int size;
  private int[] reference = EMPTY;
  private int[] pixels = EMPTY;
  private List<Missing> missing = List.of();

  /**
   * Returns true only when the reference source changed, not when the counts changed. For example,
   * reference [2,2,3,3] against pixels [2,0,3,1] counts cells 1 and 3, giving Missing(1,1) and
   * Missing(2,1) if those indices are valid.
   */
  boolean update(PegboardMenu menu) {
    long revision = menu.table == null ? 0L : menu.table.referenceRevision();
    boolean changed = table != menu.table || referenceRevision != revision || size != menu.size;
    if (changed) {
      table = menu.table;
      referenceRevision = revision;
      size = menu.size;
      reference = table == null ? EMPTY : table.referencePixels();
    }
    if (!hasReference()) {
      pixels = EMPTY;
      missing = List.of();
    } else if (changed || !Arrays.equals(pixels, menu.pixels)) {
      pixels = menu.pixels.clone();
      TreeMap<Integer, Integer> counts = new TreeMap<>();
      for (int i = 0; i < reference.length; i++) {
        int color = reference[i] - 1;
        if (BeadPalette.valid(color) && (i >= pixels.length || pixels[i] != reference[i])) {
          counts.merge(color, 1, Integer::sum);
        }
      }
      missing =
          counts.entrySet().stream()
              .map(entry -> new Missing(entry.getKey(), entry.getValue()))
              .toList();
    }
    return changed;
  }

  boolean hasReference() {
    return size > 0 && reference.length == size * size;
  }

  List<Missing> missing() {
    return missing;
  }
}

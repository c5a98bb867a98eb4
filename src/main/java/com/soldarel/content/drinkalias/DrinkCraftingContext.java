/*
 * Holds, per thread, the player whose crafting is being checked, so recipe matching can read it
 * without a parameter.
 */
package com.soldarel.content.drinkalias;

import net.minecraft.world.entity.player.Player;

/** Thread-local player performing the current crafting check. */
public final class DrinkCraftingContext {
  private static final ThreadLocal<Player> ACTOR = new ThreadLocal<>();

  public static Player current() {
    return ACTOR.get();
  }

  /**
   * Returns the previous actor so a caller can restore it afterwards; null clears the slot.
   */
  public static Player set(final Player player) {
    final Player previous = ACTOR.get();
    if (player == null) ACTOR.remove();
    else ACTOR.set(player);
    return previous;
  }

  private DrinkCraftingContext() {}
}

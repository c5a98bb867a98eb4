// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class BoneMealItem extends Item {
    public BoneMealItem(Item.Properties properties) {
        super(properties);
    }

    /** Growing plants is the game's machinery: nothing grows here, so this is always false. */
    public static boolean applyBonemeal(ItemStack stack, Level level, BlockPos pos, Player player) {
        return false;
    }
}

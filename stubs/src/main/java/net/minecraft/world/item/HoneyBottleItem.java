// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.item;

public class HoneyBottleItem extends Item {
    public HoneyBottleItem(Item.Properties properties) {
        super(properties);
    }

    /**
     * Sets only the animation; Minecraft's honey bottle also sets a 40-tick drink and gives back a
     * bottle.
     */
    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.DRINK;
    }
}

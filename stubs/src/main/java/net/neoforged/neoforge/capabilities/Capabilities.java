// Stand-in for NeoForge 21.1 (not the real loader): only what soldarel calls.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.wrapper.InvWrapper;

public final class Capabilities {
    private Capabilities() {
    }

    public static final class ItemHandler {
        /**
         * Here every block Container gets a plain InvWrapper whatever the side asked for, whereas
         * NeoForge gives a sided container a wrapper for that side.
         */
        public static final BlockCapability<IItemHandler, Direction> BLOCK =
                BlockCapability.createSided(ResourceLocation.fromNamespaceAndPath("neoforge", "item_handler"), IItemHandler.class);
        public static final EntityCapability<IItemHandler, Void> ENTITY =
                EntityCapability.createVoid(ResourceLocation.fromNamespaceAndPath("neoforge", "item_handler"), IItemHandler.class);

        static {
            // As NeoForge does for vanilla: containers (chests, barrels, chest minecarts, ...) and players offer their slots.
            BLOCK.addProvider((level, pos, state, blockEntity, side) -> blockEntity instanceof Container container ? new InvWrapper(container) : null);
            ENTITY.addProvider((entity, context) -> entity instanceof Container container ? new InvWrapper(container)
                    : entity instanceof Player player ? new InvWrapper(player.getInventory()) : null);
        }

        private ItemHandler() {
        }
    }
}

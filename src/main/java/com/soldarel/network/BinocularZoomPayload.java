/*
 * Lets the client set the zoom stored on held binoculars, while the server decides whether the
 * player is really observing. handle rejects non-finite zoom values at once. On the main thread it
 * then checks the hand with isValidObservation, clamps the value to the binoculars' own maximum
 * and stores it on the stack. The projectile helpers define which main-hand items keep off-hand
 * binoculars adjustable while aiming.
 */
package com.soldarel.network;

import com.soldarel.Soldarel;
import com.soldarel.content.BinocularsItem;
import com.soldarel.content.energy.CrystalCanItem;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BinocularZoomPayload(boolean offHand, double zoom) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<BinocularZoomPayload> TYPE = new CustomPacketPayload.Type<>(Soldarel.id("binocular_zoom"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BinocularZoomPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public BinocularZoomPayload decode(RegistryFriendlyByteBuf buffer) {
            return new BinocularZoomPayload(buffer.readBoolean(), buffer.readDouble());
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, BinocularZoomPayload payload) {
            buffer.writeBoolean(payload.offHand);
            buffer.writeDouble(payload.zoom);
        }
    };

    @Override
    public CustomPacketPayload.Type<BinocularZoomPayload> type() {
        return TYPE;
    }

    public static void handle(BinocularZoomPayload payload, IPayloadContext context) {
        // NaN or infinite values are dropped before queuing, so Mth.clamp only ever sees finite
        // numbers.
        if (!Double.isFinite(payload.zoom)) return;

        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player) || !isValidObservation(player, payload.offHand)) return;
            InteractionHand hand = payload.offHand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
            ItemStack binoculars = player.getItemInHand(hand);
            // A requested 10.0 with a maximum of 4.0 stores 4.0, and -2.0 stores 0.0.
            double zoom = Mth.clamp(payload.zoom, 0.0, BinocularsItem.getMaxZoom(binoculars));
            BinocularsItem.setZoom(binoculars, zoom);
        });
    }

    private static boolean isValidObservation(ServerPlayer player, boolean offHand) {
        ItemStack binoculars = offHand ? player.getOffhandItem() : player.getMainHandItem();
        if (!(binoculars.getItem() instanceof BinocularsItem)) return false;
        // In the main hand, binoculars count only while the player is actively using them in that
        // hand.
        if (!offHand) {
            return player.isUsingItem()
                    && player.getUsedItemHand() == InteractionHand.MAIN_HAND
                    && player.getUseItem().getItem() instanceof BinocularsItem;
        }
        if (player.isUsingItem()
                && player.getUsedItemHand() == InteractionHand.OFF_HAND
                && player.getUseItem().getItem() instanceof BinocularsItem) {
            return true;
        }
        // Off-hand binoculars also count while the main hand is actively using a supported
        // projectile, such as a bow being drawn.
        if (player.isUsingItem()
                && player.getUsedItemHand() == InteractionHand.MAIN_HAND
                && isSupportedProjectile(player.getUseItem())) {
            return true;
        }
        // This last case needs no active use: a charged crossbow or a listed throwable in the main
        // hand is enough.
        return isInstantSupportedProjectile(player.getMainHandItem());
    }

    private static boolean isSupportedProjectile(ItemStack stack) {
        // Bows and crystal cans qualify in any state; crossbows only when charged.
        return stack.getItem() instanceof CrystalCanItem
                || stack.getItem() instanceof BowItem
                || stack.getItem() instanceof CrossbowItem && CrossbowItem.isCharged(stack)
                || isInstantSupportedProjectile(stack);
    }

    private static boolean isInstantSupportedProjectile(ItemStack stack) {
        // Items that fire on a single click, so the player need not be in the middle of a use.
        return stack.getItem() instanceof CrossbowItem && CrossbowItem.isCharged(stack)
                || stack.is(Items.SNOWBALL)
                || stack.is(Items.EGG)
                || stack.is(Items.WIND_CHARGE)
                || stack.is(Items.ENDER_PEARL);
    }
}

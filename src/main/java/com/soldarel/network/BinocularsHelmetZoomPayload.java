/*
 * Carries the zoom level a client wants for the binoculars helmet it is wearing, and applies it on
 * the server. The handler drops non-finite values at once. Then, on the game thread, it checks
 * that the head slot holds a binoculars helmet, clamps the value to that helmet's maximum zoom,
 * stores it on the stack and pushes the change out to the client.
 */
package com.soldarel.network;

import com.soldarel.Soldarel;
import com.soldarel.content.BinocularsHelmetItem;
import com.soldarel.content.BinocularsItem;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BinocularsHelmetZoomPayload(double zoom) implements CustomPacketPayload {
    public static final Type<BinocularsHelmetZoomPayload> TYPE =
            new Type<>(Soldarel.id("binoculars_helmet_zoom"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BinocularsHelmetZoomPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public BinocularsHelmetZoomPayload decode(RegistryFriendlyByteBuf buffer) {
                    // The zoom travels as a single raw double, so NaN and infinities survive
                    // decoding and are only filtered out in handle.
                    return new BinocularsHelmetZoomPayload(buffer.readDouble());
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, BinocularsHelmetZoomPayload payload) {
                    buffer.writeDouble(payload.zoom());
                }
            };

    @Override
    public Type<BinocularsHelmetZoomPayload> type() {
        return TYPE;
    }

    public static void handle(BinocularsHelmetZoomPayload payload, IPayloadContext context) {
        if (!Double.isFinite(payload.zoom())) {
            return;
        }

        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                ItemStack helmet = player.getItemBySlot(EquipmentSlot.HEAD);
                if (!(helmet.getItem() instanceof BinocularsHelmetItem)) {
                    return;
                }

                // Clamping keeps the stored zoom between 0 and the helmet's maximum: with a
                // maximum of 8, a request of 12 stores 8 and a request of -1 stores 0.
                double zoom = Mth.clamp(payload.zoom(), 0.0D, BinocularsItem.getMaxZoom(helmet));
                BinocularsItem.setZoom(helmet, zoom);
                // Marking the inventory changed and broadcasting both the open menu and the
                // inventory menu sends the edited helmet stack back to the client whichever menu
                // is showing.
                player.getInventory().setChanged();
                player.containerMenu.broadcastChanges();
                player.inventoryMenu.broadcastChanges();
            }
        });
    }
}

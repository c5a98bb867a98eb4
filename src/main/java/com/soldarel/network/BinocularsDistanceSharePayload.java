/*
 * Lets a player wearing open binocular helmets with the distance upgrade announce to every player
 * how far a target point is from their eyes. The client sends the point and a projectile flag. The
 * server rejects non-finite coordinates, re-checks the helmet, computes the distance itself and
 * broadcasts a translated chat message.
 */
package com.soldarel.network;

import com.soldarel.Soldarel;
import com.soldarel.content.BinocularsHelmetItem;
import com.soldarel.content.BinocularsHelmetUpgrade;

import java.util.Locale;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BinocularsDistanceSharePayload(double x, double y, double z, boolean projectile)
        implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<BinocularsDistanceSharePayload> TYPE =
            new CustomPacketPayload.Type<>(Soldarel.id("binoculars_distance_share"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BinocularsDistanceSharePayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public BinocularsDistanceSharePayload decode(RegistryFriendlyByteBuf buffer) {
                    return new BinocularsDistanceSharePayload(
                            buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readBoolean());
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, BinocularsDistanceSharePayload payload) {
                    buffer.writeDouble(payload.x());
                    buffer.writeDouble(payload.y());
                    buffer.writeDouble(payload.z());
                    buffer.writeBoolean(payload.projectile());
                }
            };

    @Override
    public CustomPacketPayload.Type<BinocularsDistanceSharePayload> type() {
        return TYPE;
    }

    public static void handle(BinocularsDistanceSharePayload payload, IPayloadContext context) {
        // Non-finite coordinates are dropped before queuing, since they would yield a non-finite
        // distance.
        if (!Double.isFinite(payload.x()) || !Double.isFinite(payload.y()) || !Double.isFinite(payload.z())) return;

        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            ItemStack helmet = player.getItemBySlot(EquipmentSlot.HEAD);
            // The helmet must be a BinocularsHelmetItem, open and carrying the DISTANCE upgrade;
            // otherwise nothing is sent.
            if (!(helmet.getItem() instanceof BinocularsHelmetItem)
                    || !BinocularsHelmetItem.isOpen(helmet)
                    || !BinocularsHelmetItem.hasUpgrade(helmet, BinocularsHelmetUpgrade.DISTANCE)) return;

            Vec3 target = new Vec3(payload.x(), payload.y(), payload.z());
            double distance = player.getEyePosition().distanceTo(target);
            // The distance is computed on the server from the player's eye position, since the
            // client sends only the point; anything over 512 blocks is discarded.
            if (!Double.isFinite(distance) || distance < 0.0 || distance > 512.0) return;

            // Locale.ROOT keeps a dot as the decimal separator on any server locale; 37.26 becomes
            // "37.3".
            String formatted = String.format(Locale.ROOT, "%.1f", distance);
            // The projectile flag only picks the translation key; both keys get the player's
            // display name and the formatted distance.
            Component message = Component.translatable(
                    payload.projectile()
                            ? "message.soldarel.binoculars.projectile_distance_share"
                            : "message.soldarel.binoculars.distance_share",
                    player.getDisplayName(),
                    formatted);
            if (player.getServer() != null) {
                // Passing false sends the message to chat rather than the action bar, for every
                // player on the server.
                player.getServer().getPlayerList().broadcastSystemMessage(message, false);
            }
        });
    }
}

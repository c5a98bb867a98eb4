/*
 * Defines and registers the network messages of the award ceremony. Two client-to-server messages
 * cover picking an advancement in the open award menu and accepting or cancelling a gift; one
 * server-to-client message carries a ceremony scene. Server handlers run through enqueueWork on
 * the main thread and silently drop any message that fails their checks. On the client, Scene
 * payloads are handed to the static sceneReceiver hook, which client code replaces. register must
 * run while payloads are being registered.
 */
package com.soldarel.network;

import com.soldarel.Soldarel;
import com.soldarel.content.awards.AwardCeremonies;
import com.soldarel.content.awards.AwardMenu;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class AwardPayloads {
    /**
     * Called on the client's main thread for every received Scene; until client code assigns it,
     * scenes are discarded by this no-op.
     */
    public static Consumer<Scene> sceneReceiver = payload -> {};
    /**
     * Defaults to a no-op consumer until assigned.
     */
    public static Consumer<ItemStack> viewReceiver = stack -> {};
    /**
     * Reports false until replaced.
     */
    public static BooleanSupplier clientBusy = () -> false;

    private AwardPayloads() {}

    public static void register(final PayloadRegistrar registrar) {
        registrar.playToServer(Select.TYPE, Select.CODEC, (payload, context) -> context.enqueueWork(() -> {
            // Every condition must hold: the sender is a server player, the open container is an
            // AwardMenu whose id equals the one in the payload (so a message aimed at a closed or
            // replaced menu is ignored), the advancement id is at most 256 characters, and
            // AwardCeremonies does not report the player as locked.
            if (context.player() instanceof ServerPlayer player
                    && player.containerMenu instanceof AwardMenu menu
                    && menu.containerId == payload.containerId()
                    && payload.advancement().toString().length() <= 256
                    && !AwardCeremonies.locked(player)) {
                menu.select(payload.advancement());
            }
        }));
        // Action 0 accepts the gift from giverId and action 1 cancels; any other code does
        // nothing, and giverId is only read for 0.
        registrar.playToServer(GiftAction.TYPE, GiftAction.CODEC, (payload, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                if (payload.action() == 0) AwardCeremonies.accept(player, payload.giverId());
                else if (payload.action() == 1) AwardCeremonies.cancel(player);
            }
        }));
        // Scene handling is deferred to the main thread and then forwarded unchanged to whatever
        // sceneReceiver currently holds.
        registrar.playToClient(Scene.TYPE, Scene.CODEC, (payload, context) -> context.enqueueWork(() -> sceneReceiver.accept(payload)));
    }

    /**
     * Names the container the choice is meant for, so the server can match it against the menu the
     * player has open.
     */
    public record Select(int containerId, ResourceLocation advancement) implements CustomPacketPayload {
        public static final Type<Select> TYPE = new Type<>(Soldarel.id("award_select"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Select> CODEC =
                new StreamCodec<>() {
                    @Override
                    public Select decode(final RegistryFriendlyByteBuf buffer) {
                        // Reads a VarInt then a resource location, the same order encode writes
                        // them.
                        return new Select(buffer.readVarInt(), buffer.readResourceLocation());
                    }

                    @Override
                    public void encode(final RegistryFriendlyByteBuf buffer, final Select payload) {
                        buffer.writeVarInt(payload.containerId);
                        buffer.writeResourceLocation(payload.advancement);
                    }
                };

        @Override
        public Type<Select> type() {
            return TYPE;
        }
    }

    /**
     * action is a small code interpreted by the server handler; neither field is range-checked
     * here.
     */
    public record GiftAction(int action, int giverId) implements CustomPacketPayload {
        public static final Type<GiftAction> TYPE = new Type<>(Soldarel.id("award_gift_action"));
        public static final StreamCodec<RegistryFriendlyByteBuf, GiftAction> CODEC =
                new StreamCodec<>() {
                    @Override
                    public GiftAction decode(final RegistryFriendlyByteBuf buffer) {
                        return new GiftAction(buffer.readVarInt(), buffer.readVarInt());
                    }

                    @Override
                    public void encode(final RegistryFriendlyByteBuf buffer, final GiftAction payload) {
                        buffer.writeVarInt(payload.action);
                        buffer.writeVarInt(payload.giverId);
                    }
                };

        @Override
        public Type<GiftAction> type() {
            return TYPE;
        }
    }

    /**
     * Three positions, an optional certificate stack and a list of witness ids describe one
     * ceremony step.
     */
    public record Scene(
            int giver,
            int receiver,
            int phase,
            int age,
            Vec3 giverPos,
            Vec3 receiverStart,
            Vec3 receiverEnd,
            ItemStack certificate,
            int[] witnesses
    ) implements CustomPacketPayload {
        public static final Type<Scene> TYPE = new Type<>(Soldarel.id("award_scene"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Scene> CODEC =
                new StreamCodec<>() {
                    @Override
                    public Scene decode(final RegistryFriendlyByteBuf buffer) {
                        int giver = buffer.readVarInt();
                        int receiver = buffer.readVarInt();
                        int phase = buffer.readVarInt();
                        int age = buffer.readVarInt();
                        // Positions are read in the order giverPos, receiverStart, receiverEnd,
                        // matching encode.
                        Vec3 gift = vec(buffer);
                        Vec3 start = vec(buffer);
                        Vec3 end = vec(buffer);
                        // The optional codec accepts an empty stack, so a scene may carry no
                        // certificate.
                        ItemStack certificate = ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer);
                        int witnesses = buffer.readVarInt();
                        // The witness count is checked before the array is allocated; encode
                        // writes any length, so senders must keep the list to at most 64 entries
                        // or the client's decode throws.
                        if (witnesses < 0 || witnesses > 64) throw new IllegalArgumentException("Too many award witnesses");
                        int[] ids = new int[witnesses];
                        for (int index = 0; index < witnesses; index++) ids[index] = buffer.readVarInt();
                        return new Scene(giver, receiver, phase, age, gift, start, end, certificate, ids);
                    }

                    @Override
                    public void encode(final RegistryFriendlyByteBuf buffer, final Scene payload) {
                        buffer.writeVarInt(payload.giver);
                        buffer.writeVarInt(payload.receiver);
                        buffer.writeVarInt(payload.phase);
                        buffer.writeVarInt(payload.age);
                        vec(buffer, payload.giverPos);
                        vec(buffer, payload.receiverStart);
                        vec(buffer, payload.receiverEnd);
                        ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, payload.certificate);
                        buffer.writeVarInt(payload.witnesses.length);
                        for (int id : payload.witnesses) buffer.writeVarInt(id);
                    }

                    // Each position is three raw doubles, x then y then z, 24 bytes in all.
                    private Vec3 vec(final RegistryFriendlyByteBuf buffer) {
                        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
                    }

                    private void vec(final RegistryFriendlyByteBuf buffer, final Vec3 point) {
                        buffer.writeDouble(point.x);
                        buffer.writeDouble(point.y);
                        buffer.writeDouble(point.z);
                    }
                };

        @Override
        public Type<Scene> type() {
            return TYPE;
        }
    }
}

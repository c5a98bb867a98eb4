/*
 * Defines the mod's custom network payloads, registers them, and holds the server-side helpers
 * that send them. Each payload is a record implementing CustomPacketPayload with three parts: a
 * TYPE id, a STREAM_CODEC that fixes its field order on the wire, and a private handle method.
 * registerPayloads binds those three parts together for each direction. Server code calls the
 * static send and sync helpers, which pick the audience through PacketDistributor: one player, the
 * trackers of an entity, or the trackers of a chunk. Every serverbound handler defined here queues
 * its work onto the main thread with enqueueWork and acts only when the sender is a ServerPlayer.
 * The two camouflage clientbound handlers update CamouflageManager directly, and every other
 * clientbound handler forwards to ClientPayloadDispatcher under a key equal to its TYPE path.
 */
package com.soldarel.network;

import static com.soldarel.Soldarel.BLUES_HOUR_ADVANCEMENT;
import static com.soldarel.Soldarel.CHALK_BOX;
import static com.soldarel.Soldarel.DISGUISE_ITEM;
import static com.soldarel.Soldarel.GINGER;
import static com.soldarel.Soldarel.MELODICA;
import static com.soldarel.Soldarel.MELODICA_ANIMATION_TICKS;
import static com.soldarel.Soldarel.MELODICA_SINGING;
import static com.soldarel.Soldarel.awardAdvancement;
import static com.soldarel.Soldarel.id;

import com.soldarel.content.CamouflageManager;
import com.soldarel.content.ChalkBoxItem;
import com.soldarel.content.ChalkDrawingManager;
import com.soldarel.content.DeskSleepManager;
import com.soldarel.content.GingerItem;
import com.soldarel.content.LeatherWhipItem;
import com.soldarel.content.PastMelodyManager;
import com.soldarel.content.PillowBlock;
import com.soldarel.content.RecordBreadManager;
import com.soldarel.content.StatisticsTheoryBlockEntity;
import com.soldarel.content.ThrownChalk;
import com.soldarel.content.UreaBagBlockEntity;
import com.soldarel.content.UreaBagManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Holds only static members. The private constructor below stops anyone from creating an instance.
 */
public final class SoldarelNetwork {
    private SoldarelNetwork() {
    }

    /**
     * Must run during the RegisterPayloadHandlersEvent. A payload that is sent but never
     * registered here, or in one of the delegated register calls, cannot be encoded or routed.
     * Each registration pairs a TYPE with its codec and handler, so a TYPE id must not be
     * registered twice.
     */
    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Every payload registered through this registrar is tagged with the version string "1".
        // NeoForge uses it to check that both sides agree on the channel, so any change to a
        // codec's wire layout should go together with a change to this string.
        PayloadRegistrar registrar = event.registrar("1");
        // These three helpers register their own payloads on the same registrar, so they share the
        // version string above.
        ForgettingPayload.register(registrar);
        ForgettingActivationPayload.register(registrar);
        PegboardPayloads.register(registrar);

        // playToClient payloads are encoded on the server and decoded and handled on the client.
        // Each of the fourteen registrations below uses the TYPE, STREAM_CODEC and handle members
        // of one nested record.
        registrar.playToClient(
                ClientboundCamouflageSyncPayload.TYPE,
                ClientboundCamouflageSyncPayload.STREAM_CODEC,
                ClientboundCamouflageSyncPayload::handle
        );
        registrar.playToClient(
                ClientboundDisguisedItemEntityPayload.TYPE,
                ClientboundDisguisedItemEntityPayload.STREAM_CODEC,
                ClientboundDisguisedItemEntityPayload::handle
        );
        registrar.playToClient(
                ClientboundFootprintOverlayPayload.TYPE,
                ClientboundFootprintOverlayPayload.STREAM_CODEC,
                ClientboundFootprintOverlayPayload::handle
        );
        registrar.playToClient(
                ClientboundCarriedUreaBagPayload.TYPE,
                ClientboundCarriedUreaBagPayload.STREAM_CODEC,
                ClientboundCarriedUreaBagPayload::handle
        );
        registrar.playToClient(
                ClientboundContainedUreaBagPayload.TYPE,
                ClientboundContainedUreaBagPayload.STREAM_CODEC,
                ClientboundContainedUreaBagPayload::handle
        );
        registrar.playToClient(
                ClientboundBedPillowPayload.TYPE,
                ClientboundBedPillowPayload.STREAM_CODEC,
                ClientboundBedPillowPayload::handle
        );
        registrar.playToClient(
                ClientboundStiffNeckPayload.TYPE,
                ClientboundStiffNeckPayload.STREAM_CODEC,
                ClientboundStiffNeckPayload::handle
        );
        registrar.playToClient(
                ClientboundTopificationPayload.TYPE,
                ClientboundTopificationPayload.STREAM_CODEC,
                ClientboundTopificationPayload::handle
        );
        registrar.playToClient(
                ClientboundMelodicaTonePayload.TYPE,
                ClientboundMelodicaTonePayload.STREAM_CODEC,
                ClientboundMelodicaTonePayload::handle
        );
        registrar.playToClient(
                ClientboundDeskSleepPayload.TYPE,
                ClientboundDeskSleepPayload.STREAM_CODEC,
                ClientboundDeskSleepPayload::handle
        );
        registrar.playToClient(
                ClientboundOpenStatisticsTheoryPayload.TYPE,
                ClientboundOpenStatisticsTheoryPayload.STREAM_CODEC,
                ClientboundOpenStatisticsTheoryPayload::handle
        );
        registrar.playToClient(
                ClientboundTransientStateResetPayload.TYPE,
                ClientboundTransientStateResetPayload.STREAM_CODEC,
                ClientboundTransientStateResetPayload::handle
        );
        registrar.playToClient(
                ClientboundChalkDrawingPayload.TYPE,
                ClientboundChalkDrawingPayload.STREAM_CODEC,
                ClientboundChalkDrawingPayload::handle
        );
        registrar.playToClient(
                ClientboundChalkEntityMarkPayload.TYPE,
                ClientboundChalkEntityMarkPayload.STREAM_CODEC,
                ClientboundChalkEntityMarkPayload::handle
        );

        // playToServer payloads travel from the client to the server. Their handlers run against
        // the sending player, so each one re-checks what it can on the server before it acts.
        registrar.playToServer(
                ServerboundPackUreaBagPayload.TYPE,
                ServerboundPackUreaBagPayload.STREAM_CODEC,
                ServerboundPackUreaBagPayload::handle
        );
        registrar.playToServer(
                ServerboundUreaBagStrugglePayload.TYPE,
                ServerboundUreaBagStrugglePayload.STREAM_CODEC,
                ServerboundUreaBagStrugglePayload::handle
        );
        registrar.playToServer(
                ServerboundThrowUreaBagPayload.TYPE,
                ServerboundThrowUreaBagPayload.STREAM_CODEC,
                ServerboundThrowUreaBagPayload::handle
        );
        registrar.playToServer(
                ServerboundSwingLeatherWhipPayload.TYPE,
                ServerboundSwingLeatherWhipPayload.STREAM_CODEC,
                ServerboundSwingLeatherWhipPayload::handle
        );
        registrar.playToServer(
                ServerboundStopMelodicaPayload.TYPE,
                ServerboundStopMelodicaPayload.STREAM_CODEC,
                ServerboundStopMelodicaPayload::handle
        );
        registrar.playToServer(
                ServerboundPlayMelodicaNotePayload.TYPE,
                ServerboundPlayMelodicaNotePayload.STREAM_CODEC,
                ServerboundPlayMelodicaNotePayload::handle
        );
        registrar.playToServer(
                ServerboundCompletePastMelodyPayload.TYPE,
                ServerboundCompletePastMelodyPayload.STREAM_CODEC,
                ServerboundCompletePastMelodyPayload::handle
        );
        registrar.playToServer(
                ServerboundStartDeskSleepPayload.TYPE,
                ServerboundStartDeskSleepPayload.STREAM_CODEC,
                ServerboundStartDeskSleepPayload::handle
        );
        registrar.playToServer(
                ServerboundStopDeskSleepPayload.TYPE,
                ServerboundStopDeskSleepPayload.STREAM_CODEC,
                ServerboundStopDeskSleepPayload::handle
        );
        registrar.playToServer(
                ServerboundChalkDrawPayload.TYPE,
                ServerboundChalkDrawPayload.STREAM_CODEC,
                ServerboundChalkDrawPayload::handle
        );
        registrar.playToServer(
                ServerboundChalkSelectPayload.TYPE,
                ServerboundChalkSelectPayload.STREAM_CODEC,
                ServerboundChalkSelectPayload::handle
        );
        registrar.playToServer(
                ServerboundThrowChalkPayload.TYPE,
                ServerboundThrowChalkPayload.STREAM_CODEC,
                ServerboundThrowChalkPayload::handle
        );
        registrar.playToServer(
                ServerboundSetStatisticsTheoryUidPayload.TYPE,
                ServerboundSetStatisticsTheoryUidPayload.STREAM_CODEC,
                ServerboundSetStatisticsTheoryUidPayload::handle
        );
        // The binocular payloads are registered the same way as the serverbound records defined in
        // this class.
        registrar.playToServer(
                BinocularZoomPayload.TYPE,
                BinocularZoomPayload.STREAM_CODEC,
                BinocularZoomPayload::handle
        );
        registrar.playToServer(
                BinocularsHelmetTogglePayload.TYPE,
                BinocularsHelmetTogglePayload.STREAM_CODEC,
                BinocularsHelmetTogglePayload::handle
        );
        registrar.playToServer(
                BinocularsHelmetZoomPayload.TYPE,
                BinocularsHelmetZoomPayload.STREAM_CODEC,
                BinocularsHelmetZoomPayload::handle
        );
        registrar.playToServer(
                BinocularsDistanceSharePayload.TYPE,
                BinocularsDistanceSharePayload.STREAM_CODEC,
                BinocularsDistanceSharePayload::handle
        );
    }

    /**
     * Sends the full list of positions to one player with the active flag set. On receipt the
     * client replaces its own camouflage block set with this list.
     */
    public static void sendCamouflageBlocks(ServerPlayer player, List<BlockPos> positions) {
        PacketDistributor.sendToPlayer(player, new ClientboundCamouflageSyncPayload(true, positions));
    }

    /**
     * Sends active=false with an empty list. The client handler ignores the list when the flag is
     * false and clears its own camouflage set instead.
     */
    public static void clearCamouflageBlocks(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, new ClientboundCamouflageSyncPayload(false, List.of()));
    }

    /**
     * durationTicks is sent as a VarInt. Its meaning is left entirely to the client dispatcher.
     */
    public static void showFootprintOverlay(ServerPlayer player, int durationTicks) {
        PacketDistributor.sendToPlayer(player, new ClientboundFootprintOverlayPayload(durationTicks));
    }

    /**
     * sendToPlayersTrackingEntityAndSelf also includes the entity itself when it is a player, so a
     * carrier sees its own bag. The entity is identified by its network id, which the client
     * resolves in its own level.
     */
    public static void syncCarriedUreaBag(Entity entity, boolean active, float height) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                entity,
                new ClientboundCarriedUreaBagPayload(entity.getId(), active, height)
        );
    }

    /**
     * Only the contained player is told. No entity id is sent, so the flag always refers to the
     * receiving client's own player.
     */
    public static void syncContainedUreaBag(ServerPlayer player, boolean active) {
        PacketDistributor.sendToPlayer(player, new ClientboundContainedUreaBagPayload(active));
    }

    /**
     * Broadcasts the player's own desk-sleep flag to that player and to everyone tracking them.
     */
    public static void syncDeskSleep(ServerPlayer player, boolean sleeping) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                player,
                new ClientboundDeskSleepPayload(player.getId(), sleeping)
        );
    }

    /**
     * writeUtf cannot take null, so a missing uid is sent as the empty string. The codec caps the
     * string at 20 characters, and a longer uid makes encoding fail.
     */
    public static void openStatisticsTheoryConfig(ServerPlayer player, BlockPos pos, String uid) {
        PacketDistributor.sendToPlayer(player, new ClientboundOpenStatisticsTheoryPayload(pos, uid == null ? "" : uid));
    }

    /**
     * Sends one payload per online player, the recipient included, to the recipient alone. Each
     * payload carries that player's current DeskSleepManager flag. With 3 players online the
     * recipient gets 3 packets and ends up with a complete picture of who is desk-sleeping.
     */
    public static void syncDeskSleepStates(ServerPlayer recipient) {
        for (ServerPlayer player : recipient.server.getPlayerList().getPlayers()) {
            PacketDistributor.sendToPlayer(recipient, new ClientboundDeskSleepPayload(player.getId(), DeskSleepManager.isDeskSleeping(player)));
        }
    }

    /**
     * Sends the shared empty INSTANCE. The payload has no fields, so only its type id goes over
     * the wire.
     */
    public static void resetTransientClientState(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, ClientboundTransientStateResetPayload.INSTANCE);
    }

    /**
     * Sends to every player tracking the chunk that holds pos. The face is encoded as its 3D data
     * value, from 0 to 5. The client decoder accepts a pixel array of at most 64 bytes, so a
     * longer array encodes here but fails to decode on the client.
     */
    public static void syncChalkDrawing(ServerLevel level, BlockPos pos, Direction face, byte[] pixels) {
        PacketDistributor.sendToPlayersTrackingChunk(level, new ChunkPos(pos), new ClientboundChalkDrawingPayload(pos, face.get3DDataValue(), pixels));
    }

    /**
     * Sends the same payload as the chunk-wide overload, but to a single player only.
     */
    public static void syncChalkDrawing(ServerPlayer player, BlockPos pos, Direction face, byte[] pixels) {
        PacketDistributor.sendToPlayer(player, new ClientboundChalkDrawingPayload(pos, face.get3DDataValue(), pixels));
    }

    /**
     * The offset's double components are narrowed to floats for the wire. Color goes as a VarInt,
     * which is short for small values and longer for large or negative ones.
     */
    public static void syncChalkEntityMark(Entity entity, boolean active, int color, Vec3 offset) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                entity,
                new ClientboundChalkEntityMarkPayload(
                        entity.getId(),
                        active,
                        color,
                        (float) offset.x,
                        (float) offset.y,
                        (float) offset.z
                )
        );
    }

    /**
     * A null color is sent as -1, otherwise as the enum ordinal, so the client can tell "no color"
     * from ordinal 0. A null seed becomes id("empty"), because the ResourceLocation codec always
     * writes an id.
     */
    public static void syncBedPillow(ServerPlayer player, BlockPos pos, PillowBlock.PillowColor color, ResourceLocation seed, int growth) {
        PacketDistributor.sendToPlayer(player, new ClientboundBedPillowPayload(pos, color == null ? -1 : color.ordinal(), seed == null ? id("empty") : seed, growth));
    }

    /**
     * Same encoding as the single-player overload, but sent to every player tracking the chunk
     * that holds pos.
     */
    public static void syncBedPillow(ServerLevel level, BlockPos pos, PillowBlock.PillowColor color, ResourceLocation seed, int growth) {
        PacketDistributor.sendToPlayersTrackingChunk(level, new ChunkPos(pos), new ClientboundBedPillowPayload(pos, color == null ? -1 : color.ordinal(), seed == null ? id("empty") : seed, growth));
    }

    /**
     * Can be called from either side. The guard means only the server sends, and a client-side
     * call does nothing.
     */
    public static void syncStiffNeck(LivingEntity entity, int amplifier) {
        if (!entity.level().isClientSide()) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, new ClientboundStiffNeckPayload(entity.getId(), amplifier));
        }
    }

    /**
     * Same server-only guard as syncStiffNeck. power and direction are passed through unchanged,
     * as a float and a VarInt.
     */
    public static void syncTopification(LivingEntity entity, boolean active, float power, int direction) {
        if (!entity.level().isClientSide()) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, new ClientboundTopificationPayload(entity.getId(), active, power, direction));
        }
    }

    /**
     * Meant to be called every tick for a dropped item. It re-announces to trackers whether a
     * ginger stack is disguised and as what item.
     */
    public static void syncDisguisedItemEntity(ItemEntity entity) {
        // && binds tighter than ||, so this reads: skip on the client, or skip past tick 5 unless
        // the tick is a multiple of 5. Ticks 0 to 5 send every tick, then only ticks 10, 15 and so
        // on. So tick 3 sends, tick 7 is skipped and tick 10 sends, and clients that begin
        // tracking late still catch up within 5 ticks.
        if (entity.level().isClientSide() || entity.tickCount > 5 && entity.tickCount % 5 != 0) {
            return;
        }

        ItemStack stack = entity.getItem();
        // Only ginger stacks are handled. Any other item sends nothing at all, not even a clear.
        if (!stack.is(GINGER.get())) {
            return;
        }

        // The disguise component may be absent, and then get returns null.
        ResourceLocation disguiseId = stack.get(DISGUISE_ITEM.get());
        // Any of three failures sends an explicit "not disguised" message, so clients drop a
        // disguise they showed earlier: the stack isn't flagged as disguised, it has no id, or the
        // id fails the registry check. id("empty") is sent only because the codec needs a non-null
        // id.
        if (!GingerItem.isDisguised(stack) || disguiseId == null || isInvalidDisguise(disguiseId)) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                    entity,
                    new ClientboundDisguisedItemEntityPayload(entity.getId(), false, id("empty"))
            );
            return;
        }

        // Only reached with a non-null id that resolves to a real item other than ginger.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                entity,
                new ClientboundDisguisedItemEntityPayload(entity.getId(), true, disguiseId)
        );
    }

    /**
     * The item registry is a defaulted registry, so an unknown id resolves to air instead of null.
     * Unknown ids therefore count as invalid through the AIR check. Ginger disguised as ginger is
     * also rejected.
     */
    private static boolean isInvalidDisguise(ResourceLocation disguiseId) {
        Item item = BuiltInRegistries.ITEM.get(disguiseId);
        return item == Items.AIR || item == GINGER.get();
    }

    /**
     * Carries a snapshot of the receiving player's own camouflaged block positions, or a clear
     * signal when active is false.
     */
    public record ClientboundCamouflageSyncPayload(boolean active, List<BlockPos> positions)
            implements CustomPacketPayload {
        /**
         * The id's path is the key both sides use to match this payload type.
         */
        public static final Type<ClientboundCamouflageSyncPayload> TYPE =
                new Type<>(id("camouflage_sync"));
        /**
         * A hand-written codec. The layout is the active flag, then a VarInt count, then that many
         * block positions. encode and decode must keep exactly this order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundCamouflageSyncPayload> STREAM_CODEC =
                new StreamCodec<>() {
                    @Override
                    public ClientboundCamouflageSyncPayload decode(RegistryFriendlyByteBuf buffer) {
                        boolean active = buffer.readBoolean();
                        // The count comes from the sender as received.
                        int size = buffer.readVarInt();
                        // The initial capacity is capped at 64, so a huge declared count cannot
                        // pre-allocate a huge list. The loop still reads size entries, and the
                        // list grows as it fills.
                        List<BlockPos> positions = new ArrayList<>(Math.min(size, 64));
                        for (int i = 0; i < size; i++) {
                            // immutable() ensures that each stored position is an immutable
                            // BlockPos, so the list can be kept safely after decoding.
                            positions.add(buffer.readBlockPos().immutable());
                        }
                        return new ClientboundCamouflageSyncPayload(active, positions);
                    }

                    @Override
                    public void encode(RegistryFriendlyByteBuf buffer, ClientboundCamouflageSyncPayload payload) {
                        // The boolean is written before the count. A decoder that read them in
                        // another order would misparse every following byte.
                        buffer.writeBoolean(payload.active);
                        buffer.writeVarInt(payload.positions.size());
                        for (BlockPos pos : payload.positions) {
                            buffer.writeBlockPos(pos);
                        }
                    }
                };

        @Override
        public Type<ClientboundCamouflageSyncPayload> type() {
            return TYPE;
        }

        /**
         * enqueueWork moves the CamouflageManager update onto the client main thread instead of
         * the network thread that decoded the payload.
         */
        private static void handle(ClientboundCamouflageSyncPayload payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                // When active is true the received list replaces the client's set. When it is
                // false the list is ignored, whatever it holds.
                if (payload.active) {
                    CamouflageManager.setClientOwnCamouflageBlocks(payload.positions);
                } else {
                    CamouflageManager.clearClientOwnCamouflageBlocks();
                }
            });
        }
    }

    /**
     * Tells clients whether a dropped item entity, identified by its network id, should show a
     * disguise, and which item id to show.
     */
    public record ClientboundDisguisedItemEntityPayload(int entityId, boolean disguised, ResourceLocation disguiseId)
            implements CustomPacketPayload {
        public static final Type<ClientboundDisguisedItemEntityPayload> TYPE =
                new Type<>(id("disguised_item_entity"));
        /**
         * StreamCodec.composite writes and reads the fields in the listed order: a VarInt entity
         * id, a boolean flag and a ResourceLocation. The last argument rebuilds the record from
         * them.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundDisguisedItemEntityPayload> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.VAR_INT,
                        ClientboundDisguisedItemEntityPayload::entityId,
                        ByteBufCodecs.BOOL,
                        ClientboundDisguisedItemEntityPayload::disguised,
                        ResourceLocation.STREAM_CODEC,
                        ClientboundDisguisedItemEntityPayload::disguiseId,
                        ClientboundDisguisedItemEntityPayload::new
                );

        @Override
        public Type<ClientboundDisguisedItemEntityPayload> type() {
            return TYPE;
        }

        /**
         * Runs on the client main thread. A false flag clears the entity's disguise and ignores
         * disguiseId.
         */
        private static void handle(ClientboundDisguisedItemEntityPayload payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                if (payload.disguised) {
                    CamouflageManager.setClientItemEntityDisguise(payload.entityId, payload.disguiseId);
                } else {
                    CamouflageManager.clearClientItemEntityDisguise(payload.entityId);
                }
            });
        }
    }

    /**
     * Carries a single duration in ticks. The client dispatcher decides how to show it.
     */
    public record ClientboundFootprintOverlayPayload(int durationTicks) implements CustomPacketPayload {
        public static final Type<ClientboundFootprintOverlayPayload> TYPE = new Type<>(id("footprint_overlay"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundFootprintOverlayPayload> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, ClientboundFootprintOverlayPayload::durationTicks, ClientboundFootprintOverlayPayload::new);

        @Override
        public Type<ClientboundFootprintOverlayPayload> type() {
            return TYPE;
        }

        /**
         * Forwards under the key "footprint_overlay", which equals this TYPE's path. Unlike the
         * two camouflage handlers, it does not call enqueueWork itself.
         */
        private static void handle(ClientboundFootprintOverlayPayload payload, IPayloadContext context) {
            ClientPayloadDispatcher.dispatch("footprint_overlay", payload, context);
        }
    }

    /**
     * Pairs an entity network id with an effect amplifier. Both are sent as VarInts.
     */
    public record ClientboundStiffNeckPayload(int entityId, int amplifier) implements CustomPacketPayload {
        public static final Type<ClientboundStiffNeckPayload> TYPE = new Type<>(id("stiff_neck"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundStiffNeckPayload> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.VAR_INT, ClientboundStiffNeckPayload::entityId,
                        ByteBufCodecs.VAR_INT, ClientboundStiffNeckPayload::amplifier,
                        ClientboundStiffNeckPayload::new
                );

        @Override
        public Type<ClientboundStiffNeckPayload> type() {
            return TYPE;
        }

        private static void handle(ClientboundStiffNeckPayload payload, IPayloadContext context) {
            // The dispatcher key "stiff_neck" equals the TYPE path.
            ClientPayloadDispatcher.dispatch("stiff_neck", payload, context);
        }
    }

    /**
     * The wire order is entity id, active flag, float power, then VarInt direction, as listed in
     * the composite codec.
     */
    public record ClientboundTopificationPayload(int entityId, boolean active, float power, int direction)
            implements CustomPacketPayload {
        public static final Type<ClientboundTopificationPayload> TYPE = new Type<>(id("topification"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundTopificationPayload> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.VAR_INT, ClientboundTopificationPayload::entityId,
                        ByteBufCodecs.BOOL, ClientboundTopificationPayload::active,
                        ByteBufCodecs.FLOAT, ClientboundTopificationPayload::power,
                        ByteBufCodecs.VAR_INT, ClientboundTopificationPayload::direction,
                        ClientboundTopificationPayload::new
                );

        @Override
        public Type<ClientboundTopificationPayload> type() {
            return TYPE;
        }

        private static void handle(ClientboundTopificationPayload payload, IPayloadContext context) {
            ClientPayloadDispatcher.dispatch("topification", payload, context);
        }
    }

    /**
     * Describes a melodica tone. It has six fields, more than the composite helper is used for
     * elsewhere in this class, so it uses a hand-written codec.
     */
    public record ClientboundMelodicaTonePayload(int sourceId, int followEntityId, boolean active, int midiNote, boolean vibrato, boolean highVibratoPhase)
            implements CustomPacketPayload {
        public static final Type<ClientboundMelodicaTonePayload> TYPE = new Type<>(id("melodica_tone"));
        /**
         * Wire order: sourceId, followEntityId, active, midiNote, vibrato, highVibratoPhase. Java
         * evaluates the constructor arguments in decode from left to right, which keeps the reads
         * in step with encode.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundMelodicaTonePayload> STREAM_CODEC =
                new StreamCodec<>() {
                    @Override
                    public ClientboundMelodicaTonePayload decode(RegistryFriendlyByteBuf buffer) {
                        return new ClientboundMelodicaTonePayload(
                                buffer.readVarInt(),
                                buffer.readVarInt(),
                                buffer.readBoolean(),
                                buffer.readVarInt(),
                                buffer.readBoolean(),
                                buffer.readBoolean()
                        );
                    }

                    @Override
                    public void encode(RegistryFriendlyByteBuf buffer, ClientboundMelodicaTonePayload payload) {
                        buffer.writeVarInt(payload.sourceId);
                        buffer.writeVarInt(payload.followEntityId);
                        buffer.writeBoolean(payload.active);
                        buffer.writeVarInt(payload.midiNote);
                        buffer.writeBoolean(payload.vibrato);
                        buffer.writeBoolean(payload.highVibratoPhase);
                    }
                };

        @Override
        public Type<ClientboundMelodicaTonePayload> type() {
            return TYPE;
        }

        /**
         * The dispatcher key "melodica_tone" equals the TYPE path.
         */
        private static void handle(ClientboundMelodicaTonePayload payload, IPayloadContext context) {
            ClientPayloadDispatcher.dispatch("melodica_tone", payload, context);
        }
    }

    /**
     * Pairs a player entity id with their desk-sleep flag. It is sent both to trackers and, in
     * bulk, by syncDeskSleepStates.
     */
    public record ClientboundDeskSleepPayload(int entityId, boolean sleeping) implements CustomPacketPayload {
        public static final Type<ClientboundDeskSleepPayload> TYPE = new Type<>(id("desk_sleep"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundDeskSleepPayload> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.VAR_INT, ClientboundDeskSleepPayload::entityId,
                        ByteBufCodecs.BOOL, ClientboundDeskSleepPayload::sleeping,
                        ClientboundDeskSleepPayload::new
                );

        @Override
        public Type<ClientboundDeskSleepPayload> type() {
            return TYPE;
        }

        private static void handle(ClientboundDeskSleepPayload payload, IPayloadContext context) {
            ClientPayloadDispatcher.dispatch("desk_sleep", payload, context);
        }
    }

    /**
     * Asks the client to open the configuration screen for the block at pos, pre-filled with uid.
     */
    public record ClientboundOpenStatisticsTheoryPayload(BlockPos pos, String uid) implements CustomPacketPayload {
        public static final Type<ClientboundOpenStatisticsTheoryPayload> TYPE = new Type<>(id("open_statistics_theory"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundOpenStatisticsTheoryPayload> STREAM_CODEC =
                new StreamCodec<>() {
                    @Override
                    public ClientboundOpenStatisticsTheoryPayload decode(RegistryFriendlyByteBuf buffer) {
                        // readUtf(20) rejects strings longer than 20 characters, which matches the
                        // limit used by encode.
                        return new ClientboundOpenStatisticsTheoryPayload(buffer.readBlockPos(), buffer.readUtf(20));
                    }

                    @Override
                    public void encode(RegistryFriendlyByteBuf buffer, ClientboundOpenStatisticsTheoryPayload payload) {
                        buffer.writeBlockPos(payload.pos());
                        // writeUtf with a maximum of 20 throws if uid is longer.
                        // openStatisticsTheoryConfig never passes null.
                        buffer.writeUtf(payload.uid(), 20);
                    }
                };

        @Override
        public Type<ClientboundOpenStatisticsTheoryPayload> type() {
            return TYPE;
        }

        private static void handle(ClientboundOpenStatisticsTheoryPayload payload, IPayloadContext context) {
            ClientPayloadDispatcher.dispatch("open_statistics_theory", payload, context);
        }
    }

    /**
     * A payload with no fields. Its arrival alone is the whole message.
     */
    public record ClientboundTransientStateResetPayload() implements CustomPacketPayload {
        public static final Type<ClientboundTransientStateResetPayload> TYPE = new Type<>(id("reset_transient_client_state"));
        /**
         * A shared instance. The record has no state, so one object serves every send and every
         * decode.
         */
        public static final ClientboundTransientStateResetPayload INSTANCE = new ClientboundTransientStateResetPayload();
        public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundTransientStateResetPayload> STREAM_CODEC =
                new StreamCodec<>() {
                    @Override
                    public ClientboundTransientStateResetPayload decode(RegistryFriendlyByteBuf buffer) {
                        // Nothing is read. Every decode returns the same INSTANCE.
                        return INSTANCE;
                    }

                    // Writes no bytes. Only the type id is sent.
                    @Override
                    public void encode(RegistryFriendlyByteBuf buffer, ClientboundTransientStateResetPayload payload) {
                    }
                };

        @Override
        public Type<ClientboundTransientStateResetPayload> type() {
            return TYPE;
        }

        private static void handle(ClientboundTransientStateResetPayload payload, IPayloadContext context) {
            // The dispatcher key "reset_transient_client_state" equals the TYPE path.
            ClientPayloadDispatcher.dispatch("reset_transient_client_state", payload, context);
        }
    }

    /**
     * Carries the chalk pixels for one face of one block. face is a 3D data value, from 0 to 5 as
     * sent by the helpers above.
     */
    public record ClientboundChalkDrawingPayload(BlockPos pos, int face, byte[] pixels) implements CustomPacketPayload {
        public static final Type<ClientboundChalkDrawingPayload> TYPE = new Type<>(id("chalk_drawing"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundChalkDrawingPayload> STREAM_CODEC =
                new StreamCodec<>() {
                    @Override
                    public ClientboundChalkDrawingPayload decode(RegistryFriendlyByteBuf buffer) {
                        // readByteArray(64) refuses arrays that declare more than 64 bytes. This
                        // bounds how much a single drawing can take up.
                        return new ClientboundChalkDrawingPayload(
                                buffer.readBlockPos(),
                                buffer.readVarInt(),
                                buffer.readByteArray(64)
                        );
                    }

                    @Override
                    public void encode(RegistryFriendlyByteBuf buffer, ClientboundChalkDrawingPayload payload) {
                        buffer.writeBlockPos(payload.pos());
                        buffer.writeVarInt(payload.face());
                        // writeByteArray prefixes the bytes with their length, which the decoder
                        // checks against 64.
                        buffer.writeByteArray(payload.pixels());
                    }
                };

        @Override
        public Type<ClientboundChalkDrawingPayload> type() {
            return TYPE;
        }

        private static void handle(ClientboundChalkDrawingPayload payload, IPayloadContext context) {
            ClientPayloadDispatcher.dispatch("chalk_drawing", payload, context);
        }
    }

    /**
     * Marks or unmarks an entity with a chalk color at an offset from it. The offset travels as
     * three separate floats.
     */
    public record ClientboundChalkEntityMarkPayload(int entityId, boolean active, int color, float offsetX, float offsetY, float offsetZ)
            implements CustomPacketPayload {
        public static final Type<ClientboundChalkEntityMarkPayload> TYPE = new Type<>(id("chalk_entity_mark"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundChalkEntityMarkPayload> STREAM_CODEC =
                new StreamCodec<>() {
                    @Override
                    public ClientboundChalkEntityMarkPayload decode(RegistryFriendlyByteBuf buffer) {
                        // Reads in the same order encode writes: VarInt id, boolean, VarInt color,
                        // then x, y and z floats.
                        return new ClientboundChalkEntityMarkPayload(
                                buffer.readVarInt(),
                                buffer.readBoolean(),
                                buffer.readVarInt(),
                                buffer.readFloat(),
                                buffer.readFloat(),
                                buffer.readFloat()
                        );
                    }

                    @Override
                    public void encode(RegistryFriendlyByteBuf buffer, ClientboundChalkEntityMarkPayload payload) {
                        buffer.writeVarInt(payload.entityId());
                        buffer.writeBoolean(payload.active());
                        buffer.writeVarInt(payload.color());
                        buffer.writeFloat(payload.offsetX());
                        buffer.writeFloat(payload.offsetY());
                        buffer.writeFloat(payload.offsetZ());
                    }
                };

        @Override
        public Type<ClientboundChalkEntityMarkPayload> type() {
            return TYPE;
        }

        private static void handle(ClientboundChalkEntityMarkPayload payload, IPayloadContext context) {
            // The dispatcher key "chalk_entity_mark" equals the TYPE path.
            ClientPayloadDispatcher.dispatch("chalk_entity_mark", payload, context);
        }
    }

    /**
     * Tells trackers that an entity is carrying a bag, or no longer is, at the given height.
     */
    public record ClientboundCarriedUreaBagPayload(int entityId, boolean active, float height)
            implements CustomPacketPayload {
        public static final Type<ClientboundCarriedUreaBagPayload> TYPE = new Type<>(id("carried_urea_bag"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundCarriedUreaBagPayload> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.VAR_INT, ClientboundCarriedUreaBagPayload::entityId,
                        ByteBufCodecs.BOOL, ClientboundCarriedUreaBagPayload::active,
                        ByteBufCodecs.FLOAT, ClientboundCarriedUreaBagPayload::height,
                        ClientboundCarriedUreaBagPayload::new
                );

        @Override
        public Type<ClientboundCarriedUreaBagPayload> type() {
            return TYPE;
        }

        private static void handle(ClientboundCarriedUreaBagPayload payload, IPayloadContext context) {
            ClientPayloadDispatcher.dispatch("carried_urea_bag", payload, context);
        }
    }

    /**
     * A single flag for the receiving player's own contained state. No entity id is sent.
     */
    public record ClientboundContainedUreaBagPayload(boolean active) implements CustomPacketPayload {
        public static final Type<ClientboundContainedUreaBagPayload> TYPE = new Type<>(id("contained_urea_bag"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundContainedUreaBagPayload> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.BOOL, ClientboundContainedUreaBagPayload::active, ClientboundContainedUreaBagPayload::new);

        @Override
        public Type<ClientboundContainedUreaBagPayload> type() {
            return TYPE;
        }

        private static void handle(ClientboundContainedUreaBagPayload payload, IPayloadContext context) {
            ClientPayloadDispatcher.dispatch("contained_urea_bag", payload, context);
        }
    }

    /**
     * color is -1 for none or an enum ordinal. seed is always a non-null id, because the helpers
     * replace null with id("empty").
     */
    public record ClientboundBedPillowPayload(BlockPos pos, int color, ResourceLocation seed, int growth) implements CustomPacketPayload {
        public static final Type<ClientboundBedPillowPayload> TYPE = new Type<>(id("bed_pillow"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundBedPillowPayload> STREAM_CODEC =
                new StreamCodec<>() {
                    @Override
                    public ClientboundBedPillowPayload decode(RegistryFriendlyByteBuf buffer) {
                        // The position is stored immutable, and the colour and growth are read as
                        // VarInts around the ResourceLocation, mirroring encode.
                        return new ClientboundBedPillowPayload(
                                buffer.readBlockPos().immutable(),
                                buffer.readVarInt(),
                                ResourceLocation.STREAM_CODEC.decode(buffer),
                                buffer.readVarInt()
                        );
                    }

                    @Override
                    public void encode(RegistryFriendlyByteBuf buffer, ClientboundBedPillowPayload payload) {
                        buffer.writeBlockPos(payload.pos);
                        buffer.writeVarInt(payload.color);
                        // ResourceLocation.STREAM_CODEC is called directly here, because this
                        // hand-written codec isn't built with composite.
                        ResourceLocation.STREAM_CODEC.encode(buffer, payload.seed);
                        buffer.writeVarInt(payload.growth);
                    }
                };

        @Override
        public Type<ClientboundBedPillowPayload> type() {
            return TYPE;
        }

        private static void handle(ClientboundBedPillowPayload payload, IPayloadContext context) {
            ClientPayloadDispatcher.dispatch("bed_pillow", payload, context);
        }
    }

    /**
     * A client request to pack the bag block at pos. draggedHeight is the client-reported height
     * passed on to the capture logic.
     */
    public record ServerboundPackUreaBagPayload(BlockPos pos, float draggedHeight) implements CustomPacketPayload {
        public static final Type<ServerboundPackUreaBagPayload> TYPE = new Type<>(id("pack_urea_bag"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundPackUreaBagPayload> STREAM_CODEC =
                new StreamCodec<>() {
                    @Override
                    public ServerboundPackUreaBagPayload decode(RegistryFriendlyByteBuf buffer) {
                        // The position is made immutable before it is stored in the record.
                        return new ServerboundPackUreaBagPayload(buffer.readBlockPos().immutable(), buffer.readFloat());
                    }

                    @Override
                    public void encode(RegistryFriendlyByteBuf buffer, ServerboundPackUreaBagPayload payload) {
                        buffer.writeBlockPos(payload.pos);
                        buffer.writeFloat(payload.draggedHeight);
                    }
                };

        @Override
        public Type<ServerboundPackUreaBagPayload> type() {
            return TYPE;
        }

        /**
         * Runs on the server thread. The request is ignored unless the sender is a ServerPlayer in
         * a ServerLevel.
         */
        private static void handle(ServerboundPackUreaBagPayload payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player && player.level() instanceof ServerLevel level) {
                    // Compares the squared distance from the player to the block centre against
                    // 36, so only players within 6 blocks are accepted. Standing 5 blocks away
                    // gives 25 and passes, while 7 blocks gives 49 and returns early.
                    if (player.distanceToSqr(payload.pos.getX() + 0.5, payload.pos.getY() + 0.5, payload.pos.getZ() + 0.5) > 36.0) {
                        return;
                    }

                    // The block entity is looked up on the server, so a pos that doesn't hold a
                    // bag simply falls through.
                    BlockEntity blockEntity = level.getBlockEntity(payload.pos);
                    // Already packed bags are skipped, which makes a repeated or late request do
                    // nothing.
                    if (blockEntity instanceof UreaBagBlockEntity bag && !bag.isPacked()) {
                        // The sound plays only when captureEntities reports success. Passing null
                        // as the player makes every nearby client hear it, the sender included.
                        if (bag.captureEntities(player, payload.draggedHeight)) {
                            level.playSound(null, payload.pos, SoundEvents.WOOL_PLACE, SoundSource.BLOCKS, 0.9F, 0.65F);
                        }
                    }
                }
            });
        }
    }

    /**
     * A request with no data beyond an int the handler does not read. The struggle applies to the
     * sending player.
     */
    public record ServerboundUreaBagStrugglePayload(int nonce) implements CustomPacketPayload {
        public static final Type<ServerboundUreaBagStrugglePayload> TYPE = new Type<>(id("urea_bag_struggle"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundUreaBagStrugglePayload> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, ServerboundUreaBagStrugglePayload::nonce, ServerboundUreaBagStrugglePayload::new);

        @Override
        public Type<ServerboundUreaBagStrugglePayload> type() {
            return TYPE;
        }

        /**
         * Delegates straight to UreaBagManager with the sender. Any check on whether the player is
         * actually contained belongs to that method.
         */
        private static void handle(ServerboundUreaBagStrugglePayload payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player) {
                    UreaBagManager.struggleContainedPlayer(player);
                }
            });
        }
    }

    /**
     * A request to throw the bag. The handler delegates with the sender only.
     */
    public record ServerboundThrowUreaBagPayload(int nonce) implements CustomPacketPayload {
        public static final Type<ServerboundThrowUreaBagPayload> TYPE = new Type<>(id("throw_urea_bag"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundThrowUreaBagPayload> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, ServerboundThrowUreaBagPayload::nonce, ServerboundThrowUreaBagPayload::new);

        @Override
        public Type<ServerboundThrowUreaBagPayload> type() {
            return TYPE;
        }

        /**
         * No held-item or distance check happens here. UreaBagManager.throwHeavySlamBag receives
         * only the player.
         */
        private static void handle(ServerboundThrowUreaBagPayload payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player) {
                    UreaBagManager.throwHeavySlamBag(player);
                }
            });
        }
    }

    /**
     * A request to perform a whip sweep for the sending player.
     */
    public record ServerboundSwingLeatherWhipPayload(int nonce) implements CustomPacketPayload {
        public static final Type<ServerboundSwingLeatherWhipPayload> TYPE = new Type<>(id("swing_leather_whip"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundSwingLeatherWhipPayload> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, ServerboundSwingLeatherWhipPayload::nonce, ServerboundSwingLeatherWhipPayload::new);

        @Override
        public Type<ServerboundSwingLeatherWhipPayload> type() {
            return TYPE;
        }

        private static void handle(ServerboundSwingLeatherWhipPayload payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player) {
                    // Passes false as the second argument of performSweep.
                    LeatherWhipItem.performSweep(player, false);
                }
            });
        }
    }

    /**
     * Stops the sender's melodica tone and clears their related state.
     */
    public record ServerboundStopMelodicaPayload(int nonce) implements CustomPacketPayload {
        public static final Type<ServerboundStopMelodicaPayload> TYPE = new Type<>(id("stop_melodica"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundStopMelodicaPayload> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, ServerboundStopMelodicaPayload::nonce, ServerboundStopMelodicaPayload::new);

        @Override
        public Type<ServerboundStopMelodicaPayload> type() {
            return TYPE;
        }

        /**
         * These steps run in order on the server thread. The tone is only cleared from the stack
         * if the player still holds a melodica, but the broadcast and manager resets below run
         * whatever they are holding.
         */
        private static void handle(ServerboundStopMelodicaPayload payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player) {
                    // Only the main hand is checked. A melodica in the offhand keeps its
                    // components.
                    ItemStack stack = player.getMainHandItem();
                    // Removing both components ends the singing flag and the animation counter on
                    // the stack itself.
                    if (stack.is(MELODICA.get())) {
                        stack.remove(MELODICA_SINGING.get());
                        stack.remove(MELODICA_ANIMATION_TICKS.get());
                    }
                    // sendToPlayersTrackingEntity excludes the player, so only other clients hear
                    // the tone stop. The player id is used both as the source and as the entity to
                    // follow.
                    PacketDistributor.sendToPlayersTrackingEntity(
                            player,
                            new ClientboundMelodicaTonePayload(player.getId(), player.getId(), false, 0, false, false)
                    );
                    // Keeps RecordBreadManager in step with the broadcast: inactive, note 0, no
                    // vibrato.
                    RecordBreadManager.onHarmonicaTone(player, false, 0, false, false);
                    // Stopping discards any partly played melody progress. A negative-note request
                    // in the play handler below does not do this.
                    PastMelodyManager.resetProgress(player);
                }
            });
        }
    }

    /**
     * The client sends one of these per note. midiNote is a MIDI number, and a negative value
     * means silence.
     */
    public record ServerboundPlayMelodicaNotePayload(int midiNote, boolean vibrato, boolean highVibratoPhase, int nonce) implements CustomPacketPayload {
        public static final Type<ServerboundPlayMelodicaNotePayload> TYPE = new Type<>(id("play_melodica_note"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundPlayMelodicaNotePayload> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.VAR_INT,
                        ServerboundPlayMelodicaNotePayload::midiNote,
                        ByteBufCodecs.BOOL,
                        ServerboundPlayMelodicaNotePayload::vibrato,
                        ByteBufCodecs.BOOL,
                        ServerboundPlayMelodicaNotePayload::highVibratoPhase,
                        ByteBufCodecs.VAR_INT,
                        ServerboundPlayMelodicaNotePayload::nonce,
                        ServerboundPlayMelodicaNotePayload::new
                );

        @Override
        public Type<ServerboundPlayMelodicaNotePayload> type() {
            return TYPE;
        }

        /**
         * Two paths run on the server thread. A negative note silences the tone without needing
         * any held item. A real note is accepted only while the main-hand melodica is in singing
         * mode.
         */
        private static void handle(ServerboundPlayMelodicaNotePayload payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player) {
                    // The silence path mirrors the stop handler's broadcast and RecordBreadManager
                    // call. It leaves the stack components and melody progress alone.
                    if (payload.midiNote() < 0) {
                        PacketDistributor.sendToPlayersTrackingEntity(
                                player,
                                new ClientboundMelodicaTonePayload(player.getId(), player.getId(), false, 0, false, false)
                        );
                        RecordBreadManager.onHarmonicaTone(player, false, 0, false, false);
                        return;
                    }

                    // Only the main-hand stack counts.
                    ItemStack stack = player.getMainHandItem();
                    // Boolean.TRUE.equals treats a missing component, which reads as null, the
                    // same as false, so an unflagged melodica plays nothing.
                    if (!stack.is(MELODICA.get()) || !Boolean.TRUE.equals(stack.get(MELODICA_SINGING.get()))) {
                        return;
                    }
                    // Client-supplied notes are forced into 50 to 96 before use. A request for 40
                    // plays as 50, 100 plays as 96, and 72 is unchanged.
                    int midiNote = Math.clamp(payload.midiNote(), 50, 96);
                    // The tone goes to other tracking clients only, not back to the sender.
                    PacketDistributor.sendToPlayersTrackingEntity(
                            player,
                            new ClientboundMelodicaTonePayload(player.getId(), player.getId(), true, midiNote, payload.vibrato(), payload.highVibratoPhase())
                    );
                    // RecordBreadManager gets the clamped note, the same value the broadcast
                    // carries.
                    RecordBreadManager.onHarmonicaTone(player, true, midiNote, payload.vibrato(), payload.highVibratoPhase());
                    // sendParticles is a ServerLevel method, so the particle step needs this cast.
                    if (player.level() instanceof ServerLevel serverLevel) {
                        // Maps the note onto [0, 1) in a cycle of 24 semitones starting from 48.
                        // For 60, (60 - 48) mod 24 = 12, giving 0.5. For 50 it gives 2/24, about
                        // 0.083. For 96 it gives 48 mod 24 = 0, so 0.0. floorMod keeps the result
                        // non-negative.
                        float noteHue = Math.floorMod(midiNote - 48, 24) / 24.0F;
                        // One note particle appears 0.25 above the top of the player's bounding
                        // box. The hue value is passed in the x-offset argument, and the last
                        // argument is the speed, 1.0.
                        serverLevel.sendParticles(
                                ParticleTypes.NOTE,
                                player.getX(),
                                player.getY() + player.getBbHeight() + 0.25,
                                player.getZ(),
                                1,
                                noteHue,
                                0.0,
                                0.0,
                                1.0
                        );
                    }
                    // Called on every accepted note, not only the first one. Silence requests and
                    // notes that fail the melodica check never reach it.
                    awardAdvancement(player, BLUES_HOUR_ADVANCEMENT, "played_harmonica");
                }
            });
        }
    }

    /**
     * Signals that the client finished a melody performance. Everything about it is judged by
     * PastMelodyManager.
     */
    public record ServerboundCompletePastMelodyPayload(int nonce) implements CustomPacketPayload {
        public static final Type<ServerboundCompletePastMelodyPayload> TYPE = new Type<>(id("complete_past_melody"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundCompletePastMelodyPayload> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, ServerboundCompletePastMelodyPayload::nonce, ServerboundCompletePastMelodyPayload::new);

        @Override
        public Type<ServerboundCompletePastMelodyPayload> type() {
            return TYPE;
        }

        /**
         * Delegates with only the player, on the server thread.
         */
        private static void handle(ServerboundCompletePastMelodyPayload payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player) {
                    PastMelodyManager.completePerformance(player);
                }
            });
        }
    }

    /**
     * A client request to set the uid on the block entity at pos. The string is capped at 20
     * characters by the codec.
     */
    public record ServerboundSetStatisticsTheoryUidPayload(BlockPos pos, String uid) implements CustomPacketPayload {
        public static final Type<ServerboundSetStatisticsTheoryUidPayload> TYPE = new Type<>(id("set_statistics_theory_uid"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundSetStatisticsTheoryUidPayload> STREAM_CODEC =
                new StreamCodec<>() {
                    @Override
                    public ServerboundSetStatisticsTheoryUidPayload decode(RegistryFriendlyByteBuf buffer) {
                        // readUtf(20) rejects longer strings while decoding, before the handler
                        // runs.
                        return new ServerboundSetStatisticsTheoryUidPayload(buffer.readBlockPos(), buffer.readUtf(20));
                    }

                    @Override
                    public void encode(RegistryFriendlyByteBuf buffer, ServerboundSetStatisticsTheoryUidPayload payload) {
                        buffer.writeBlockPos(payload.pos());
                        buffer.writeUtf(payload.uid(), 20);
                    }
                };

        @Override
        public Type<ServerboundSetStatisticsTheoryUidPayload> type() {
            return TYPE;
        }

        /**
         * All four conditions must hold before anything changes. A failed check does nothing and
         * sends no message.
         */
        private static void handle(ServerboundSetStatisticsTheoryUidPayload payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                // !(distance > 64) accepts up to 8 blocks from the block centre. At 8 blocks the
                // squared distance is exactly 64 and passes, while 9 blocks gives 81 and is
                // refused.
                if (context.player() instanceof ServerPlayer player
                        && player.level() instanceof ServerLevel level
                        && !(player.distanceToSqr(Vec3.atCenterOf(payload.pos())) > 64.0)
                        && level.getBlockEntity(payload.pos()) instanceof StatisticsTheoryBlockEntity tomb) {
                    // The raw client string goes through normalizeUid before it is stored, so
                    // setUid only ever sees the normalized form.
                    tomb.setUid(StatisticsTheoryBlockEntity.normalizeUid(payload.uid()));
                    // The true argument shows the confirmation in the action bar rather than in
                    // chat.
                    player.displayClientMessage(Component.translatable("message.soldarel.statistics_theory.saved"), true);
                }
            });
        }
    }

    /**
     * A request to start desk sleeping at deskPos. Any validation of the desk is left to
     * DeskSleepManager.
     */
    public record ServerboundStartDeskSleepPayload(BlockPos deskPos) implements CustomPacketPayload {
        public static final Type<ServerboundStartDeskSleepPayload> TYPE = new Type<>(id("start_desk_sleep"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundStartDeskSleepPayload> STREAM_CODEC =
                new StreamCodec<>() {
                    @Override
                    public ServerboundStartDeskSleepPayload decode(RegistryFriendlyByteBuf buffer) {
                        // The desk position is stored immutable.
                        return new ServerboundStartDeskSleepPayload(buffer.readBlockPos().immutable());
                    }

                    @Override
                    public void encode(RegistryFriendlyByteBuf buffer, ServerboundStartDeskSleepPayload payload) {
                        buffer.writeBlockPos(payload.deskPos());
                    }
                };

        @Override
        public Type<ServerboundStartDeskSleepPayload> type() {
            return TYPE;
        }

        /**
         * Delegates the sender and the requested position on the server thread.
         */
        private static void handle(ServerboundStartDeskSleepPayload payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player) {
                    DeskSleepManager.requestSleep(player, payload.deskPos());
                }
            });
        }
    }

    /**
     * A request to stop desk sleeping. It carries no data the handler reads.
     */
    public record ServerboundStopDeskSleepPayload(int nonce) implements CustomPacketPayload {
        public static final Type<ServerboundStopDeskSleepPayload> TYPE = new Type<>(id("stop_desk_sleep"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundStopDeskSleepPayload> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, ServerboundStopDeskSleepPayload::nonce, ServerboundStopDeskSleepPayload::new);

        @Override
        public Type<ServerboundStopDeskSleepPayload> type() {
            return TYPE;
        }

        /**
         * Delegates to DeskSleepManager.stopSleeping for the sender.
         */
        private static void handle(ServerboundStopDeskSleepPayload payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player) {
                    DeskSleepManager.stopSleeping(player);
                }
            });
        }
    }

    /**
     * A request to paint at texel (u, v) on one face of the block at pos. face is a 3D data value.
     */
    public record ServerboundChalkDrawPayload(BlockPos pos, int face, int u, int v) implements CustomPacketPayload {
        public static final Type<ServerboundChalkDrawPayload> TYPE = new Type<>(id("chalk_draw"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundChalkDrawPayload> STREAM_CODEC =
                new StreamCodec<>() {
                    @Override
                    public ServerboundChalkDrawPayload decode(RegistryFriendlyByteBuf buffer) {
                        // Reads pos, face, u and v in the same order encode writes them.
                        return new ServerboundChalkDrawPayload(buffer.readBlockPos(), buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt());
                    }

                    @Override
                    public void encode(RegistryFriendlyByteBuf buffer, ServerboundChalkDrawPayload payload) {
                        buffer.writeBlockPos(payload.pos());
                        buffer.writeVarInt(payload.face());
                        buffer.writeVarInt(payload.u());
                        buffer.writeVarInt(payload.v());
                    }
                };

        @Override
        public Type<ServerboundChalkDrawPayload> type() {
            return TYPE;
        }

        /**
         * Checks the sender's side of the request before delegating. u, v and pos pass through
         * unchanged for paintFromPacket to judge.
         */
        private static void handle(ServerboundChalkDrawPayload payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                // Spectators cannot draw. Only face values from 0 to 5, the count of Direction
                // values, reach from3DDataValue, so other indices are dropped instead of being
                // mapped onto some face.
                if (context.player() instanceof ServerPlayer player
                        && !player.isSpectator()
                        && payload.face() >= 0
                        && payload.face() < Direction.values().length) {
                    // The face index is turned back into a Direction before it is handed to
                    // ChalkDrawingManager.
                    ChalkDrawingManager.paintFromPacket(player, payload.pos(), Direction.from3DDataValue(payload.face()), payload.u(), payload.v());
                }
            });
        }
    }

    /**
     * A request to change the chalk box's selected color.
     */
    public record ServerboundChalkSelectPayload(int color) implements CustomPacketPayload {
        public static final Type<ServerboundChalkSelectPayload> TYPE = new Type<>(id("chalk_select"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundChalkSelectPayload> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, ServerboundChalkSelectPayload::color, ServerboundChalkSelectPayload::new);

        @Override
        public Type<ServerboundChalkSelectPayload> type() {
            return TYPE;
        }

        /**
         * Runs only for a non-spectator holding a chalk box in the main hand. The offhand is not
         * considered.
         */
        private static void handle(ServerboundChalkSelectPayload payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                // The held-item check and the write below both read the main hand in the same
                // queued task, so they always see the same stack.
                if (context.player() instanceof ServerPlayer player
                        && !player.isSpectator()
                        && player.getMainHandItem().is(CHALK_BOX.get())) {
                    ChalkBoxItem.setSelectedColor(player.getMainHandItem(), payload.color());
                    // Marks the inventory as changed after the stack was modified in place.
                    player.getInventory().setChanged();
                    // A null player makes the click audible to everyone nearby, the sender
                    // included.
                    player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.PLAYERS, 0.55F, 1.35F);
                }
            });
        }
    }

    /**
     * A request to throw one chalk from the held chalk box.
     */
    public record ServerboundThrowChalkPayload(int nonce) implements CustomPacketPayload {
        public static final Type<ServerboundThrowChalkPayload> TYPE = new Type<>(id("throw_chalk"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundThrowChalkPayload> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, ServerboundThrowChalkPayload::nonce, ServerboundThrowChalkPayload::new);

        @Override
        public Type<ServerboundThrowChalkPayload> type() {
            return TYPE;
        }

        /**
         * Sequence: check the sender and held box, check and deduct the chalk outside creative,
         * spawn and launch the projectile, then play the sound.
         */
        private static void handle(ServerboundThrowChalkPayload payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player
                        && !player.isSpectator()
                        && player.getMainHandItem().is(CHALK_BOX.get())) {
                    ItemStack chalkBox = player.getMainHandItem();
                    // The thrown chalk always uses the box's currently selected color.
                    int selectedColor = ChalkBoxItem.selectedColor(chalkBox);
                    // Players without instabuild, which is set in creative mode, need a count
                    // above zero for that color. Otherwise the throw is dropped before anything
                    // changes.
                    if (!player.getAbilities().instabuild && ChalkBoxItem.chalk(chalkBox, selectedColor) <= 0) {
                        return;
                    }
                    // The count for the selected color is set to 0, not reduced by one. A box
                    // holding 5 of that color ends with 0 after a throw, while instabuild players
                    // keep theirs.
                    if (!player.getAbilities().instabuild) {
                        ChalkBoxItem.setChalk(chalkBox, selectedColor, 0);
                    }
                    // The projectile is given the display stack for the selected color, with the
                    // player as its owner.
                    ThrownChalk chalk = new ThrownChalk(player.serverLevel(), player, ChalkBoxItem.chalkDisplayStack(selectedColor));
                    // Launched along the player's pitch and yaw with no extra roll, at speed 1.26
                    // and inaccuracy 0.3.
                    chalk.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0F, 1.26F, 0.3F);
                    // The entity only exists in the world once it is added here. Before this call
                    // nothing is spawned or synced.
                    player.serverLevel().addFreshEntity(chalk);
                    // The throw sound plays at the player's block position. A null player means
                    // the thrower hears it too.
                    player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.SNOWBALL_THROW, SoundSource.PLAYERS, 0.75F, 1.35F);
                }
            });
        }
    }
}

/*
 * Registers the client's handlers for server-to-client payloads, each under a string name with
 * ClientPayloadDispatcher. Every handler defers its work with context.enqueueWork, so the state
 * holders, audio and screen change on the client main thread rather than the network thread. Most
 * handlers copy payload fields straight into one holder. The registered flag makes only the first
 * call register anything.
 */
package com.soldarel.client;

import com.soldarel.Soldarel;
import com.soldarel.client.jaderabbit.MidAutumnClient;
import com.soldarel.content.PillowBlock;
import com.soldarel.network.SoldarelNetwork;
import com.soldarel.network.ClientPayloadDispatcher;
import com.soldarel.network.MidAutumnPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public final class SoldarelClientNetwork {
    private static boolean registered;

    private SoldarelClientNetwork() {
    }

    public static void registerPayloadHandlers() {
        // Later calls return at once, so no name is registered twice.
        if (registered) {
            return;
        }
        registered = true;

        ClientPayloadDispatcher.register(
                "mid_autumn",
                MidAutumnPayload.class,
                (payload, context) -> context.enqueueWork(() -> MidAutumnClient.receive(payload))
        );

        // Each tone field is passed unchanged to RemoteMelodicaAudio.
        ClientPayloadDispatcher.register(
                "melodica_tone",
                SoldarelNetwork.ClientboundMelodicaTonePayload.class,
                (payload, context) -> context.enqueueWork(() -> RemoteMelodicaAudio.handleTone(
                        payload.sourceId(),
                        payload.followEntityId(),
                        payload.active(),
                        payload.midiNote(),
                        payload.vibrato(),
                        payload.highVibratoPhase()
                ))
        );

        ClientPayloadDispatcher.register(
                "desk_sleep",
                SoldarelNetwork.ClientboundDeskSleepPayload.class,
                (payload, context) -> context.enqueueWork(() -> DeskSleepClientState.setSleeping(
                        payload.entityId(),
                        payload.sleeping()
                ))
        );

        // Replaces any open screen with a new StatisticsTheoryScreen built from the payload's
        // position and uid.
        ClientPayloadDispatcher.register(
                "open_statistics_theory",
                SoldarelNetwork.ClientboundOpenStatisticsTheoryPayload.class,
                (payload, context) -> context.enqueueWork(() -> Minecraft.getInstance().setScreen(
                        new StatisticsTheoryScreen(payload.pos(), payload.uid())
                ))
        );

        ClientPayloadDispatcher.register(
                "reset_transient_client_state",
                SoldarelNetwork.ClientboundTransientStateResetPayload.class,
                (payload, context) -> context.enqueueWork(() -> {
                    // Only the chalk and desk-sleep holders are cleared here; the urea bag,
                    // pillow, stiff neck and topification state stay as they are.
                    ChalkClientState.clear();
                    DeskSleepClientState.clear();
                })
        );

        // The face arrives as a 3D data value and becomes a Direction again (0 down, 1 up, 2
        // north, 3 south, 4 west, 5 east). The pixel bytes form the 8x8 grid that
        // ChalkClientEffects.renderFace draws.
        ClientPayloadDispatcher.register("chalk_drawing", SoldarelNetwork.ClientboundChalkDrawingPayload.class, (payload, context) ->
                context.enqueueWork(() -> ChalkClientState.put(
                        payload.pos(),
                        Direction.from3DDataValue(payload.face()),
                        payload.pixels()
                )));

        // The offsets become a Vec3 that renderDrawings adds to the entity's position each frame.
        ClientPayloadDispatcher.register("chalk_entity_mark", SoldarelNetwork.ClientboundChalkEntityMarkPayload.class, (payload, context) ->
                context.enqueueWork(() -> ChalkClientState.putEntity(
                        payload.entityId(),
                        payload.active(),
                        payload.color(),
                        new Vec3(payload.offsetX(), payload.offsetY(), payload.offsetZ())
                )));

        ClientPayloadDispatcher.register(
                "footprint_overlay",
                SoldarelNetwork.ClientboundFootprintOverlayPayload.class,
                (payload, context) -> context.enqueueWork(() -> FlipFlopClientEffects.showFootprintOverlay(payload.durationTicks()))
        );

        ClientPayloadDispatcher.register("carried_urea_bag", SoldarelNetwork.ClientboundCarriedUreaBagPayload.class, (payload, context) ->
                context.enqueueWork(() -> UreaBagClientState.setCarried(payload.entityId(), payload.active(), payload.height())));

        // Unlike the carried bag, the contained state has no entity and is set from the active
        // flag alone.
        ClientPayloadDispatcher.register("contained_urea_bag", SoldarelNetwork.ClientboundContainedUreaBagPayload.class, (payload, context) ->
                context.enqueueWork(() -> UreaBagClientState.setContained(payload.active())));

        ClientPayloadDispatcher.register("bed_pillow", SoldarelNetwork.ClientboundBedPillowPayload.class, (payload, context) ->
                context.enqueueWork(() -> {
                    // A colour index outside PillowColor removes the bed's pillow instead of
                    // indexing the array, so a value such as -1 clears it.
                    if (payload.color() < 0 || payload.color() >= PillowBlock.PillowColor.values().length) {
                        PillowClientState.removeBedPillow(payload.pos());
                        return;
                    }
                    // A seed equal to Soldarel.id("empty") stands for no seed and is passed on as
                    // null. For example, colour 2 with that seed sets PillowColor.values()[2] with
                    // a null seed and the given growth.
                    ResourceLocation seed = payload.seed().equals(Soldarel.id("empty")) ? null : payload.seed();
                    PillowClientState.setBedPillow(
                            payload.pos(),
                            PillowBlock.PillowColor.values()[payload.color()],
                            seed,
                            payload.growth()
                    );
                }));

        ClientPayloadDispatcher.register("stiff_neck", SoldarelNetwork.ClientboundStiffNeckPayload.class, (payload, context) ->
                context.enqueueWork(() -> StiffNeckClientEffects.setSynced(payload.entityId(), payload.amplifier())));

        ClientPayloadDispatcher.register("topification", SoldarelNetwork.ClientboundTopificationPayload.class, (payload, context) ->
                context.enqueueWork(() -> TopificationClientState.set(
                        payload.entityId(),
                        payload.active(),
                        payload.power(),
                        payload.direction()
                )));
    }
}

/*
 * Defines five custom payloads and registers their codecs and handlers under the version string
 * "4". Two client-to-server inputs, escape attempts and untie holds, are passed on the main thread
 * to LassoPlayerEscape and LassoManager. Three server-to-client updates carry lasso state, untie
 * animations and escape progress, and each is handed to a replaceable static consumer. The send
 * helpers build a snapshot from server-side state and either broadcast it to trackers or send it
 * to one viewer. The client consumers start as no-ops, so client code must assign them or those
 * updates are ignored.
 */
package com.soldarel.content.lasso;

import com.soldarel.Soldarel;

import java.util.function.Consumer;
import java.util.function.IntUnaryOperator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Network payloads for lasso state, untie animations and player escape attempts. */
public final class LassoPayloads {
	public record UntieVisual(int actorId, int targetId, InteractionHand hand) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<UntieVisual> TYPE = new CustomPacketPayload.Type<>(
				Soldarel.id("lasso_untie_visual"));
		/**
		 * Writes the actor id and the target id as VarInts and the hand as an enum ordinal, and
		 * decode reads them back in the same order.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, UntieVisual> CODEC = new StreamCodec<>() {
			@Override
			public void encode(RegistryFriendlyByteBuf buf, UntieVisual payload) {
				buf.writeVarInt(payload.actorId);
				buf.writeVarInt(payload.targetId);
				buf.writeEnum(payload.hand);
			}

			@Override
			public UntieVisual decode(RegistryFriendlyByteBuf buf) {
				return new UntieVisual(buf.readVarInt(), buf.readVarInt(), buf.readEnum(InteractionHand.class));
			}
		};

		@Override
		public Type<UntieVisual> type() {
			return TYPE;
		}
	}

	public record State(int entityId, int phase, int color, int controllerId) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<State> TYPE = new CustomPacketPayload.Type<>(
				Soldarel.id("lasso_state"));
		public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = new StreamCodec<>() {
			@Override
			public void encode(RegistryFriendlyByteBuf buf, State payload) {
				buf.writeVarInt(payload.entityId);
				// Phase and color take one byte each, and decode reads them back as unsigned
				// values.
				buf.writeByte(payload.phase);
				buf.writeByte(payload.color);
				buf.writeVarInt(payload.controllerId);
			}

			@Override
			public State decode(RegistryFriendlyByteBuf buf) {
				int entityId = buf.readVarInt();
				int phase = buf.readUnsignedByte();
				int color = buf.readUnsignedByte();
				int controllerId = buf.readVarInt();
				// Out-of-range values fail inside the codec and never reach receiver. A valid
				// phase is 0 to 2 and a valid color is 0 to 3, which matches the clamp in
				// snapshot.
				if (phase > 2 || color > 3) {
					throw new IllegalArgumentException("Invalid lasso visual state");
				}
				return new State(entityId, phase, color, controllerId);
			}
		};

		@Override
		public Type<State> type() {
			return TYPE;
		}
	}

	/**
	 * The flag is passed to LassoPlayerEscape.input as its neck argument. True counts toward the
	 * phase-2 sneak escape, and false counts toward the phase-1 click escape from a ThrownLasso.
	 */
	public record EscapeInput(boolean sneak) implements CustomPacketPayload {
		public static final Type<EscapeInput> TYPE = new Type<>(Soldarel.id("lasso_escape_input"));
		public static final StreamCodec<RegistryFriendlyByteBuf, EscapeInput> CODEC = StreamCodec.of(
				(buf, payload) -> buf.writeBoolean(payload.sneak),
				buf -> new EscapeInput(buf.readBoolean()));

		@Override
		public Type<EscapeInput> type() {
			return TYPE;
		}
	}

	/**
	 * Carries the player's running escape count, and LassoPlayerEscape.clear sends 0 to reset it.
	 */
	public record EscapeProgress(int clicks) implements CustomPacketPayload {
		public static final Type<EscapeProgress> TYPE = new Type<>(Soldarel.id("lasso_escape_progress"));
		public static final StreamCodec<RegistryFriendlyByteBuf, EscapeProgress> CODEC = StreamCodec.of(
				(buf, payload) -> buf.writeVarInt(payload.clicks),
				buf -> new EscapeProgress(buf.readVarInt()));

		@Override
		public Type<EscapeProgress> type() {
			return TYPE;
		}
	}

	/**
	 * The target id, hand and held flag are passed unchanged to LassoManager.emptyUntieInput.
	 */
	public record UntieInput(int targetId, InteractionHand hand, boolean held) implements CustomPacketPayload {
		public static final Type<UntieInput> TYPE = new Type<>(Soldarel.id("lasso_untie_input"));
		public static final StreamCodec<RegistryFriendlyByteBuf, UntieInput> CODEC = new StreamCodec<>() {
			@Override
			public void encode(RegistryFriendlyByteBuf buf, UntieInput payload) {
				buf.writeVarInt(payload.targetId);
				buf.writeEnum(payload.hand);
				buf.writeBoolean(payload.held);
			}

			@Override
			public UntieInput decode(RegistryFriendlyByteBuf buf) {
				return new UntieInput(buf.readVarInt(), buf.readEnum(InteractionHand.class), buf.readBoolean());
			}
		};

		@Override
		public Type<UntieInput> type() {
			return TYPE;
		}
	}

	/**
	 * Client-side hook for State packets, and it does nothing until replaced.
	 */
	public static Consumer<State> receiver = payload -> {
	};

	/**
	 * Reports phase 0 for every entity id until replaced.
	 */
	public static IntUnaryOperator clientPhase = entityId -> 0;

	public static Consumer<UntieVisual> untieReceiver = payload -> {
	};

	public static Consumer<EscapeProgress> escapeReceiver = payload -> {
	};

	private LassoPayloads() {
	}

	public static void register(RegisterPayloadHandlersEvent event) {
		// Client and server have to register the same version string for these payloads to be
		// accepted.
		PayloadRegistrar registrar = event.registrar("4");
		// Server handlers run inside enqueueWork so that game state is touched on the main thread,
		// and they act only when the sender is a ServerPlayer.
		registrar.playToServer(EscapeInput.TYPE, EscapeInput.CODEC, (payload, context) ->
				context.enqueueWork(() -> {
					Player player = context.player();
					if (player instanceof ServerPlayer server) {
						LassoPlayerEscape.input(server, payload.sneak);
					}
				}));
		registrar.playToClient(EscapeProgress.TYPE, EscapeProgress.CODEC, (payload, context) ->
				context.enqueueWork(() -> escapeReceiver.accept(payload)));
		registrar.playToClient(State.TYPE, State.CODEC, (payload, context) ->
			context.enqueueWork(() -> receiver.accept(payload)));
		registrar.playToClient(UntieVisual.TYPE, UntieVisual.CODEC, (payload, context) ->
			context.enqueueWork(() -> untieReceiver.accept(payload)));
		registrar.playToServer(UntieInput.TYPE, UntieInput.CODEC, (payload, context) ->
				context.enqueueWork(() -> {
					Player player = context.player();
					if (player instanceof ServerPlayer server) {
						LassoManager.emptyUntieInput(server, payload.targetId, payload.hand, payload.held);
					}
				}));
	}

	public static void sendUntie(Player player) {
		// The broadcast is skipped on the client side, so calling this from shared code is
		// harmless there.
		if (!player.level().isClientSide) {
			PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, untieSnapshot(player));
		}
	}

	public static void sendUntie(ServerPlayer viewer, Player player) {
		// Has no side check, so the caller must be on the server.
		PacketDistributor.sendToPlayer(viewer, untieSnapshot(player));
	}

	/**
	 * Mob unties always report the main hand. A targetId of -1 is what LassoRescueGoal sends to
	 * cancel the animation.
	 */
	public static void sendMobUntie(Mob helper, int targetId) {
		if (!helper.level().isClientSide) {
			PacketDistributor.sendToPlayersTrackingEntity(
					helper, new UntieVisual(helper.getId(), targetId, InteractionHand.MAIN_HAND));
		}
	}

	public static void sendMobUntie(ServerPlayer viewer, Mob helper) {
		// Reads the target from the helper's running rescue goal, so the viewer sees the current
		// untie or -1 when there is none.
		PacketDistributor.sendToPlayer(viewer, new UntieVisual(
				helper.getId(), LassoRescueGoal.untieTarget(helper), InteractionHand.MAIN_HAND));
	}

	private static UntieVisual untieSnapshot(Player player) {
		return new UntieVisual(player.getId(), LassoManager.untieTarget(player), LassoManager.untieHand(player));
	}

	public static void send(Entity entity) {
		if (!entity.level().isClientSide) {
			PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, snapshot(entity));
		}
	}

	public static void send(ServerPlayer viewer, Entity entity) {
		PacketDistributor.sendToPlayer(viewer, snapshot(entity));
	}

	/**
	 * Builds the state from the entity's "soldarel:lasso" NBT compound. The controller is looked
	 * up by UUID only on a ServerLevel and becomes -1 if it is missing or not found. Color is
	 * clamped so that decode accepts it, so a stored 7 is sent as 3. Phase is not clamped here, so
	 * LassoManager.phase must stay within 0 to 2 or clients reject the packet.
	 */
	private static State snapshot(Entity entity) {
		CompoundTag data = entity.getPersistentData().getCompound("soldarel:lasso");
		Entity controller = data.hasUUID("Controller") && entity.level() instanceof ServerLevel level
				? level.getEntity(data.getUUID("Controller")) : null;
		return new State(entity.getId(), LassoManager.phase(entity), Math.clamp(data.getInt("Color"), 0, 3),
				controller == null ? -1 : controller.getId());
	}
}

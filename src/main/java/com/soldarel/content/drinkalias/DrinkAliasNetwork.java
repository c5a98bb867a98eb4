/*
 * Registers the drink-alias packets on protocol version "1" and defines their wire formats. Four
 * payloads go from server to client: an alias snapshot, coupon menu state, a rescued drink stack
 * and a milestone. Each client handler defers to the main thread and passes the data to a static
 * hook. The one client-to-server payload, Edit, is acted on only when it targets the coupon menu
 * the sender has open; DrinkCouponMenu.edit then does the work and answers through its sync.
 */
package com.soldarel.content.drinkalias;

import com.soldarel.Soldarel;
import com.soldarel.DrinkPerksConfig;

import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class DrinkAliasNetwork {
    /**
     * Assignable hooks for the client handlers; until reassigned, each one ignores its input, so
     * packets decoded before then have no effect.
     */
    public static Consumer<MenuState> menuReceiver = data -> {};
    public static Runnable stateReceiver = () -> {};
    public static Consumer<ItemStack> rescueReceiver = stack -> {};
    public static Consumer<Milestone> milestoneReceiver = data -> {};

    /**
     * Decodes NBT under a byte quota of limit; a missing or non-compound value becomes an empty
     * tag, so handlers never receive null.
     */
    private static CompoundTag read(RegistryFriendlyByteBuf buffer, long limit) {
        Tag tag = buffer.readNbt(NbtAccounter.create(limit));
        return tag instanceof CompoundTag compound ? compound : new CompoundTag();
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToClient(State.TYPE, State.CODEC, (data, context) -> context.enqueueWork(() -> {
            // The alias table is updated before the hook runs, so anything the hook reads from
            // DrinkAliasViews already includes the new entries.
            DrinkAliasViews.apply(data.state);
            stateReceiver.run();
        })).playToClient(MenuState.TYPE, MenuState.CODEC, (data, context) -> {
            context.enqueueWork(() -> menuReceiver.accept(data));
        }).playToClient(Rescue.TYPE, Rescue.CODEC, (data, context) -> {
            context.enqueueWork(() -> rescueReceiver.accept(data.drink));
        }).playToClient(Milestone.TYPE, Milestone.CODEC, (data, context) -> {
            context.enqueueWork(() -> milestoneReceiver.accept(data));
        }).playToServer(Edit.TYPE, Edit.CODEC, (data, context) -> context.enqueueWork(() -> {
            AbstractContainerMenu menu = context.player().containerMenu;

            // A packet for a closed or different menu, or one arriving while the coupon check
            // fails, is dropped without any reply.
            if (!(menu instanceof DrinkCouponMenu coupon)
                    || coupon.containerId != data.menu
                    || !coupon.stillValid(context.player())) return;

            // For action 2, choice must index the offers the menu last synced, text must equal
            // that entry, and the perk must be enabled in config. With offers ["a","b"], choice 1
            // with text "b" passes, while choice 2 or text "a" sends response 10 back through sync
            // instead of editing.
            if (data.action == 2 && (data.choice < 0
                    || data.choice >= coupon.offers.size()
                    || !coupon.offers.get(data.choice).equals(data.text)
                    || !DrinkPerksConfig.enabled(data.text))) {
                coupon.response = 10;
                coupon.sync();
                return;
            }

            // edit re-checks the player and applies its own once-per-tick limit, so this only
            // forwards the request.
            coupon.edit(data.action, data.text, data.choice);
        }));
    }

    public record State(CompoundTag state) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<State> TYPE =
                new CustomPacketPayload.Type<>(Soldarel.id("drink_alias_state"));

        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC =
                StreamCodec.of((buffer, data) -> buffer.writeNbt(data.state),
                        buffer -> new State(read(buffer, 524_288L)));

        @Override public Type<State> type() { return TYPE; }
    }

    public record MenuState(int menu, CompoundTag state) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<MenuState> TYPE =
                new CustomPacketPayload.Type<>(Soldarel.id("drink_alias_menu"));

        public static final StreamCodec<RegistryFriendlyByteBuf, MenuState> CODEC =
                StreamCodec.of((buffer, data) -> {
                    // The container id is written before the tag and read back in the same order;
                    // the state tag is capped at 16384 bytes.
                    buffer.writeVarInt(data.menu);
                    buffer.writeNbt(data.state);
                }, buffer -> new MenuState(buffer.readVarInt(), read(buffer, 16_384L)));

        @Override public Type<MenuState> type() { return TYPE; }
    }

    public record Edit(int menu, int action, String text, int choice) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Edit> TYPE =
                new CustomPacketPayload.Type<>(Soldarel.id("drink_alias_edit"));

        public static final StreamCodec<RegistryFriendlyByteBuf, Edit> CODEC =
                StreamCodec.of((buffer, data) -> {
                    buffer.writeVarInt(data.menu);
                    buffer.writeVarInt(data.action);
                    buffer.writeUtf(data.text, 64);
                    buffer.writeVarInt(data.choice);
                }, buffer -> new Edit(buffer.readVarInt(), buffer.readVarInt(),
                        buffer.readUtf(64), buffer.readVarInt()));

        @Override public Type<Edit> type() { return TYPE; }
    }

    public record Rescue(ItemStack drink) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Rescue> TYPE =
                new CustomPacketPayload.Type<>(Soldarel.id("drink_alias_rescue"));

        public static final StreamCodec<RegistryFriendlyByteBuf, Rescue> CODEC =
                StreamCodec.composite(ItemStack.STREAM_CODEC, Rescue::drink, Rescue::new);

        @Override public Type<Rescue> type() { return TYPE; }
    }

    public record Milestone(ItemStack firstDrink, boolean secretToast) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Milestone> TYPE =
                new CustomPacketPayload.Type<>(Soldarel.id("drink_alias_milestone"));

        public static final StreamCodec<RegistryFriendlyByteBuf, Milestone> CODEC =
                StreamCodec.of((buffer, data) -> {
                    // The optional codec lets firstDrink be empty, unlike Rescue's drink.
                    ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, data.firstDrink);
                    buffer.writeBoolean(data.secretToast);
                }, buffer -> new Milestone(ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer),
                        buffer.readBoolean()));

        @Override public Type<Milestone> type() { return TYPE; }
    }

    private DrinkAliasNetwork() {}
}

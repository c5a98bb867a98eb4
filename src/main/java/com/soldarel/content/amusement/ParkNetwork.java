/*
 * Carries park handbook state between server and client: the server builds a compound-tag snapshot
 * of the held handbook's bound facilities, guards and access lists and pushes it as a View
 * payload, while the client answers with numbered Action payloads. Each action is rechecked in
 * handle against the held book's token, owner binding, dimension and ParkData authorization,
 * throttled per player, and usually answered with a fresh snapshot. A player tick handler resends
 * the snapshot every 40 ticks while a handbook is held, and a placement handler cancels facility
 * placement where ParkData forbids building.
 */
package com.soldarel.content.amusement;

import com.soldarel.Soldarel;
import com.soldarel.content.ringtoss.RingTableBlockEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Park handbook networking. The server sends an NBT snapshot of the bound park to the
 * client, and every action from the client is revalidated against the held handbook,
 * its owner binding and the owner's managers.
 */
public final class ParkNetwork {
    /**
     * Client-side sink for snapshots and their open flag; it defaults to a no-op, so the View
     * handler and openClient have no effect until something assigns it.
     */
    public static BiConsumer<CompoundTag, Boolean> receiver = (snapshot, open) -> {};
    /**
     * Server tick of each player's last accepted action, read by handle's throttle; weak keys let
     * an entry go once the player object is no longer referenced elsewhere.
     */
    private static final Map<ServerPlayer, Long> REQUESTS = new WeakHashMap<>();

    private ParkNetwork() {}

    public record View(CompoundTag snapshot, boolean open) implements CustomPacketPayload {
        public static final Type<View> TYPE = new Type<>(Soldarel.id("park_view"));
        public static final StreamCodec<RegistryFriendlyByteBuf, View> CODEC = new StreamCodec<>() {
            // readNbt can yield null, which is replaced by an empty tag so receivers never see
            // null; fields must be read in the same order encode writes them.
            @Override public View decode(RegistryFriendlyByteBuf b) { CompoundTag t = b.readNbt(); return new View(t == null ? new CompoundTag() : t, b.readBoolean()); }
            @Override public void encode(RegistryFriendlyByteBuf b, View p) { b.writeNbt(p.snapshot); b.writeBoolean(p.open); }
        };
        @Override public Type<View> type() { return TYPE; }
    }
    public record Action(UUID token, int action, String value, int selected) implements CustomPacketPayload {
        public static final Type<Action> TYPE = new Type<>(Soldarel.id("park_action"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = new StreamCodec<>() {
            // The value string is capped at 160 characters on both ends; handle narrows this to
            // 100 for every action except 11.
            @Override public Action decode(RegistryFriendlyByteBuf b) { return new Action(b.readUUID(), b.readVarInt(), b.readUtf(160), b.readVarInt()); }
            @Override public void encode(RegistryFriendlyByteBuf b, Action p) { b.writeUUID(p.token); b.writeVarInt(p.action); b.writeUtf(p.value, 160); b.writeVarInt(p.selected); }
        };
        @Override public Type<Action> type() { return TYPE; }
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar r = event.registrar("1");
        // Both handlers defer their work with enqueueWork, and the Action handler ignores any
        // sender that is not a ServerPlayer.
        r.playToClient(View.TYPE, View.CODEC, (p, c) -> c.enqueueWork(() -> receiver.accept(p.snapshot, p.open)));
        r.playToServer(Action.TYPE, Action.CODEC, (p, c) -> c.enqueueWork(() -> { if (c.player() instanceof ServerPlayer player) handle(player, p); }));
    }

    public static void sendAction(UUID token, int action, String value, int selected) {
        // With a null token nothing is sent.
        if (token != null) PacketDistributor.sendToServer(new Action(token, action, value, selected));
    }

    public static void openClient(CompoundTag snapshot, boolean open) { receiver.accept(snapshot, open); }

    public static void init() { NeoForge.EVENT_BUS.register(ParkNetwork.class); }

    /**
     * Checks hands in InteractionHand order, main hand first, and returns the first handbook found
     * or EMPTY.
     */
    public static ItemStack held(ServerPlayer p) {
        for (InteractionHand h : InteractionHand.values()) {
            ItemStack s = p.getItemInHand(h);
            if (s.is(AmusementContent.BOOK.get())) return s;
        }
        return ItemStack.EMPTY;
    }

    /**
     * Returns nothing unless the book has an Owner, was bound in the player's current dimension
     * and the player is authorized for that owner. Each Bindings entry must resolve to a facility
     * at its stored position whose id equals the stored Id and whose owner is the book's owner.
     * The resulting order is the index space that actions 9 to 12 address through selected, so
     * snapshot and handle both build it here.
     */
    private static List<ParkData.Facility> bound(ServerPlayer p, ItemStack book) {
        CompoundTag t = HandbookItem.data(book); ParkData d = ParkData.get(p.serverLevel()); ArrayList<ParkData.Facility> out = new ArrayList<>();
        if (!t.hasUUID("Owner") || !t.getString("Dimension").equals(p.level().dimension().location().toString()) || !d.authorized(t.getUUID("Owner"), p)) return out;
        Set<UUID> seen = new HashSet<>();
        // Type 10 selects compound entries, so casting each element is valid.
        for (Tag v : t.getList("Bindings", 10)) {
            // The cap counts kept facilities, not scanned entries, so invalid or duplicate
            // bindings do not use up the 64 places.
            if (out.size() >= 64) break; CompoundTag e = (CompoundTag) v;
            ParkData.Facility f = d.facility(BlockPos.of(e.getLong("Pos")));
            if (f != null && e.hasUUID("Id") && e.getUUID("Id").equals(f.id()) && f.owner().equals(t.getUUID("Owner")) && seen.add(f.id())) out.add(f);
        }
        return out;
    }

    /**
     * Sorting gives the client a stable order whatever order the collection iterates in.
     */
    private static ListTag strings(Collection<String> values) { ListTag list = new ListTag(); values.stream().sorted().forEach(v -> list.add(StringTag.valueOf(v))); return list; }

    /**
     * Always writes Token (creating one if the book has none), Dimension and a Facilities list.
     * Without an owner or authorization it stops there. In another dimension the owner fields,
     * guards and lists are still filled, but Facilities stays empty because bound also checks the
     * dimension.
     */
    public static CompoundTag snapshot(ServerPlayer p, ItemStack book) {
        CompoundTag tag = new CompoundTag(); UUID token = HandbookItem.ensureToken(book); tag.putUUID("Token", token); tag.putString("Dimension", p.level().dimension().location().toString());
        CompoundTag b = HandbookItem.data(book); ParkData data = ParkData.get(p.serverLevel()); ListTag fs = new ListTag(); tag.put("Facilities", fs);
        if (!b.hasUUID("Owner") || !data.authorized(b.getUUID("Owner"), p)) return tag;
        UUID owner = b.getUUID("Owner"); tag.putUUID("Owner", owner); tag.putBoolean("IsOwner", owner.equals(p.getUUID())); tag.putBoolean("Break", data.punishBreaking(owner)); tag.putBoolean("Attack", data.punishAttacking(owner));
        for (ParkData.Facility f : bound(p, book)) {
            // Revenue starts from the stored turnover and is replaced below by the live table's
            // figure when the table is loaded.
            CompoundTag e = new CompoundTag(); e.putUUID("Id", f.id()); e.putUUID("Owner", owner); e.putLong("Pos", f.pos().asLong()); e.putLong("Revenue", f.turnover()); e.putBoolean("Suspended", data.suspended(f.id()));
            e.putBoolean("Park", data.parkFor(f.id()) != null); if (f.merchant() != null) e.putUUID("Merchant", f.merchant());
            e.putString("Kind", data.facilityKind(f.id())); UUID parkId = data.parkId(f.id()); if (parkId != null) e.putUUID("ParkId", parkId); e.putString("ParkName", Objects.requireNonNullElse(data.parkName(f.id()), ""));
            // Equal opening and closing values are reported as AllDay; Trading requires isOpen at
            // the current day time and no suspension.
            e.putInt("Open", data.opening(f.id())); e.putInt("Close", data.closing(f.id())); e.putBoolean("AllDay", data.opening(f.id()) == data.closing(f.id())); e.putBoolean("Trading", data.isOpen(f.id(), p.level().getDayTime()) && !data.suspended(f.id()));
            ListTag inv = new ListTag(); e.put("Inventory", inv);
            // Live data is read only when the chunk is loaded and the block there is a ring table
            // with the same id; otherwise Loaded is absent and Inventory stays empty.
            if (p.serverLevel().hasChunkAt(f.pos()) && p.serverLevel().getBlockEntity(f.pos()) instanceof RingTableBlockEntity table && table.tableId().equals(f.id())) {
                e.putBoolean("Loaded", true); e.putLong("Revenue", table.turnover());
                // Scans slots 0 to 26, skips empty stacks and writes the count under both count
                // and Count beside the slot index.
                for (int i = 0; i < 27; i++) { ItemStack s = table.getItem(i); if (!s.isEmpty()) { CompoundTag st = new CompoundTag(); st.putString("id", BuiltInRegistries.ITEM.getKey(s.getItem()).toString()); st.putInt("count", s.getCount()); st.putInt("Slot", i); st.putInt("Count", s.getCount()); inv.add(st); } }
            }
            fs.add(e);
        }
        // Keeps the first 128 guard ids in iteration order; Pos and Type are added only when the
        // entity is found in this level, so other guards carry just their Id.
        ListTag gs = new ListTag(); for (UUID id : data.guards(owner).stream().limit(128).toList()) { CompoundTag g = new CompoundTag(); g.putUUID("Id", id); Entity en = p.serverLevel().getEntity(id); if (en != null) { g.putLong("Pos", en.blockPosition().asLong()); g.putString("Type", BuiltInRegistries.ENTITY_TYPE.getKey(en.getType()).toString()); } gs.add(g); } tag.put("Guards", gs);
        // The list kinds 0, 1 and 2 are the same kind numbers that handle passes to edit.
        tag.put("Managers", strings(data.entries(owner, 0))); tag.put("Players", strings(data.entries(owner, 1))); tag.put("Entities", strings(data.entries(owner, 2)));
        return tag;
    }

    public static void sync(ServerPlayer p, ItemStack book, boolean open) { PacketDistributor.sendToPlayer(p, new View(snapshot(p, book), open)); }

    /**
     * Action codes: 0 resyncs; 1 to 6 edit the access lists; 7 and 8 call toggle; 9 to 12 take
     * selected as an index into bound and the facility id in value. 9 disbands (owner only). 10
     * opens the table menu when within 8 blocks, loaded and accessible. 11 (value "id|name") and
     * 12 (value "id|open|close", each parsed by parseClock and rejected if negative) are owner
     * only and need a park. Returns false on rejection, true for 0 and an opened menu, otherwise
     * the edit's result.
     */
    public static boolean handle(ServerPlayer p, Action a) {
        // Length is measured before trimming.
        if (p.isSpectator() || !p.isAlive() || a.value.length() > (a.action == 11 ? 160 : 100)) return false;
        ItemStack book = held(p); if (book.isEmpty() || !a.token.equals(HandbookItem.token(book))) return false;
        // The default is so far back that the first request always passes without overflow; after
        // an action accepted at tick 100, one at tick 101 is rejected and one at 102 accepted. The
        // timestamp is stored before the owner checks, so a later rejection still uses up the
        // slot.
        long now = p.getServer().getTickCount(); if (now - REQUESTS.getOrDefault(p, -4611686018427387904L) < 2) return false; REQUESTS.put(p, now);
        // A resync needs only the matching book; snapshot applies the authorization checks itself.
        if (a.action == 0) { sync(p, book, false); return true; }
        CompoundTag b = HandbookItem.data(book); ParkData d = ParkData.get(p.serverLevel());
        if (!b.hasUUID("Owner") || !d.authorized(b.getUUID("Owner"), p) || !b.getString("Dimension").equals(p.level().dimension().location().toString())) return false;
        // Trimmed, lowercased value, so list entries match without regard to case.
        UUID owner = b.getUUID("Owner"); boolean success = false; String v = a.value.trim().toLowerCase(Locale.ROOT);
        // Actions 1 and 2 map to kind 0, 3 and 4 to kind 1, 5 and 6 to kind 2; odd actions add,
        // even ones remove.
        if (a.action >= 1 && a.action <= 6) { int kind = (a.action - 1) / 2; boolean add = (a.action & 1) == 1; if (kind == 0) {
            // Managers are owner-only; a value that is not a UUID is looked up as an online player
            // name from the untrimmed-case input and stored as that player's UUID, and the owner
            // cannot list themselves.
            if (!owner.equals(p.getUUID())) return false; try { v = UUID.fromString(v).toString(); } catch (IllegalArgumentException ex) { ServerPlayer online = p.getServer().getPlayerList().getPlayerByName(a.value.trim()); if (online == null) { p.displayClientMessage(Component.translatable("message.soldarel.park.manager_id"), true); return false; } v = online.getUUID().toString(); } if (v.equals(owner.toString())) return false; }
            // A player entry must be a lowercase name of 1 to 16 letters, digits or underscores,
            // or a lowercase UUID.
            if (kind == 1 && !v.matches("[a-z0-9_]{1,16}|[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) return false;
            // The entity type must be registered and is stored as its normalized id string.
            if (kind == 2) { ResourceLocation id = ResourceLocation.tryParse(v); if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) return false; v = id.toString(); }
            success = d.edit(owner, kind, v, add);
        } else if (a.action == 7 || a.action == 8) { d.toggle(owner, a.action == 7); success = true; }
        else if (a.action == 9 || a.action == 10) { List<ParkData.Facility> fs = bound(p, book); if (a.selected < 0 || a.selected >= fs.size()) return false; ParkData.Facility f = fs.get(a.selected); if (!f.id().toString().equals(a.value)) return false; if (a.action == 9) { if (!owner.equals(p.getUUID())) return false; success = d.disband(owner, f.pos()); }
            else { if (p.distanceToSqr(f.pos().getCenter()) <= 64 && p.serverLevel().hasChunkAt(f.pos()) && p.serverLevel().getBlockEntity(f.pos()) instanceof RingTableBlockEntity table && f.id().equals(table.tableId()) && table.canAccess(p)) { p.openMenu(table); return true; } } }
        else if (a.action == 11 || a.action == 12) { if (!owner.equals(p.getUUID())) return false; List<ParkData.Facility> fs = bound(p, book); if (a.selected < 0 || a.selected >= fs.size()) return false; ParkData.Facility f = fs.get(a.selected); String[] parts = a.value.split("\\|", -1); if (parts.length != (a.action == 11 ? 2 : 3) || !parts[0].equals(f.id().toString()) || d.parkFor(f.id()) == null) return false; if (a.action == 11) success = d.rename(owner, f.id(), parts[1]); else { int opening = ParkData.parseClock(parts[1]), closing = ParkData.parseClock(parts[2]); success = opening >= 0 && closing >= 0 && d.hours(owner, f.id(), opening, closing); } }
        // Branches that did not return early end here, so the client gets a new snapshot even when
        // the edit failed, for example action 10 from more than 8 blocks away.
        sync(p, book, false); return success;
    }

    /**
     * Uses each player's own tickCount, so resends every 40 ticks are not aligned across players.
     */
    @SubscribeEvent public static void tick(PlayerTickEvent.Post e) { if (e.getEntity() instanceof ServerPlayer p && p.tickCount % 40 == 0) { ItemStack book = held(p); if (!book.isEmpty()) sync(p, book, false); } }
    /**
     * Only placements by players in a server level of blocks in the FACILITIES tag are checked;
     * canceled ones show the protected message on the action bar.
     */
    @SubscribeEvent public static void place(BlockEvent.EntityPlaceEvent e) { if (e.getLevel() instanceof ServerLevel l && e.getEntity() instanceof Player p && e.getPlacedBlock().is(AmusementContent.FACILITIES) && !ParkData.get(l).canBuild(p, e.getPos())) { e.setCanceled(true); p.displayClientMessage(Component.translatable("message.soldarel.park.protected"), true); } }
}

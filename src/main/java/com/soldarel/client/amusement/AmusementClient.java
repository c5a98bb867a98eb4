/*
 * Holds the latest amusement-park snapshot from the server, plus the level it arrived in and the
 * player tick it arrived at, and decides whether the snapshot may still be shown or acted on.
 * receive stores the snapshot and then opens or refreshes the handbook screen. valid gates every
 * use: the same snapshot object, the same level and dimension, an age of 0 to 200 ticks, and a
 * token that matches the handbook in hand. send applies per-action rules before forwarding to
 * ParkNetwork. tick drops the snapshot after a level change or after more than 10 ticks without a
 * handbook, and logout clears it.
 */
package com.soldarel.client.amusement;

import com.soldarel.content.amusement.AmusementContent;
import com.soldarel.content.amusement.HandbookItem;
import com.soldarel.content.amusement.ParkData;
import com.soldarel.content.amusement.ParkNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "soldarel", value = Dist.CLIENT)
public final class AmusementClient {
    private static AmusementSnapshot snapshot;
    private static ClientLevel snapshotLevel;
    private static int receivedAt;
    private static int emptyHandTicks;

    private AmusementClient() {}

    public static void receive(CompoundTag tag, boolean open) {
        Minecraft mc = Minecraft.getInstance();
        // Off the client thread, the call is re-queued on it with a copy of the tag, so the queued
        // call never reads the passed tag after this returns.
        if (!mc.isSameThread()) {
            CompoundTag copy = tag.copy();
            mc.execute(() -> receive(copy, open));
            return;
        }
        if (mc.level == null || mc.player == null) return;
        AmusementSnapshot next = AmusementSnapshot.read(tag);
        // A snapshot for another dimension is ignored, and the previous snapshot stays in place.
        if (!next.dimension().equals(mc.level.dimension().location().toString())) return;
        snapshot = next;
        snapshotLevel = mc.level;
        receivedAt = mc.player.tickCount;
        emptyHandTicks = 0;
        // With open set, the handbook screen is replaced. Otherwise only a handbook screen that is
        // already showing gets the new data.
        if (open) mc.setScreen(new AmusementBookScreen(next));
        else if (mc.screen instanceof AmusementBookScreen screen) screen.update(next);
    }

    static AmusementSnapshot current() {
        return snapshot;
    }

    static ItemStack heldBook() {
        Minecraft mc = Minecraft.getInstance();
        // Prefers the main hand over the offhand, and returns EMPTY when there is no player or
        // neither hand holds the book.
        return mc.player == null ? ItemStack.EMPTY : mc.player.getMainHandItem().is(AmusementContent.BOOK.get())
                ? mc.player.getMainHandItem()
                : mc.player.getOffhandItem().is(AmusementContent.BOOK.get()) ? mc.player.getOffhandItem() : ItemStack.EMPTY;
    }

    static boolean valid(AmusementSnapshot view) {
        Minecraft mc = Minecraft.getInstance();
        // The identity check view == snapshot makes a screen's older snapshot invalid once a newer
        // one arrives or clear runs. A negative age also fails.
        return view != null
                && view == snapshot
                && view.token() != null
                && mc.player != null
                && mc.level == snapshotLevel
                && view.dimension().equals(mc.level.dimension().location().toString())
                && mc.player.tickCount - receivedAt >= 0
                && mc.player.tickCount - receivedAt <= 200
                && view.token().equals(HandbookItem.token(heldBook()));
    }

    /** Checks an action against the current snapshot and string bounds before sending it to the server. */
    static boolean send(int action, String value, int selected) {
        Minecraft mc = Minecraft.getInstance();
        AmusementSnapshot view = snapshot;
        if (!valid(view) || mc.player == null || mc.player.isSpectator() || !mc.player.isAlive()) return false;
        // Every action other than 0 needs the park to have an owner.
        if (action != 0 && view.owner() == null) return false;
        // Actions 1, 2, 9, 11 and 12 are allowed only for the owner.
        if ((action == 1 || action == 2 || action == 9 || action == 11 || action == 12)
                && !view.isOwner()) return false;
        // For actions 9 and 10, any given value is replaced by the id of the facility whose
        // snapshot index equals selected.
        if (action == 9 || action == 10) {
            AmusementSnapshot.Facility facility = view.facilities().stream().filter(f -> f.index() == selected).findFirst().orElse(null);
            if (facility == null) return false;
            value = facility.id().toString();
        }
        if (action == 11 || action == 12) {
            AmusementSnapshot.Facility facility = view.facilities().stream().filter(f -> f.index() == selected).findFirst().orElse(null);
            if (facility == null || facility.parkId() == null || value == null) return false;
            // The -1 limit keeps trailing empty fields, so "id|" splits into two parts. Action 11
            // expects id|text, with the text at most 40 code points and the whole value at most
            // 160 chars. Action 12 expects id|open|close, with both clocks parsing to a
            // non-negative value and the whole value at most 100 chars.
            String[] parts = value.split("\\|", -1);
            if (parts.length != (action == 11 ? 2 : 3) || !parts[0].equals(facility.id().toString())) return false;
            if (action == 11
                    && (value.length() > 160 || parts[1].codePointCount(0, parts[1].length()) > 40)) return false;
            if (action == 12
                    && (value.length() > 100 || ParkData.parseClock(parts[1]) < 0 || ParkData.parseClock(parts[2]) < 0)) return false;
        }
        ParkNetwork.sendAction(view.token(), action, value, selected);
        return true;
    }

    public static boolean shouldGlow(Entity entity) {
        // Only merchants of non-suspended facilities are in the set, and the entity must be in the
        // snapshot's level.
        return valid(snapshot) && entity.level() == snapshotLevel && snapshot.merchants().contains(entity.getUUID());
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Any level change, including to null, drops the snapshot.
        if (mc.level != snapshotLevel || mc.player == null) {
            clear();
            return;
        }
        if (heldBook().isEmpty()) {
            // The count resets whenever a book is held or a snapshot is received; on the 11th
            // straight empty-handed tick the snapshot is cleared.
            if (++emptyHandTicks > 10) clear();
        } else {
            emptyHandTicks = 0;
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    private static void clear() {
        snapshot = null;
        snapshotLevel = null;
        emptyHandTicks = 0;
    }

    @SubscribeEvent
    public static void ranges(RenderLevelStageEvent event) {
        AmusementRangeOverlay.render(event);
    }
}

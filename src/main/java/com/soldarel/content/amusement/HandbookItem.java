/*
 * Handbook item that links ring-toss tables into a park, keeping all its state in one compound
 * under KEY inside the stack's custom data. data returns a detached copy that callers edit and
 * then store back with write. A server-side use on a facility block runs bind, which checks
 * ParkData authorisation, records the table, pins the book to that owner and dimension, then syncs
 * the network. Using the book in the air only ensures a token and syncs.
 */
package com.soldarel.content.amusement;

import com.soldarel.content.ringtoss.RingTableBlockEntity;

import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public final class HandbookItem extends Item {
    public static final String KEY = "soldarel:amusement_book";

    public HandbookItem(Item.Properties p) {
        super(p);
    }

    public static CompoundTag data(ItemStack stack) {
        // getCompound yields an empty compound when KEY is absent; the copy means edits never
        // reach the stack until write is called.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getCompound(KEY).copy();
    }
    private static void write(ItemStack stack, CompoundTag t) {
        // Replaces the whole KEY entry, so pass the full compound, not a fragment.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, root -> root.put(KEY, t));
    }

    public static UUID token(ItemStack stack) {
        CompoundTag t = data(stack);
        return t.hasUUID("Token") ? t.getUUID("Token") : null;
    }

    /**
     * Creates the token once and stores it, so later calls return the same UUID.
     */
    public static UUID ensureToken(ItemStack stack) {
        CompoundTag t = data(stack);
        if (!t.hasUUID("Token")) {
            t.putUUID("Token", UUID.randomUUID());
            write(stack, t);
        }
        return t.getUUID("Token");
    }

    public static boolean bind(ServerPlayer player, ItemStack stack, RingTableBlockEntity table) {
        ParkData d = ParkData.get(player.serverLevel());
        if (!d.authorized(table.ownerId(), player)) return false;
        CompoundTag t = data(stack);
        // A book that still has bindings is locked to its owner; with an empty list it may be
        // taken over by another owner, whose id then replaces Owner below.
        if ((t.hasUUID("Owner") && !t.getUUID("Owner").equals(table.ownerId())) && !t.getList("Bindings", 10).isEmpty()) return false;
        // Once set, the dimension stays fixed even after the bindings are emptied.
        String dim = player.level().dimension().location().toString(); if (t.contains("Dimension") && !dim.equals(t.getString("Dimension"))) return false;
        // Type 10 is the NBT compound id, so only compound entries are read.
        ListTag list = t.getList("Bindings", 10);
        boolean found = false;
        // Binding an already known table keeps its existing entry, including its old Pos.
        for (Tag tag : list) if (((CompoundTag) tag).hasUUID("Id") && ((CompoundTag) tag).getUUID("Id").equals(table.tableId())) found = true;
        if (!found) {
            // The 64-entry cap only blocks new tables; re-binding a known table still succeeds.
            if (list.size() >= 64) return false;
            CompoundTag bind = new CompoundTag(); bind.putUUID("Id", table.tableId()); bind.putLong("Pos", table.getBlockPos().asLong()); list.add(bind);
        }
        t.put("Bindings", list); t.putUUID("Owner", table.ownerId()); t.putString("Dimension", dim); if (!t.hasUUID("Token")) t.putUUID("Token", UUID.randomUUID()); write(stack, t);
        // Runs only after the stack is written, registering the table and reactivating it in the
        // park data.
        d.register(table); d.reactivate(table.tableId()); return true;
    }

    @Override public InteractionResult useOn(UseOnContext c) {
        // PASS on non-facility blocks lets their normal interaction proceed.
        if (!c.getLevel().getBlockState(c.getClickedPos()).is(AmusementContent.FACILITIES)) return InteractionResult.PASS;
        // The client reports success so the hand swings; the binding itself runs on the server.
        if (c.getLevel().isClientSide) return InteractionResult.SUCCESS;
        if (c.getPlayer() instanceof ServerPlayer p && c.getLevel().getBlockEntity(c.getClickedPos()) instanceof RingTableBlockEntity table) {
            // The network syncs only after a successful bind, with the flag false, unlike the
            // in-air use.
            boolean ok = bind(p, c.getItemInHand(), table); p.displayClientMessage(Component.translatable("message.soldarel.park." + (ok ? "bound" : "denied")), true); if (ok) ParkNetwork.sync(p, c.getItemInHand(), false); return InteractionResult.CONSUME;
        }
        // A facility block without a ring table entity, or a non-server player, gives FAIL.
        return InteractionResult.FAIL;
    }
    @Override public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Spectators get no token or sync, though the use still reports success.
        if (!level.isClientSide && player instanceof ServerPlayer p && !p.isSpectator()) { ensureToken(stack); ParkNetwork.sync(p, stack, true); }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }
}

/*
 * Connects each player's endorsement profile to server events and to clients. On login and respawn
 * it unlocks the coupon recipe for players who have died and syncs milestones. It also refreshes
 * the stored name and skin and sends that player a full snapshot of bound profiles. Logout
 * broadcasts the player's entry as offline. changed marks the saved ledger dirty, pushes one entry
 * to every online player, and refreshes names and any open coupon menu. Display and tab-list names
 * are replaced by the alias, read from the client view cache on the client and from the ledger on
 * the server.
 */
package com.soldarel.content.drinkalias;

import com.soldarel.Soldarel;
import com.mojang.authlib.properties.Property;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "soldarel")
public final class DrinkEndorsement {
  public static final int SAVE_LEVELS = 5;

  public static boolean hasDied(final Player player) {
    // A player counts as dead only as a ServerPlayer whose death statistic is above zero; a client
    // player or null gives false.
    return player instanceof ServerPlayer serverPlayer
        && serverPlayer.getStats().getValue(Stats.CUSTOM.get(Stats.DEATHS)) > 0;
  }

  public static void unlock(final ServerPlayer player) {
    if (!hasDied(player)) return;
    // The key matches the name under which DrinkEndorsementContent registers the coupon item and
    // recipe serializer.
    player.awardRecipesByKey(List.of(Soldarel.id("drink_alias_coupon")));
    DrinkMilestones.unlocked(player);
  }

  public static DrinkEndorsementData.Profile profile(final ServerPlayer player) {
    // Creates the profile on demand, so this throws IllegalStateException when a new player would
    // exceed the ledger limit.
    return DrinkEndorsementData.get(player.serverLevel()).getOrCreate(player.getUUID());
  }

  public static DrinkEndorsementData.Profile find(final Level level, final ItemStack stack) {
    // Looks up the profile bound to the stack's item id; the result is always null on a client
    // level.
    return level instanceof ServerLevel serverLevel
        ? DrinkEndorsementData.get(serverLevel)
            .byDrink(BuiltInRegistries.ITEM.getKey(stack.getItem()))
        : null;
  }

  public static DrinkEndorsementData.Profile active(
      final Level level, final ItemStack stack) {
    final DrinkEndorsementData.Profile profile = find(level, stack);
    // Returns the profile only while its owner is online. A client level never reaches getServer,
    // because find has already returned null there.
    return profile != null
            && level.getServer().getPlayerList().getPlayer(profile.owner) != null
        ? profile
        : null;
  }

  public static Component name(final Player player) {
    // On the client the alias comes from the synced view cache; a player absent from it keeps the
    // default name.
    if (player.level().isClientSide) {
      final DrinkAliasViews.View view = DrinkAliasViews.byPlayer(player.getUUID());
      return view == null ? null : Component.literal(DrinkEndorsementData.Profile.alias(
          view.nickname()));
    }
    if (player.level() instanceof ServerLevel level) {
      final DrinkEndorsementData.Profile profile =
          DrinkEndorsementData.get(level).byPlayer(player.getUUID());
      // A profile with no bound drink yields null, so the vanilla name stays.
      if (profile != null && !profile.drink.isEmpty()) return Component.literal(profile.alias());
    }
    return null;
  }

  public static void skin(
      final ServerPlayer player, final DrinkEndorsementData.Profile profile) {
    profile.playerName = player.getGameProfile().getName();
    final Property texture =
        player.getGameProfile().getProperties().get("textures").stream()
            .findFirst()
            .orElse(null);
    // Texture values longer than 8192 characters are ignored and the previously stored skin is
    // kept. A missing signature is stored as an empty string so the field stays non-null.
    if (texture != null && texture.value().length() <= 8192) {
      profile.skinValue = texture.value();
      profile.skinSignature = texture.signature() == null ? "" : texture.signature();
    }
  }

  /**
   * Serializes one profile for the State packet; the online flag comes from the caller and is not
   * checked here.
   */
  public static CompoundTag view(
      final DrinkEndorsementData.Profile profile, final boolean online) {
    final CompoundTag tag = new CompoundTag();
    tag.putUUID("Owner", profile.owner);
    tag.putString("PlayerName", profile.playerName);
    tag.putString("Drink", profile.drink);
    tag.putString("Nickname", profile.nickname);
    tag.putString("Skin", profile.skinValue);
    tag.putString("SkinSignature", profile.skinSignature);
    tag.putBoolean("Online", online);
    final ListTag perks = new ListTag();
    profile.perks.forEach(perk -> perks.add(StringTag.valueOf(perk)));
    tag.put("Perks", perks);
    return tag;
  }

  public static void changed(final ServerPlayer player) {
    final DrinkEndorsementData data =
        DrinkEndorsementData.get(player.serverLevel());
    data.setDirty();
    final DrinkEndorsementData.Profile affected = data.byPlayer(player.getUUID());
    // The online flag sent here equals whether a drink is bound, so an unbound profile reaches
    // clients flagged offline.
    if (affected != null) sendOne(player, affected, !affected.drink.isEmpty());
    player.refreshDisplayName();
    player.refreshTabListName();
    // An open coupon menu re-syncs so its screen reflects the new state.
    if (player.containerMenu instanceof DrinkCouponMenu menu) menu.sync();
  }

  private static void sendOne(
      final ServerPlayer context,
      final DrinkEndorsementData.Profile profile,
      final boolean online) {
    final CompoundTag root = new CompoundTag();
    final ListTag entries = new ListTag();
    entries.add(view(profile, online));
    root.put("Entries", entries);
    // This one-entry packet carries no Clear key and goes to every online player, not only the
    // context player.
    for (final ServerPlayer player : context.server.getPlayerList().getPlayers())
      PacketDistributor.sendToPlayer(player, new DrinkAliasNetwork.State(root));
  }

  /** Sends all bound profiles to one player in batches of 16; the first batch clears the client list. */
  private static void snapshot(final ServerPlayer player) {
    ListTag entries = new ListTag();
    boolean clear = true;
    for (final DrinkEndorsementData.Profile profile :
        DrinkEndorsementData.get(player.serverLevel()).profiles()) {
      if (profile.drink.isEmpty()) continue;
      // Each entry's online flag is checked against the current player list.
      entries.add(view(profile, player.server.getPlayerList().getPlayer(profile.owner) != null));
      if (entries.size() == 16) {
        final CompoundTag root = new CompoundTag();
        root.putBoolean("Clear", clear);
        root.put("Entries", entries);
        PacketDistributor.sendToPlayer(player, new DrinkAliasNetwork.State(root));
        entries = new ListTag();
        clear = false;
      }
    }
    // A final packet goes out if entries remain or if no batch was sent, so an empty ledger still
    // sends one Clear packet. For example, 16 bound profiles send one full batch in the loop and
    // nothing here, while 17 profiles add a second packet with one entry.
    if (!entries.isEmpty() || clear) {
      final CompoundTag root = new CompoundTag();
      root.putBoolean("Clear", clear);
      root.put("Entries", entries);
      PacketDistributor.sendToPlayer(player, new DrinkAliasNetwork.State(root));
    }
  }

  @SubscribeEvent
  public static void login(final PlayerEvent.PlayerLoggedInEvent event) {
    if (event.getEntity() instanceof ServerPlayer player) {
      // The skin is refreshed and broadcast before the snapshot is built, so the snapshot already
      // carries the updated name and skin.
      unlock(player);
      DrinkMilestones.sync(player, false);
      final DrinkEndorsementData.Profile profile =
          DrinkEndorsementData.get(player.serverLevel()).byPlayer(player.getUUID());
      if (profile != null) {
        skin(player, profile);
        changed(player);
      }
      snapshot(player);
    }
  }

  @SubscribeEvent
  public static void logout(final PlayerEvent.PlayerLoggedOutEvent event) {
    if (event.getEntity() instanceof ServerPlayer player) {
      final DrinkEndorsementData.Profile profile =
          DrinkEndorsementData.get(player.serverLevel()).byPlayer(player.getUUID());
      // Only bound profiles are broadcast, flagged offline; the ledger entry itself is kept.
      if (profile != null && !profile.drink.isEmpty()) sendOne(player, profile, false);
    }
  }

  @SubscribeEvent
  public static void respawn(final PlayerEvent.PlayerRespawnEvent event) {
    if (event.getEntity() instanceof ServerPlayer player) {
      unlock(player);
      DrinkMilestones.sync(player, false);
      // Unlike login, respawn sends the snapshot before changed and does not refresh the skin.
      snapshot(player);
      changed(player);
    }
  }

  @SubscribeEvent
  public static void display(final PlayerEvent.NameFormat event) {
    final Component name = name(event.getEntity());
    // A null name leaves the event's default display name in place.
    if (name != null) event.setDisplayname(name);
  }

  @SubscribeEvent
  public static void tab(final PlayerEvent.TabListNameFormat event) {
    final Component name = name(event.getEntity());
    if (name != null) event.setDisplayName(name);
  }

  private DrinkEndorsement() {}
}

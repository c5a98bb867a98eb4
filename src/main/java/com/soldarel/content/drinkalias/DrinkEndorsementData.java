/*
 * Keeps one profile per player UUID in the overworld's saved data, plus a reverse index from bound
 * drink id to owner, so each drink has at most one owner. Profiles also record perks, offers, seen
 * perks and first-drink flags. A profile without a drink survives a save only if it has some of
 * that history. load rebuilds both maps from NBT, clamping string lengths and list sizes and
 * dropping entries with bad ids, invalid nicknames or duplicate drinks. Mutators call setDirty so
 * the game writes the data on its next save.
 */
package com.soldarel.content.drinkalias;

import com.soldarel.content.drinkalias.effects.DrinkEligibility;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Persistent endorsement ledger stored with the overworld. */
public final class DrinkEndorsementData extends SavedData {
  /**
   * Caps how many profiles getOrCreate allows and how many owner entries load reads.
   */
  public static final int LIMIT = 16_384;

  public static final class Profile {
    public final UUID owner;
    public String playerName = "";
    public String drink = "";
    public String nickname = "";
    public String skinValue = "";
    public String skinSignature = "";
    public String firstDrink = "";
    public boolean secretToastShown;
    public java.util.List<String> perks = new java.util.ArrayList<>();
    public java.util.List<String> offers = new java.util.ArrayList<>();
    public final java.util.Set<String> seen = new java.util.LinkedHashSet<>();
    public boolean negativeKnown;
    /**
     * Incremented by bind, unbind and a newly noted negative; load restores it and clamps it to at
     * least zero.
     */
    public long revision;

    public Profile(final UUID owner) {
      this.owner = owner;
    }

    public String alias() {
      return alias(nickname);
    }

    /**
     * Counts code points rather than chars, so surrogate pairs are never split. Nicknames of up to
     * five code points keep one code point and longer ones keep three: "Alexander" gives the
     * prefix plus "Ale", and "Bob" gives the prefix plus "B". An empty nickname gives an empty
     * string.
     */
    public static String alias(final String nickname) {
      final int codePoints = nickname.codePointCount(0, nickname.length());
      if (codePoints == 0) return "";
      final int taken = codePoints <= 5 ? 1 : Math.min(3, codePoints);
      return "牢" + nickname.substring(0, nickname.offsetByCodePoints(0, taken));
    }
  }

  private final Map<UUID, Profile> owners = new LinkedHashMap<>();
  /**
   * Keyed by drink id string; bind, unbind and load keep it in step with each profile's drink
   * field.
   */
  private final Map<String, UUID> drinks = new HashMap<>();
  private final Set<String> nativeNegativeDrinks = new java.util.HashSet<>();

  /**
   * True if the drink was noted negative before or is known negative for its item; an unparseable
   * id gives false.
   */
  public boolean nativeNegative(final String drink) {
    final net.minecraft.resources.ResourceLocation id =
        net.minecraft.resources.ResourceLocation.tryParse(drink);
    if (id == null)
      return false;
    return nativeNegativeDrinks.contains(drink)
        || DrinkEligibility.knownNegative(
            new net.minecraft.world.item.ItemStack(
                net.minecraft.core.registries.BuiltInRegistries.ITEM.get(id)));
  }

  public void noteNativeNegative(final net.minecraft.world.item.ItemStack stack) {
    final String id = net.minecraft.core.registries.BuiltInRegistries.ITEM
        .getKey(stack.getItem())
        .toString();
    // The set stops growing at 8192 ids, and dirty is set only when an id is actually added.
    if (nativeNegativeDrinks.size() < 8_192 && nativeNegativeDrinks.add(id)) setDirty();
    final Profile profile =
        byDrink(net.minecraft.core.registries.BuiltInRegistries.ITEM
            .getKey(stack.getItem()));
    if (profile != null && !profile.negativeKnown) {
      profile.negativeKnown = true;
      profile.revision++;
      // With exactly one perk chosen, pending offers are cleared; load shows that the offer pool
      // depends on negativeKnown.
      if (profile.perks.size() == 1) profile.offers.clear();
      setDirty();
    }
  }

  public static DrinkEndorsementData get(final ServerLevel level) {
    // Always uses the overworld's storage, so all dimensions share one ledger under a single name.
    return level.getServer()
        .overworld()
        .getDataStorage()
        .computeIfAbsent(
            new SavedData.Factory<>(DrinkEndorsementData::new, DrinkEndorsementData::load),
            "soldarel_drink_endorsements");
  }

  public Profile byPlayer(final UUID owner) {
    return owners.get(owner);
  }

  public Profile byDrink(final net.minecraft.resources.ResourceLocation drinkId) {
    final UUID owner = drinks.get(drinkId.toString());
    // An index entry without a matching profile also yields null.
    return owner == null ? null : owners.get(owner);
  }

  public Collection<Profile> profiles() {
    // Read-only view of the profiles in insertion order.
    return java.util.Collections.unmodifiableCollection(owners.values());
  }

  public Profile getOrCreate(final UUID owner) {
    // An existing owner is returned even when the ledger is full; only a new owner past LIMIT
    // throws.
    if (!owners.containsKey(owner) && owners.size() >= LIMIT)
      throw new IllegalStateException("Drink endorsement ledger is full");
    return owners.computeIfAbsent(owner, Profile::new);
  }

  public void bind(
      final Profile profile, final String drink, final String nickname) {
    // Rebinding the owner's own drink is allowed; another owner's drink throws before anything
    // changes.
    final UUID current = drinks.get(drink);
    if (current != null && !current.equals(profile.owner))
      throw new IllegalStateException("Drink already endorsed");
    // The two-argument remove drops the old index entry only if it still points to this owner.
    if (!profile.drink.isEmpty()) drinks.remove(profile.drink, profile.owner);
    profile.drink = drink;
    profile.nickname = nickname;
    drinks.put(drink, profile.owner);
    profile.revision++;
    setDirty();
  }

  public boolean unbind(final Profile profile) {
    // Refuses a profile object not held in this ledger, or one already unbound. Perks and offers
    // are cleared but seen is kept, so the history survives.
    if (owners.get(profile.owner) != profile || profile.drink.isEmpty()) return false;
    drinks.remove(profile.drink, profile.owner);
    profile.drink = "";
    profile.nickname = "";
    profile.negativeKnown = false;
    profile.perks.clear();
    profile.offers.clear();
    profile.revision++;
    setDirty();
    return true;
  }

  public static boolean validNickname(final String nickname) {
    if (nickname == null || nickname.isBlank()) return false;
    // Both limits apply: at most 64 UTF-16 chars and at most 32 code points.
    if (nickname.length() > 64 || nickname.codePointCount(0, nickname.length()) > 32)
      return false;
    // Any unpaired surrogate fails. A high surrogate must be followed by a low one, which the
    // extra increment skips over.
    for (int index = 0; index < nickname.length(); ++index) {
      final char next = nickname.charAt(index);
      if (Character.isHighSurrogate(next)) {
        if (++index >= nickname.length()
            || !Character.isLowSurrogate(nickname.charAt(index))) {
          return false;
        }
      } else if (Character.isLowSurrogate(next)) return false;
    }
    // Rejects control characters, the formatting sign and some bidirectional overrides.
    return nickname.codePoints().noneMatch(codePoint ->
        Character.isISOControl(codePoint)
            || codePoint == 167
            || codePoint == 127
            || codePoint == 0x202E
            || codePoint == 0x202D
            || (codePoint >= 0x2066 && codePoint <= 0x2069));
  }

  private static String bounded(
      final CompoundTag tag, final String key, final int limit) {
    final String value = tag.getString(key);
    // Overlong values become empty rather than truncated.
    return value.length() <= limit ? value : "";
  }

  public static DrinkEndorsementData load(
      final CompoundTag tag, final net.minecraft.core.HolderLookup.Provider ignored) {
    final DrinkEndorsementData data = new DrinkEndorsementData();
    // Type 8 is the NBT string tag and 10 the compound tag; a list stored with another type reads
    // as empty.
    final net.minecraft.nbt.ListTag negatives = tag.getList("NativeNegativeDrinks", 8);
    for (int index = 0; index < Math.min(8_192, negatives.size()); ++index) {
      final String id = negatives.getString(index);
      if (id.length() <= 256
          && net.minecraft.resources.ResourceLocation.tryParse(id) != null)
        data.nativeNegativeDrinks.add(id);
    }
    ListTag owners = tag.getList("Owners", 10);
    for (int index = 0; index < Math.min(LIMIT, owners.size()); ++index) {
      final CompoundTag entry = owners.getCompound(index);
      if (!entry.hasUUID("Owner")) continue;
      final Profile profile = new Profile(entry.getUUID("Owner"));
      profile.drink = bounded(entry, "Drink", 256);
      profile.nickname = bounded(entry, "Nickname", 64);
      profile.playerName = bounded(entry, "PlayerName", 64);
      profile.firstDrink = bounded(entry, "FirstDrink", 256);
      if (!profile.firstDrink.isEmpty() && net.minecraft.resources.ResourceLocation
          .tryParse(profile.firstDrink) == null)
        profile.firstDrink = "";
      profile.secretToastShown = entry.getBoolean("SecretToastShown");
      // A profile with neither drink nor nickname is kept only as history, if it has seen perks, a
      // first drink or the toast flag, and it never enters the drink index.
      final boolean peaceful = profile.drink.isEmpty() && profile.nickname.isEmpty();
      final ListTag collection = entry.getList("Seen", 8);
      // Only the first 32 seen entries are read, and each must appear in a tier 1 to 3 catalogue.
      for (int pick = 0;
          pick < Math.min(32, collection.size());
          ++pick) {
        final String perk = collection.getString(pick);
        if (java.util.stream.IntStream.rangeClosed(1, 3)
            .anyMatch(tier -> DrinkPerks.catalogue(tier, true).contains(perk)))
          profile.seen.add(perk);
      }
      if (peaceful) {
        if (!profile.seen.isEmpty() || !profile.firstDrink.isEmpty()
            || profile.secretToastShown)
          data.owners.putIfAbsent(profile.owner, profile);
        continue;
      }
      // A bound entry is dropped whole if its drink id is unparseable, its nickname invalid or its
      // drink already claimed, so the earliest entry in list order wins.
      if (peaceful
          || net.minecraft.resources.ResourceLocation.tryParse(profile.drink) == null
          || !validNickname(profile.nickname) || data.drinks.containsKey(profile.drink))
        continue;
      // A later entry with an owner UUID already loaded is skipped too.
      if (data.owners.containsKey(profile.owner)) continue;
      profile.skinValue = bounded(entry, "Skin", 8_192);
      profile.skinSignature = bounded(entry, "SkinSignature", 4_096);
      // negativeKnown is recomputed from the negative set read above, not from the saved
      // NegativeKnown flag, so that set must be loaded first.
      profile.negativeKnown = data.nativeNegative(profile.drink);
      profile.revision = Math.max(0, entry.getLong("Revision"));
      final ListTag perks = entry.getList("Perks", 8);
      // Perks are read in tier order, so entry i must belong to tier i+1. The first mismatch stops
      // reading, so a bad tier-2 perk also drops tier 3.
      for (int index2 = 0; index2 < Math.min(3, perks.size()); ++index2) {
        final String perk = perks.getString(index2);
        if (!DrinkPerks.catalogue(index2 + 1, true).contains(perk)) break;
        profile.perks.add(perk);
      }
      final ListTag offers = entry.getList("Offers", 8);
      // At most two distinct offers are kept, each from the pool of the tier after the loaded
      // perks; with two perks loaded, for example, offers must come from pool 3.
      for (int index3 = 0; index3 < Math.min(2, offers.size());
          ++index3) {
        final String offer = offers.getString(index3);
        if (DrinkPerks.pool(profile.perks.size() + 1, profile.negativeKnown)
                .contains(offer)
            && !profile.offers.contains(offer))
          profile.offers.add(offer);
      }
      // Loaded perks and offers are added to seen so they count as history.
      profile.seen.addAll(profile.perks);
      profile.seen.addAll(profile.offers);
      data.owners.put(profile.owner, profile);
      data.drinks.put(profile.drink, profile.owner);
    }
    return data;
  }

  @Override
  public CompoundTag save(final CompoundTag tag, final net.minecraft.core.HolderLookup.Provider ignored) {
    final ListTag owners = new ListTag();
    for (final Profile profile : this.owners.values()) {
      // Unbound profiles with no history are skipped, which mirrors the history rule in load.
      if (profile.drink.isEmpty() && profile.seen.isEmpty()
          && profile.firstDrink.isEmpty() && !profile.secretToastShown) continue;
      final CompoundTag entry = new CompoundTag();
      entry.putUUID("Owner", profile.owner);
      entry.putString("Drink", profile.drink);
      entry.putString("Nickname", profile.nickname);
      entry.putString("PlayerName", profile.playerName);
      entry.putString("Skin", profile.skinValue);
      entry.putString("SkinSignature", profile.skinSignature);
      entry.putBoolean("NegativeKnown", profile.negativeKnown);
      entry.putLong("Revision", profile.revision);
      entry.putString("FirstDrink", profile.firstDrink);
      entry.putBoolean("SecretToastShown", profile.secretToastShown);
      final ListTag collection = new ListTag();
      profile.seen.forEach(
          perk -> collection.add(net.minecraft.nbt.StringTag.valueOf(perk)));
      entry.put("Seen", collection);
      final ListTag perks = new ListTag();
      profile.perks.forEach(
          perk -> perks.add(net.minecraft.nbt.StringTag.valueOf(perk)));
      entry.put("Perks", perks);
      final ListTag offers = new ListTag();
      profile.offers.forEach(
          offer -> offers.add(net.minecraft.nbt.StringTag.valueOf(offer)));
      entry.put("Offers", offers);
      owners.add(entry);
    }
    // Owners are written in map insertion order, which load relies on to resolve duplicate drinks.
    tag.put("Owners", owners);
    final ListTag negatives = new ListTag();
    nativeNegativeDrinks.forEach(
        id -> negatives.add(net.minecraft.nbt.StringTag.valueOf(id)));
    tag.put("NativeNegativeDrinks", negatives);
    return tag;
  }
}

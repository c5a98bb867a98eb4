/*
 * Keeps per-level saved records of owned amusement facilities and groups them into parks, with
 * each owner's access policy, guard entries and per-park name and opening-hours profiles. Tables
 * report themselves through register and remove, and each change reruns rebuild, which clusters
 * facilities, suspends members of parks that fell apart and maps each park onto a settings
 * profile. Area queries such as at, canBuild and inArea read the cached park list, so they see
 * only the last rebuild. save and load mirror each other as NBT lists, and load ends with a
 * rebuild that recomputes parks rather than storing them.
 */
package com.soldarel.content.amusement;

import com.soldarel.content.ringtoss.RingTableBlockEntity;
import com.soldarel.content.ringtoss.RingTrader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

public final class ParkData extends SavedData {
	public record Facility(UUID id, UUID owner, BlockPos pos, @Nullable UUID merchant, long turnover) {}
	public record Park(UUID owner, List<Facility> facilities) {}
	private record Guard(UUID owner, BlockPos home) {}

	/**
	 * Keyed by block position with insertion order kept, so rebuild seeds groups and lists parks
	 * in registration order.
	 */
	private final Map<BlockPos, Facility> facilities = new LinkedHashMap<>();
	/**
	 * Block registry key per facility id; facilityKind falls back to the ring toss table key when
	 * none is stored.
	 */
	private final Map<UUID, String> kinds = new java.util.HashMap<>();
	/**
	 * One policy per owner, created lazily by policy(), so even a read-only lookup adds a default
	 * entry that save will write out.
	 */
	private final Map<UUID, Policy> policies = new java.util.HashMap<>();
	private final Map<UUID, Guard> guards = new LinkedHashMap<>();
	/**
	 * Facility ids left out of grouping until reactivate clears them; rebuild ignores them when
	 * forming parks.
	 */
	private final Set<UUID> suspended = new HashSet<>();
	/**
	 * Name and hours settings keyed by profile id; membership maps facility id to profile id, and
	 * rebuild drops profiles that no membership points to.
	 */
	private final Map<UUID, Profile> profiles = new LinkedHashMap<>();
	private final Map<UUID, UUID> membership = new java.util.HashMap<>();
	/**
	 * Ids of facilities in a park after the last rebuild; profile() answers only for these, so
	 * loose or suspended facilities read as unnamed, zero hours and always open.
	 */
	private final Set<UUID> activeParkMembers = new HashSet<>();
	/**
	 * Bumped by each settings change and each rebuild so readers can detect changes; it is not
	 * saved.
	 */
	private long settingsRevision;
	private static final class Profile {
		final UUID id, owner; String name = ""; int open, close;
		Profile(UUID id, UUID owner) { this.id = id; this.owner = owner; }
		/**
		 * Copies name and hours under a fresh random id, used when a split park needs its own
		 * profile.
		 */
		Profile fork() { Profile p = new Profile(UUID.randomUUID(), owner); p.name = name; p.open = open; p.close = close; return p; }
	}
	private List<Park> parks = List.of();
	private static final class Policy {
		final Set<String> managers = new LinkedHashSet<>(), players = new LinkedHashSet<>(), entities = new LinkedHashSet<>();
		boolean breaking = true, attacking = true;
	}
	/**
	 * Returns the single instance stored under this key in the level's data storage, loading it or
	 * creating an empty one on first use.
	 */
	public static ParkData get(ServerLevel level) {
		return level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(ParkData::new, ParkData::load), "soldarel_amusement_parks");
	}
	private Policy policy(UUID owner) { return policies.computeIfAbsent(owner, k -> new Policy()); }

	public @Nullable Facility facility(BlockPos pos) { return facilities.get(pos); }
	public Collection<Facility> facilities() { return List.copyOf(facilities.values()); }
	public String facilityKind(UUID facility) { return kinds.getOrDefault(facility, "soldarel:ringtoss_table"); }
	public List<Park> parks() { return parks; }
	/**
	 * Linear scan of the cached parks; null when the facility is not in any park.
	 */
	public @Nullable Park parkFor(UUID facility) { return parks.stream().filter(p -> p.facilities().stream().anyMatch(f -> f.id().equals(facility))).findFirst().orElse(null); }
	private @Nullable Profile profile(UUID facility) { return activeParkMembers.contains(facility) ? profiles.get(membership.get(facility)) : null; }
	public @Nullable UUID parkId(UUID facility) { Profile p = profile(facility); return p == null ? null : p.id; }
	public @Nullable String parkName(UUID facility) { Profile p = profile(facility); return p == null ? null : p.name; }
	public int opening(UUID facility) { Profile p = profile(facility); return p == null ? 0 : p.open; }
	public int closing(UUID facility) { Profile p = profile(facility); return p == null ? 0 : p.close; }
	public long settingsRevision() { return settingsRevision; }
	public boolean isOpen(UUID facility, long dayTime) {
		Profile p = profile(facility);
		// Equal opening and closing ticks, including the 0/0 default, mean open all day.
		if(p == null || p.open == p.close) return true;
		int t = Math.floorMod(dayTime, 24000);
		// When open is after close the window wraps midnight, e.g. open 13000 and close 1000 give
		// open at t=500 and t=20000 but closed at t=5000.
		return p.open < p.close ? t >= p.open && t < p.close : t >= p.open || t < p.close;
	}
	public boolean rename(UUID owner, UUID facility, String name) {
		Profile p = profile(facility); if(p == null || !p.owner.equals(owner) || name == null) return false;
		// Stripped names must be at most 40 code points with no control characters, code point 167
		// or '|', the same rules load applies.
		name = name.strip(); if(name.codePointCount(0, name.length()) > 40 || name.codePoints().anyMatch(c -> Character.isISOControl(c) || c == 167 || c == '|')) return false;
		if(!p.name.equals(name)) { p.name = name; settingsRevision++; setDirty(); }
		return true;
	}
	public boolean hours(UUID owner, UUID facility, int open, int close) {
		// Only the park owner may set hours, and each bound must be a day-time tick in 0..23999.
		Profile p = profile(facility); if(p == null || !p.owner.equals(owner) || open < 0 || open >= 24000 || close < 0 || close >= 24000) return false;
		if(p.open != open || p.close != close) { p.open = open; p.close = close; settingsRevision++; setDirty(); }
		return true;
	}
	public static int parseClock(String value) {
		if(value == null || !value.matches("(?:[01]?[0-9]|2[0-3]):[0-5][0-9]")) return -1;
		String[] parts = value.split(":"); int minutes = Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
		// Shifts so 06:00 maps to tick 0 and rounds to the nearest tick: 12:30 gives 750 minutes,
		// (750000+30)/60 = 12500, minus 6000 = 6500; 00:00 gives 18000. Returns -1 for text that
		// is not a valid 24-hour H:MM or HH:MM.
		return Math.floorMod((minutes * 1000 + 30) / 60 - 6000, 24000);
	}
	public static String displayClock(int tick) {
		// Inverse of parseClock: 6500 ticks gives 390 minutes plus 360 = 750, printed as 12:30;
		// 18000 wraps to 00:00.
		int minutes = Math.floorMod((int) Math.round(Math.floorMod(tick, 24000) * 60D / 1000D) + 360, 1440);
		return String.format(java.util.Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60);
	}
	public boolean suspended(UUID id) { return suspended.contains(id); }
	/**
	 * Managers are stored as UUID strings, so a name entry in the managers list never matches
	 * here.
	 */
	public boolean isManager(UUID owner, UUID player) { return owner != null && (owner.equals(player) || policy(owner).managers.contains(player.toString())); }
	public boolean authorized(UUID owner, Player player) { return !player.isSpectator() && isManager(owner, player.getUUID()); }
	public boolean punishBreaking(UUID owner) { return policy(owner).breaking; }
	public boolean punishAttacking(UUID owner) { return policy(owner).attacking; }
	public boolean blacklisted(UUID owner, LivingEntity entity) {
		// A player may be listed by UUID string or by lower-cased name, and the owner and managers
		// are never blacklisted; other entities match by entity type registry key.
		if(entity instanceof Player p) return !isManager(owner, p.getUUID()) && (policy(owner).players.contains(p.getUUID().toString()) || policy(owner).players.contains(p.getGameProfile().getName().toLowerCase(java.util.Locale.ROOT)));
		return policy(owner).entities.contains(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString());
	}
	/**
	 * Kind 0 selects managers, 1 players and any other value entities; a copy is returned so
	 * callers cannot change the policy.
	 */
	public Set<String> entries(UUID owner, int kind) { Policy p = policy(owner); return Set.copyOf(kind == 0 ? p.managers : kind == 1 ? p.players : p.entities); }
	public boolean edit(UUID owner, int kind, String value, boolean add) {
		Policy p = policy(owner); Set<String> target = kind == 0 ? p.managers : kind == 1 ? p.players : p.entities;
		// Values must be non-blank and at most 100 characters, and adding stops at 128 entries,
		// the same limits read enforces on load.
		if(value.isBlank() || value.length() > 100 || add && target.size() >= 128) return false;
		boolean changed = add ? target.add(value) : target.remove(value); if(changed) setDirty(); return changed;
	}
	/**
	 * Flips the breaking flag when breaking is true, otherwise the attacking flag; both default to
	 * true.
	 */
	public void toggle(UUID owner, boolean breaking) { Policy p = policy(owner); if(breaking) p.breaking = !p.breaking; else p.attacking = !p.attacking; setDirty(); }
	/**
	 * Tables without an owner are never recorded.
	 */
	public void register(RingTableBlockEntity table) {
		if(table.ownerId() == null) return; RingTrader trader = table.trader();
		Facility next = new Facility(table.tableId(), table.ownerId(), table.getBlockPos().immutable(), trader == null ? null : trader.getUUID(), table.turnover());
		String kind = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(table.getBlockState().getBlock()).toString();
		// Map.put returns the previous kind, so the data is marked dirty only when the kind is new
		// or changed.
		if(!kind.equals(kinds.put(next.id(), kind))) setDirty();
		Facility old = facilities.put(next.pos(), next);
		// When the table at this position keeps its id and owner, only the stored copy inside its
		// park is swapped and grouping is left alone; otherwise a full rebuild runs and may
		// dissolve parks.
		if(!next.equals(old)) { setDirty(); if(old != null && old.id().equals(next.id()) && old.owner().equals(next.owner())) parks = parks.stream().map(p -> new Park(p.owner(), p.facilities().stream().map(f -> f.id().equals(next.id()) ? next : f).toList())).toList(); else rebuild(true); }
	}
	/**
	 * The removed id is suspended and loses its membership, then rebuild with dissolve suspends
	 * any old park members that no longer form a park.
	 */
	public void remove(BlockPos pos) { Facility removed = facilities.remove(pos); if(removed != null) { suspended.add(removed.id()); membership.remove(removed.id()); kinds.remove(removed.id()); rebuild(true); setDirty(); } }
	public void reactivate(UUID id) { if(suspended.remove(id)) { rebuild(false); setDirty(); } }
	/**
	 * Suspends every member of the owner's park that has a facility at the given position; returns
	 * false if no such park exists.
	 */
	public boolean disband(UUID owner, BlockPos at) { for(Park p : parks) if(p.owner().equals(owner) && p.facilities().stream().anyMatch(f -> f.pos().equals(at))) { for(Facility f : p.facilities()) suspended.add(f.id()); rebuild(false); setDirty(); return true; } return false; }
	private void rebuild(boolean dissolve) {
		// Grouping is over non-suspended facilities only, in map order; the first remaining
		// facility seeds each group.
		List<Park> old = parks; ArrayList<Park> next = new ArrayList<>(); LinkedHashSet<Facility> remaining = new LinkedHashSet<>(facilities.values().stream().filter(f -> !suspended(f.id())).toList()); while(!remaining.isEmpty()) {
			Facility first = remaining.iterator().next(); remaining.remove(first); ArrayList<Facility> group = new ArrayList<>(); group.add(first);
			// Breadth-first growth: a facility joins when it has the same owner and is within
			// squared distance 1024 (32 blocks) of any member already in the group, so chains can
			// span far more than 32 blocks.
			for(int i = 0; i < group.size(); i++) { Facility node = group.get(i); for(Iterator<Facility> iter = remaining.iterator(); iter.hasNext();) { Facility other = iter.next(); if(node.owner().equals(other.owner()) && node.pos().distSqr(other.pos()) <= 1024) { group.add(other); iter.remove(); } } }
			// Groups of fewer than three facilities form no park, and their members stay
			// unsuspended unless dissolve is set.
			if(group.size() >= 3) next.add(new Park(first.owner(), List.copyOf(group)));
		}
		// Facilities that were in a park before and are in none now get suspended, so a park
		// shrinking from three to two suspends the two left over.
		if(dissolve) { Set<UUID> active = new HashSet<>(); next.forEach(p -> p.facilities().forEach(f -> active.add(f.id()))); for(Park p : old) for(Facility f : p.facilities()) if(!active.contains(f.id())) suspended.add(f.id()); }
		parks = List.copyOf(next); activeParkMembers.clear(); parks.forEach(p -> p.facilities().forEach(f -> activeParkMembers.add(f.id())));
		Set<UUID> used = new HashSet<>();
		// Each park takes the owner's profile shared by most of its members, ties broken by UUID
		// string. If a split leaves two parks wanting the same profile, the later one forks a
		// copy, e.g. a park of six splitting into two threes: the first keeps profile P and the
		// second gets a new id with P's name and hours. A park with no matching profile gets a
		// fresh blank one.
		for(Park park : parks) { Map<UUID, Integer> overlaps = new java.util.HashMap<>(); for(Facility f : park.facilities()) { UUID id = membership.get(f.id()); Profile p = profiles.get(id); if(p != null && p.owner.equals(park.owner())) overlaps.merge(id, 1, Integer::sum); } List<UUID> candidates = overlaps.keySet().stream().sorted(Comparator.<UUID>comparingInt(id -> -overlaps.get(id)).thenComparing(UUID::toString)).toList(); Profile selected = null; for(UUID id : candidates) if(!used.contains(id)) { selected = profiles.get(id); break; } if(selected == null) selected = candidates.isEmpty() ? new Profile(UUID.randomUUID(), park.owner()) : profiles.get(candidates.getFirst()).fork(); profiles.put(selected.id, selected); used.add(selected.id); for(Facility f : park.facilities()) membership.put(f.id(), selected.id); }
		// Profiles still referenced by memberships of suspended facilities survive here and are
		// reused when those facilities rejoin.
		profiles.keySet().retainAll(new HashSet<>(membership.values()));
		settingsRevision++;
	}
	private static double segmentDistance(BlockPos pos, BlockPos a, BlockPos b) {
		Vec3 point = pos.getCenter(), start = a.getCenter(), line = b.getCenter().subtract(start);
		// Projects the point onto segment a-b, with t clamped to 0..1, and returns the squared
		// distance to that nearest point; a zero-length segment uses a.
		double d = line.lengthSqr(), t = d == 0 ? 0 : Math.clamp(point.subtract(start).dot(line) / d, 0, 1);
		return point.distanceToSqr(start.add(line.scale(t)));
	}
	public @Nullable Park at(BlockPos pos, boolean buffer) {
		for(Park park : parks) if(contains(park, pos, buffer)) return park;
		return null;
	}
	/**
	 * A park covers positions within the radius, 16 blocks or 24 with buffer, of any member, or of
	 * the segment between two members that are within 32 blocks of each other.
	 */
	private static boolean contains(Park park, BlockPos pos, boolean buffer) {
		double radius = buffer ? 24 : 16; List<Facility> list = park.facilities();
		for(int i = 0; i < list.size(); i++) { Facility a = list.get(i); if(a.pos().distSqr(pos) <= radius * radius) return true; for(int j = i + 1; j < list.size(); j++) { Facility b = list.get(j); if(a.pos().distSqr(b.pos()) <= 1024 && segmentDistance(pos, a.pos(), b.pos()) <= radius * radius) return true; } }
		return false;
	}
	/**
	 * Building is refused inside the buffered area of any park whose owner does not authorize the
	 * player, including any spectator.
	 */
	public boolean canBuild(Player player, BlockPos pos) { return parks.stream().noneMatch(p -> contains(p, pos, true) && !authorized(p.owner(), player)); }
	public boolean inArea(UUID owner, BlockPos pos) {
		if(parks.stream().anyMatch(p -> p.owner().equals(owner) && contains(p, pos, false))) return true;
		// Outside parks, a lone non-suspended facility still claims squared distance 256, that is
		// 16 blocks, around itself for its owner.
		return facilities.values().stream().anyMatch(f -> owner.equals(f.owner()) && !suspended(f.id()) && f.pos().distSqr(pos) <= 256);
	}

	public void guard(UUID id, UUID owner, BlockPos home, boolean add) {
		// Storing an identical guard again changes nothing, so it does not mark the data dirty.
		if(add) { Guard next = new Guard(owner, home.immutable()); if(next.equals(guards.put(id, next))) return; }
		else if(guards.remove(id) == null) return;
		setDirty();
	}
	public List<UUID> guards(UUID owner) { return guards.entrySet().stream().filter(e -> e.getValue().owner.equals(owner)).map(Map.Entry::getKey).toList(); }
	private static ListTag strings(Collection<String> values) { ListTag out = new ListTag(); values.forEach(v -> out.add(StringTag.valueOf(v))); return out; }
	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
		ListTag fs = new ListTag(); for(Facility f : facilities.values()) {
			// Turnover is stored under the Revenue key, and the kind is written through
			// facilityKind, so facilities without a recorded kind save the default.
			CompoundTag t = new CompoundTag(); t.putUUID("Id", f.id()); t.putUUID("Owner", f.owner()); t.putLong("Pos", f.pos().asLong()); t.putString("Kind", facilityKind(f.id())); if(f.merchant() != null) t.putUUID("Merchant", f.merchant()); t.putLong("Revenue", f.turnover()); fs.add(t);
		} tag.put("Facilities", fs);
		ListTag ps = new ListTag(); policies.forEach((id, p) -> { CompoundTag t = new CompoundTag(); t.putUUID("Owner", id); t.put("Managers", strings(p.managers)); t.put("Players", strings(p.players)); t.put("Entities", strings(p.entities)); t.putBoolean("Break", p.breaking); t.putBoolean("Attack", p.attacking); ps.add(t); }); tag.put("Policies", ps);
		ListTag gs = new ListTag(); guards.forEach((id, g) -> { CompoundTag t = new CompoundTag(); t.putUUID("Id", id); t.putUUID("Owner", g.owner); t.putLong("Home", g.home.asLong()); gs.add(t); }); tag.put("Guards", gs);
		// Suspended ids are stored as strings; load skips any that fail to parse.
		tag.put("Suspended", strings(suspended.stream().map(UUID::toString).toList()));
		ListTag profilesTag = new ListTag(); profiles.values().forEach(p -> { CompoundTag t = new CompoundTag(); t.putUUID("Id", p.id); t.putUUID("Owner", p.owner); t.putString("Name", p.name); t.putInt("Open", p.open); t.putInt("Close", p.close); profilesTag.add(t); }); tag.put("ParkProfiles", profilesTag);
		ListTag members = new ListTag(); membership.forEach((facility, profile) -> { CompoundTag t = new CompoundTag(); t.putUUID("Facility", facility); t.putUUID("Profile", profile); members.add(t); }); tag.put("ParkMemberships", members);
		return tag;
	}
	public static ParkData load(CompoundTag tag, HolderLookup.Provider lookup) {
		ParkData d = new ParkData();
		// Entries without an id or owner are dropped, and negative revenue is clamped to zero.
		for(Tag v : tag.getList("Facilities", Tag.TAG_COMPOUND)) { CompoundTag t = (CompoundTag) v; if(!t.hasUUID("Id") || !t.hasUUID("Owner")) continue; Facility f = new Facility(t.getUUID("Id"), t.getUUID("Owner"), BlockPos.of(t.getLong("Pos")), t.hasUUID("Merchant") ? t.getUUID("Merchant") : null, Math.max(0, t.getLong("Revenue"))); d.facilities.put(f.pos(), f); }
		// A missing Break or Attack flag loads as true, matching the Policy defaults.
		for(Tag v : tag.getList("Policies", Tag.TAG_COMPOUND)) { CompoundTag t = (CompoundTag) v; if(!t.hasUUID("Owner")) continue; Policy p = d.policy(t.getUUID("Owner")); read(t, "Managers", p.managers); read(t, "Players", p.players); read(t, "Entities", p.entities); p.breaking = !t.contains("Break") || t.getBoolean("Break"); p.attacking = !t.contains("Attack") || t.getBoolean("Attack"); }
		for(Tag v : tag.getList("Guards", Tag.TAG_COMPOUND)) { CompoundTag t = (CompoundTag) v; if(t.hasUUID("Id") && t.hasUUID("Owner")) d.guards.put(t.getUUID("Id"), new Guard(t.getUUID("Owner"), BlockPos.of(t.getLong("Home")))); }
		for(Tag v : tag.getList("Suspended", Tag.TAG_STRING)) try { d.suspended.add(UUID.fromString(v.getAsString())); } catch(IllegalArgumentException ignored) {}
		// Names failing the rename rules load as empty, and hours are wrapped into 0..23999.
		for(Tag v : tag.getList("ParkProfiles", Tag.TAG_COMPOUND)) { CompoundTag t = (CompoundTag) v; if(!t.hasUUID("Id") || !t.hasUUID("Owner")) continue; Profile p = new Profile(t.getUUID("Id"), t.getUUID("Owner")); String name = t.getString("Name"); if(name.codePointCount(0, name.length()) <= 40 && name.codePoints().noneMatch(c -> Character.isISOControl(c) || c == 167 || c == '|')) p.name = name; p.open = Math.floorMod(t.getInt("Open"), 24000); p.close = Math.floorMod(t.getInt("Close"), 24000); d.profiles.put(p.id, p); }
		// Profiles are read first so memberships pointing to an unknown profile can be discarded.
		for(Tag v : tag.getList("ParkMemberships", Tag.TAG_COMPOUND)) { CompoundTag t = (CompoundTag) v; if(t.hasUUID("Facility") && t.hasUUID("Profile") && d.profiles.containsKey(t.getUUID("Profile"))) d.membership.put(t.getUUID("Facility"), t.getUUID("Profile")); }
		// A second pass over Facilities reads kinds; an empty Kind is skipped, which leaves
		// facilityKind on its default.
		for(Tag v : tag.getList("Facilities", Tag.TAG_COMPOUND)) { CompoundTag t = (CompoundTag) v; if(t.hasUUID("Id") && !t.getString("Kind").isEmpty()) d.kinds.put(t.getUUID("Id"), t.getString("Kind")); }
		// Parks are recomputed without dissolving, so loading never suspends facilities on its
		// own.
		d.rebuild(false); return d;
	}
	/**
	 * Caps each list at 128 entries and skips strings longer than 100 characters, matching the
	 * limits in edit.
	 */
	private static void read(CompoundTag t, String key, Set<String> out) { for(Tag v : t.getList(key, Tag.TAG_STRING)) if(out.size() < 128 && v.getAsString().length() <= 100) out.add(v.getAsString()); }
}

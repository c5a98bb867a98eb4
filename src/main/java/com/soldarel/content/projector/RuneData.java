/*
 * Captures a mob into a rune's custom data and reads it back in three forms: a filtered entity
 * state, a fuller Complete state, and a small Preview for display. Every read passes through valid
 * or bounded, so an oversized, deeply nested or unknown-id tag, or one naming a player or ender
 * dragon, comes back as an empty tag. Capture saves the mob, filters the result, resets health to
 * maximum and records combat stats, then writes all three forms under a Version 2 root. A cooldown
 * end time is stored next to them on the same root.
 */
package com.soldarel.content.projector;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** Reads and writes the captured entity data stored on inscribed runes. */
public final class RuneData {
	private RuneData() {}
	public static final String ROOT = "soldarel:inscribed_rune";
	public static final int MAX_BYTES = 65_536;
	public static final int PREVIEW_BYTES = 16_384;
	public static final int COOLDOWN_TICKS = 200;
	/**
	 * Defaults to -1, which remainingCooldown reads as an unknown time and answers with zero.
	 */
	public static java.util.function.LongSupplier clientTime = () -> -1L;
	/**
	 * A missing key reads as 0, and the max keeps a negative stored value from counting.
	 */
	public static long cooldownUntil(net.minecraft.world.item.ItemStack stack) { return Math.max(0L, root(stack).getLong("CooldownUntil")); }
	/**
	 * Clamps to 0..200. For example, with an end time of 1000, now = 900 gives 100 and now = 1200
	 * gives 0.
	 */
	public static int remainingCooldown(net.minecraft.world.item.ItemStack stack, long now) { return now < 0L ? 0 : (int) net.minecraft.util.Mth.clamp(cooldownUntil(stack) - now, 0L, COOLDOWN_TICKS); }
	public static void startCooldown(net.minecraft.world.item.ItemStack stack, long now) {
		net.minecraft.world.item.component.CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
			var data = tag.getCompound(ROOT).copy();
			data.putLong("CooldownUntil", now + COOLDOWN_TICKS);
			tag.put(ROOT, data);
		});
	}
	/**
	 * These keys are kept by clean even though their values are lists or compounds rather than
	 * numbers or strings.
	 */
	private static final java.util.Set<String> STRUCTURED = java.util.Set.of("attributes", "Attributes", "active_effects", "ActiveEffects", "HandItems", "ArmorItems", "body_armor_item", "body_armor_drop_chance");
	/**
	 * Item components copied into preview equipment because they affect how an item looks.
	 */
	private static final java.util.Set<String> VISUAL_COMPONENTS = java.util.Set.of("minecraft:dyed_color", "minecraft:trim", "minecraft:enchantment_glint_override", "minecraft:custom_model_data", "minecraft:damage", "minecraft:profile", "minecraft:banner_patterns", "minecraft:base_color", "minecraft:potion_contents");
	/**
	 * Keys that clean always drops. Several of them are then written back with fixed values.
	 */
	private static final java.util.Set<String> DISCARD = java.util.Set.of("UUID", "Pos", "Motion", "Rotation", "Passengers", "Brain", "Inventory", "DeathTime", "HurtTime", "HurtByTimestamp", "PortalCooldown", "Dimension", "FallDistance", "Fire", "Air", "Leash", "SleepingX", "SleepingY", "SleepingZ", "DeathLootTable", "DeathLootTableSeed", "LootTable", "PersistenceRequired", "CanPickUpLoot", "Invulnerable", "AngerTime", "AngryAt", "Owner", "OwnerUUID", "ConversionTime", "DrownedConversionTime", "InWaterTime", "ConversionPlayer");
	/**
	 * A rune counts as filled only when its preview survives validation, not merely when data is
	 * present.
	 */
	public static boolean isFilled(net.minecraft.world.item.ItemStack stack) { return stack.is(ProjectorContent.RUNE.get()) && !preview(stack).isEmpty(); }

	public static boolean isBoss(net.minecraft.world.item.ItemStack stack) { return isFilled(stack) && BossSoul.isBoss(preview(stack)); }
	private static CompoundTag root(net.minecraft.world.item.ItemStack stack) { return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).getUnsafe().getCompound(ROOT); }
	/** Cleaned copy of the stored entity state, or an empty tag when it is invalid. */
	public static CompoundTag entityData(net.minecraft.world.item.ItemStack stack) {
		var data = root(stack).getCompound("Entity");
		// The stored state is filtered again on every read, so the DISCARD and size rules apply
		// whatever the stack holds.
		return valid(data) ? clean(data) : new CompoundTag();
	}
	public static boolean hasComplete(net.minecraft.world.item.ItemStack stack) { return valid(root(stack).getCompound("Complete")); }
	public static CompoundTag entityData(net.minecraft.world.item.ItemStack stack, boolean complete) {
		if (!complete) return entityData(stack);
		var data = root(stack).getCompound("Complete");
		// Unlike the filtered state, the Complete form keeps every key except position, identity
		// and transient timers.
		return valid(data) ? complete(data) : new CompoundTag();
	}
	public static CompoundTag preview(net.minecraft.world.item.ItemStack stack) {
		var data = root(stack);
		var visual = data.getCompound("Preview");
		// When no Preview is stored, one is built from a valid Entity tag. The result must still
		// fit PREVIEW_BYTES and carry an allowed id, otherwise an empty tag is returned.
		if (visual.isEmpty() && valid(data.getCompound("Entity"))) visual = visual(data.getCompound("Entity")); return bounded(visual, PREVIEW_BYTES) && validId(visual) ? visual.copy() : new CompoundTag();
	}
	public static Component entityName(net.minecraft.world.item.ItemStack stack) {
		var id = net.minecraft.resources.ResourceLocation.tryParse(preview(stack).getString("id"));
		// Falls back to a generic translated name when the preview id is missing or not
		// registered.
		return id != null && BuiltInRegistries.ENTITY_TYPE.containsKey(id) ? BuiltInRegistries.ENTITY_TYPE.get(id).getDescription() : Component.translatable("tooltip.soldarel.rune.unknown");
	}
	public static boolean eligible(Mob entity) {
		// Requires a serializable, single-part, non-projected mob whose maximum health is finite
		// and positive.
		return entity.getType().canSerialize() && !entity.isMultipartEntity() && !ProjectionEvents.isProjection(entity) && Float.isFinite(entity.getMaxHealth()) && entity.getMaxHealth() > 0F;
	}
	public static ItemStack capture(Mob entity) {
		if (!eligible(entity)) return ItemStack.EMPTY;
		var saved = new CompoundTag();
		try {
			// The raw save is size-checked before any filtering, so an oversized mob yields no
			// rune.
			if (!entity.saveAsPassenger(saved) || !bounded(saved, MAX_BYTES)) return ItemStack.EMPTY;
			var state = clean(saved);
			// Health is stored as the maximum, so the rune holds a fully healed mob however hurt
			// it was.
			state.putFloat("Health", entity.getMaxHealth());
			state.putFloat("MaxHealth", entity.getMaxHealth());
			state.putDouble("Armor", entity.getArmorValue());
			var attack = entity.getAttribute(Attributes.ATTACK_DAMAGE);
			if (attack != null) state.putDouble("AttackDamage", attack.getValue());
			var speed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
			if (speed != null) state.putDouble("MovementSpeed", speed.getValue());
			var bag = entity.getPersistentData().getCompound("SoldarelCarriedUreaBag");
			if (!bag.isEmpty()) {
				var appearance = new CompoundTag();
				// Only the packed height is carried over, clamped to 0.125..3.
				appearance.putFloat("PackedHeight", Math.clamp(bag.getFloat("PackedHeight"), 0.125F, 3F));
				var extra = new CompoundTag();
				extra.put("SoldarelCarriedUreaBag", appearance);
				state.put("NeoForgeData", extra);
			}
			// Checked again after filtering, because the filtered state must itself pass the id
			// and size rules.
			if (!valid(state)) return ItemStack.EMPTY;
			var rune = new ItemStack(ProjectorContent.RUNE.get());
			var root = new CompoundTag();
			root.putInt("Version", 2);
			root.put("Entity", state);
			root.put("Preview", visual(state));
			// Built from the raw save rather than the filtered state, with health likewise reset
			// to maximum.
			var full = complete(saved);
			full.putFloat("Health", entity.getMaxHealth());
			root.put("Complete", full);
			var custom = new CompoundTag();
			custom.put(ROOT, root);
			rune.set(DataComponents.CUSTOM_DATA, CustomData.of(custom));
			return rune;
		} catch (RuntimeException ignored) {
			return ItemStack.EMPTY;
		}
	}
	public static ItemStack visualItem(net.minecraft.world.item.ItemStack rune) {
		if (!isFilled(rune)) return net.minecraft.world.item.ItemStack.EMPTY;
		var result = new net.minecraft.world.item.ItemStack(ProjectorContent.RUNE.get());
		// The copy carries only the preview and cooldown end, not the Entity or Complete state.
		var data = new CompoundTag(); data.put("Preview", preview(rune)); data.putLong("CooldownUntil", cooldownUntil(rune));
		var outer = new CompoundTag(); outer.put(ROOT, data);
		result.set(DataComponents.CUSTOM_DATA, CustomData.of(outer));
		return result;
	}
	private static boolean validId(CompoundTag data) {
		var id = net.minecraft.resources.ResourceLocation.tryParse(data.getString("id"));
		// Rejects ids that do not parse or are not registered, as well as the player and ender
		// dragon types.
		return id != null && BuiltInRegistries.ENTITY_TYPE.containsKey(id) && BuiltInRegistries.ENTITY_TYPE.get(id) != EntityType.PLAYER && BuiltInRegistries.ENTITY_TYPE.get(id) != EntityType.ENDER_DRAGON;
	}
	private static boolean valid(CompoundTag data) { return !data.isEmpty() && bounded(data, MAX_BYTES) && validId(data); }
	private record Node(net.minecraft.nbt.Tag tag, int depth) {}
	/**
	 * Walks the tag with an explicit stack instead of recursion. It fails above depth 32 (the root
	 * is depth 0) or after 8192 visited tags, and only then compares the serialized size with the
	 * limit.
	 */
	private static boolean bounded(CompoundTag data, int limit) {
		var pending = new java.util.ArrayDeque<Node>();
		pending.add(new Node(data, 0));
		int visited = 0;
		while (!pending.isEmpty()) {
			var node = pending.removeLast();
			if (node.depth > 32 || ++visited > 8192) return false;
			if (node.tag instanceof CompoundTag c) for (var key : c.getAllKeys()) pending.add(new Node(c.get(key), node.depth + 1));
			else if (node.tag instanceof net.minecraft.nbt.ListTag l) for (var value : l) pending.add(new Node(value, node.depth + 1));
		}
		return data.sizeInBytes() <= limit;
	}
	private static CompoundTag complete(CompoundTag original) {
		var state = original.copy();
		// Removes identity, position, motion and transient timers, then writes zeroed death and
		// hurt timers back.
		for (var key : java.util.List.of("UUID", "Pos", "Motion", "Rotation", "Dimension", "Passengers", "DeathTime", "HurtTime", "HurtByTimestamp", "FallDistance", "PortalCooldown")) state.remove(key);
		state.putShort("DeathTime", (short) 0);
		state.putShort("HurtTime", (short) 0);
		return state;
	}
	/** Keeps short numeric and string values plus the structured keys, dropping transient and mod-private data. */
	private static CompoundTag clean(CompoundTag original) {
		var state = new CompoundTag();
		for (var key : original.getAllKeys()) {
			if (DISCARD.contains(key) || key.startsWith("soldarel") || key.startsWith("Jade")) continue;
			var value = original.get(key);
			// Keeps a key shorter than 80 characters whose value is a number, a string under 2048
			// characters, or one of the STRUCTURED keys. Every other list or compound is dropped,
			// including NeoForgeData.
			if (key.length() < 80 && (value instanceof net.minecraft.nbt.NumericTag || value instanceof net.minecraft.nbt.StringTag s && s.getAsString().length() < 2048 || STRUCTURED.contains(key))) state.put(key, value.copy());
		}
		// NeoForgeData is rebuilt to hold only the clamped packed height of the carried bag.
		var bag = original.getCompound("NeoForgeData").getCompound("SoldarelCarriedUreaBag");
		if (!bag.isEmpty()) {
			var appearance = new CompoundTag();
			appearance.putFloat("PackedHeight", Math.clamp(bag.getFloat("PackedHeight"), 0.125F, 3F));
			var extra = new CompoundTag(); extra.put("SoldarelCarriedUreaBag", appearance);
			state.put("NeoForgeData", extra);
		}
		// These fixed values make the stored mob persistent, vulnerable, unable to pick up loot
		// and free of death or hurt animation state.
		state.putShort("DeathTime", (short) 0);
		state.putShort("HurtTime", (short) 0);
		state.putBoolean("PersistenceRequired", true);
		state.putBoolean("CanPickUpLoot", false);
		state.putBoolean("Invulnerable", false);
		return state;
	}
	/**
	 * Keeps number and string values, and reduces hand, armor and body armor items to their visual
	 * form. All other compound or list data is left out.
	 */
	private static CompoundTag visual(CompoundTag state) {
		var result = new CompoundTag();
		for (var key : state.getAllKeys()) {
			var value = state.get(key);
			if (value instanceof net.minecraft.nbt.NumericTag || value instanceof net.minecraft.nbt.StringTag) result.put(key, value.copy());
			else if (key.equals("HandItems") || key.equals("ArmorItems")) {
				var items = new net.minecraft.nbt.ListTag();
				var source = state.getList(key, net.minecraft.nbt.Tag.TAG_COMPOUND);
				for (int i = 0; i < source.size(); i++) items.add(visualEquipment(source.getCompound(i)));
				result.put(key, items);
			} else if (key.equals("body_armor_item")) result.put(key, visualEquipment(state.getCompound(key)));
		}
		// If the result is too large, the equipment is dropped first. If it is still oversized,
		// preview then rejects it as empty.
		if (result.sizeInBytes() > PREVIEW_BYTES) {
			result.remove("HandItems"); result.remove("ArmorItems"); result.remove("body_armor_item");
		}
		return result;
	}
	/**
	 * Keeps only the id, a count of 1 and the visual components. An item without an id becomes an
	 * empty compound.
	 */
	private static CompoundTag visualEquipment(CompoundTag full) {
		var item = new CompoundTag();
		if (!full.contains("id")) return item;
		item.putString("id", full.getString("id"));
		item.putInt("count", 1);
		var components = new CompoundTag();
		var original = full.getCompound("components");
		for (var key : VISUAL_COMPONENTS) if (original.contains(key)) components.put(key, original.get(key).copy());
		// Enchantments are not copied; only a forced glint flag stands in for them.
		if (original.contains("minecraft:enchantments")) components.putBoolean("minecraft:enchantment_glint_override", true);
		if (!components.isEmpty()) item.put("components", components);
		return item;
	}
}

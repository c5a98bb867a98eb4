// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Pair;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementRequirements;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.JukeboxSong;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/**
 * The server's data pack: every {@code data/<namespace>/...} JSON file on the class path, loaded when the server starts:
 * tags, the data-pack registries' entries (only the fields read here), advancements and recipes.
 */
public final class ReloadableServerResources {
    private final Map<String, JsonElement> files = new TreeMap<>();
    private final MinecraftServer server;

    private ReloadableServerResources(MinecraftServer server) {
        this.server = server;
        try {
            for (URL url : Collections.list(MinecraftServer.class.getClassLoader().getResources("data"))) {
                // Class-path roots inside jars are skipped, so only data held in plain directories
                // is read; the game also reads data packs from jars and zip files.
                if (!"file".equals(url.getProtocol())) {
                    continue;
                }
                Path root = Path.of(url.toURI());
                try (Stream<Path> walk = Files.walk(root)) {
                    for (Path file : walk.filter(path -> path.toString().endsWith(".json")).toList()) {
                        files.put(root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/"),
                                JsonParser.parseString(Files.readString(file)));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Loads the data files into the server, its data-pack registries (given) and the built-in registries. */
    public static void load(MinecraftServer server, Collection<? extends Registry<?>> dataPackRegistries) {
        ReloadableServerResources resources = new ReloadableServerResources(server);
        List<Registry<?>> registries = new ArrayList<>(BuiltInRegistries.all());
        registries.addAll(dataPackRegistries);
        // Tags first (an enchantment's items are a tag), and again once the data-pack entries exist.
        registries.forEach(resources::bindTags);
        // The vanilla data pack's minecraft:water fluid tag: water and flowing water, of which the stand-in has water only.
        Fluids.WATER.builtInRegistryHolder().bindTag(FluidTags.WATER);
        dataPackRegistries.stream().filter(registry -> registry.key() == Registries.ENCHANTMENT)
                .forEach(ReloadableServerResources::addVanillaEnchantments);
        dataPackRegistries.forEach(resources::fill);
        dataPackRegistries.forEach(resources::bindTags);
        resources.list("advancement").forEach((id, json) ->
                server.getAdvancements().add(resources.advancement(id, json.getAsJsonObject())));
        List<RecipeHolder<?>> recipes = new ArrayList<>();
        resources.list("recipe").forEach((id, json) ->
                resources.recipe(json).ifPresent(recipe -> recipes.add(new RecipeHolder<>(id, recipe))));
        server.getRecipeManager().replaceRecipes(recipes);
        resources.list("loot_table").forEach((id, json) -> server.reloadableRegistries()
                .addLootTable(ResourceKey.create(Registries.LOOT_TABLE, id), lootTable(json.getAsJsonObject())));
    }

    /** The files under data/<namespace>/<dir>/, by id. */
    private Map<ResourceLocation, JsonElement> list(String dir) {
        Map<ResourceLocation, JsonElement> found = new LinkedHashMap<>();
        files.forEach((path, json) -> {
            int slash = path.indexOf('/');
            String rest = path.substring(slash + 1);
            if (rest.startsWith(dir + "/")) {
                found.put(ResourceLocation.fromNamespaceAndPath(path.substring(0, slash),
                        rest.substring(dir.length() + 1, rest.length() - ".json".length())), json);
            }
        });
        return found;
    }

    private static String directory(ResourceKey<? extends Registry<?>> key) {
        ResourceLocation id = key.location();
        return id.getNamespace().equals("minecraft") ? id.getPath() : id.getNamespace() + "/" + id.getPath();
    }

    private <T> void bindTags(Registry<T> registry) {
        Map<ResourceLocation, JsonElement> tags = list("tags/" + directory(registry.key()));
        for (ResourceLocation tag : tags.keySet()) {
            TagKey<T> key = TagKey.create(registry.key(), tag);
            // Ids the registry lacks are skipped without error here, even for entries not marked
            // optional; the game refuses to load a tag whose required entries are missing.
            members(tags, tag, new LinkedHashSet<>())
                    .forEach(id -> registry.getHolder(id).ifPresent(holder -> holder.bindTag(key)));
        }
    }

    /** A tag's entries, following #tag references (the caller skips those its registry lacks). */
    private static Set<ResourceLocation> members(Map<ResourceLocation, JsonElement> tags, ResourceLocation tag,
            Set<ResourceLocation> seen) {
        Set<ResourceLocation> ids = new LinkedHashSet<>();
        if (!seen.add(tag) || !tags.containsKey(tag)) {
            return ids;
        }
        for (JsonElement value : tags.get(tag).getAsJsonObject().getAsJsonArray("values")) {
            String id = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
            if (id.startsWith("#")) {
                ids.addAll(members(tags, ResourceLocation.parse(id.substring(1)), seen));
            } else {
                ids.add(ResourceLocation.parse(id));
            }
        }
        return ids;
    }

    /**
     * The vanilla data pack's enchantments that the mod names (the keys in Enchantments), under their ids: fitting no item
     * and of one level here; what they do is the game's machinery.
     */
    @SuppressWarnings("unchecked")
    private static void addVanillaEnchantments(Registry<?> registry) {
        for (Field field : Enchantments.class.getFields()) {
            try {
                ResourceKey<Enchantment> key = (ResourceKey<Enchantment>) field.get(null);
                ((Registry<Enchantment>) registry).register(key, new Enchantment(
                        Component.translatable("enchantment.minecraft." + key.location().getPath()),
                        new Enchantment.EnchantmentDefinition(HolderSet.direct(List.of()), Optional.empty(), 1, 1,
                                new Enchantment.Cost(1, 10), new Enchantment.Cost(21, 10), 1, List.of()),
                        HolderSet.direct(List.of()), DataComponentMap.EMPTY));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T> void fill(Registry<T> registry) {
        list(directory(registry.key())).forEach((id, json) -> {
            Object value = value(registry.key(), json.getAsJsonObject());
            if (value != null) {
                registry.register(ResourceKey.create(registry.key(), id), (T) value);
            }
        });
    }

    private Object value(ResourceKey<? extends Registry<?>> key, JsonObject json) {
        if (key == Registries.DAMAGE_TYPE) {
            return new DamageType(json.get("message_id").getAsString(), json.get("exhaustion").getAsFloat());
        }
        if (key == Registries.ENCHANTMENT) {
            List<EquipmentSlotGroup> slots = json.getAsJsonArray("slots").asList().stream()
                    .map(slot -> EquipmentSlotGroup.valueOf(slot.getAsString().toUpperCase(Locale.ROOT))).toList();
            // The effects field is not read, so every enchantment loaded here has an empty
            // component map; the game decodes its effects.
            return new Enchantment(component(json.get("description")), new Enchantment.EnchantmentDefinition(
                    holders(BuiltInRegistries.ITEM, json.get("supported_items")),
                    Optional.ofNullable(json.get("primary_items")).map(items -> holders(BuiltInRegistries.ITEM, items)),
                    json.get("weight").getAsInt(), json.get("max_level").getAsInt(), cost(json.getAsJsonObject("min_cost")),
                    cost(json.getAsJsonObject("max_cost")), json.get("anvil_cost").getAsInt(), slots),
                    json.has("exclusive_set") ? holders(server.registryAccess()
                            .registryOrThrow(Registries.ENCHANTMENT), json.get("exclusive_set")) : HolderSet.direct(List.of()),
                    DataComponentMap.EMPTY);
        }
        if (key == Registries.JUKEBOX_SONG) {
            ResourceLocation sound = ResourceLocation.parse(json.get("sound_event").getAsString());
            Holder<SoundEvent> event = BuiltInRegistries.SOUND_EVENT.getHolder(sound).<Holder<SoundEvent>>map(holder -> holder)
                    .orElseGet(() -> Holder.direct(SoundEvent.createVariableRangeEvent(sound)));
            return new JukeboxSong(event, component(json.get("description")), json.get("length_in_seconds").getAsFloat(),
                    json.get("comparator_output").getAsInt());
        }
        // Files of any other data-pack registry are not registered here; the game loads every
        // registry's files.
        return null;
    }

    private static Enchantment.Cost cost(JsonObject json) {
        return new Enchantment.Cost(json.get("base").getAsInt(), json.get("per_level_above_first").getAsInt());
    }

    /** A holder set: "#tag", one id, or a list of ids. */
    private static <T> HolderSet<T> holders(Registry<T> registry, JsonElement json) {
        if (json.isJsonPrimitive() && json.getAsString().startsWith("#")) {
            TagKey<T> tag = TagKey.create(registry.key(), ResourceLocation.parse(json.getAsString().substring(1)));
            List<Holder<T>> members = new ArrayList<>();
            registry.getTagOrEmpty(tag).forEach(members::add);
            return new HolderSet.Named<>(tag, members);
        }
        List<JsonElement> ids = json.isJsonArray() ? json.getAsJsonArray().asList() : List.of(json);
        // Ids the registry lacks are dropped here; the game fails to decode a holder set that
        // names a missing element.
        return HolderSet.direct(ids.stream()
                .flatMap(id -> registry.getHolder(ResourceLocation.parse(id.getAsString())).stream()).toList());
    }

    private Component component(JsonElement json) {
        return Component.Serializer.fromJson(json.toString(), server.registryAccess());
    }

    private AdvancementHolder advancement(ResourceLocation id, JsonObject json) {
        Optional<DisplayInfo> display = Optional.ofNullable(json.getAsJsonObject("display")).map(shown -> new DisplayInfo(
                ItemStack.CODEC.parse(NbtOps.INSTANCE, tag(shown.get("icon"))).result().orElse(ItemStack.EMPTY),
                component(shown.get("title")), component(shown.get("description"))));
        List<List<String>> requirements = new ArrayList<>();
        if (json.has("requirements")) {
            json.getAsJsonArray("requirements").forEach(group ->
                    requirements.add(group.getAsJsonArray().asList().stream().map(JsonElement::getAsString).toList()));
        } else {
            // Only the criteria's names are read here; the game also decodes each criterion's
            // trigger and conditions, and the advancement's rewards.
            json.getAsJsonObject("criteria").keySet().forEach(criterion -> requirements.add(List.of(criterion)));
        }
        Optional<ResourceLocation> parent = Optional.ofNullable(json.get("parent"))
                .map(name -> ResourceLocation.parse(name.getAsString()));
        return new AdvancementHolder(id, new Advancement(parent, display, new AdvancementRequirements(requirements)));
    }

    /** The recipe, decoded by its type's serializer; empty (skipped) if the type is unknown or the file does not decode. */
    private Optional<? extends Recipe<?>> recipe(JsonElement json) {
        RecipeSerializer<?> serializer = BuiltInRegistries.RECIPE_SERIALIZER
                .get(ResourceLocation.parse(json.getAsJsonObject().get("type").getAsString()));
        return serializer == null ? Optional.empty() : serializer.codec().decode(NbtOps.INSTANCE, tag(json)).result();
    }

    /** A loot table: its pools' rolls, conditions and entries (item entries, the one kind the mod's tables use). */
    private static LootTable lootTable(JsonObject json) {
        List<LootTable.Pool> pools = new ArrayList<>();
        for (JsonElement element : json.getAsJsonArray("pools")) {
            JsonObject pool = element.getAsJsonObject();
            List<Predicate<LootContext>> conditions = new ArrayList<>();
            if (pool.has("conditions")) {
                pool.getAsJsonArray("conditions").forEach(condition -> conditions.add(lootCondition(condition.getAsJsonObject())));
            }
            List<Item> items = new ArrayList<>();
            for (JsonElement entry : pool.getAsJsonArray("entries")) {
                String type = entry.getAsJsonObject().get("type").getAsString();
                if (!type.equals("minecraft:item")) {
                    // Any other entry kind, such as a tag or a nested table, stops loading with an
                    // exception here; the game reads those kinds.
                    throw new IllegalArgumentException("Loot entry type not read here: " + type);
                }
                items.add(BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(entry.getAsJsonObject().get("name").getAsString()))
                        .orElseThrow());
            }
            // Rolls must be a plain integer here; the game also accepts number providers such as
            // uniform ranges. Bonus rolls and the functions of pools and entries are not read.
            pools.add(new LootTable.Pool(pool.get("rolls").getAsInt(), conditions, items));
        }
        return new LootTable(pools);
    }

    /** The conditions the mod's tables use: a block state's properties, and surviving an explosion. */
    private static Predicate<LootContext> lootCondition(JsonObject json) {
        String kind = json.get("condition").getAsString();
        if (kind.equals("minecraft:survives_explosion")) {
            return context -> true; // no explosion breaks blocks in the stand-in
        }
        if (!kind.equals("minecraft:block_state_property")) {
            throw new IllegalArgumentException("Loot condition not read here: " + kind);
        }
        ResourceLocation block = ResourceLocation.parse(json.get("block").getAsString());
        // Each property must be an exact string here; the game also accepts min and max ranges.
        Map<String, JsonElement> properties = json.getAsJsonObject("properties").asMap();
        return context -> {
            BlockState state = context.getParamOrNull(LootContextParams.BLOCK_STATE);
            CompoundTag written = state == null ? null : NbtUtils.writeBlockState(state);
            return written != null && written.getString("Name").equals(block.toString()) && properties.entrySet().stream()
                    .allMatch(property -> written.getCompound("Properties").getString(property.getKey()).equals(property.getValue().getAsString()));
        };
    }

    /** The JSON value as the same value in NBT, to be read by the game's codecs. */
    private static Tag tag(JsonElement json) {
        NbtOps ops = NbtOps.INSTANCE;
        if (json.isJsonObject()) {
            return ops.createMap(json.getAsJsonObject().entrySet().stream()
                    .map(entry -> Pair.of(ops.createString(entry.getKey()), tag(entry.getValue()))));
        }
        if (json.isJsonArray()) {
            return ops.createList(json.getAsJsonArray().asList().stream().map(ReloadableServerResources::tag));
        }
        JsonPrimitive value = json.getAsJsonPrimitive();
        return value.isBoolean() ? ops.createBoolean(value.getAsBoolean())
                : value.isNumber() ? ops.createNumeric(value.getAsNumber()) : ops.createString(value.getAsString());
    }
}

/*
 * Gathers the mod's creative-tab items and creates one world-restart boolean switch per distinct
 * item id, except that all pillow colors share a single "pillows" switch. SETTINGS maps each group
 * to its switch, and ITEMS maps every item id to the switch of its group, so several ITEMS entries
 * can point to one value. canObtain and canCraft read ITEMS once the spec is loaded, and
 * hasDisabledItems scans SETTINGS for any switch that is off.
 */
package com.soldarel;

import com.soldarel.content.PillowBlock;
import com.soldarel.content.amusement.AmusementContent;
import com.soldarel.content.awards.AwardContent;
import com.soldarel.content.drinks.BeverageContent;
import com.soldarel.content.energy.EnergyContent;
import com.soldarel.content.forgetting.ForgettingContent;
import com.soldarel.content.jaderabbit.JadeRabbitContent;
import com.soldarel.content.lasso.LassoContent;
import com.soldarel.content.meaningfurnace.MeaningFurnaceContent;
import com.soldarel.content.outlawallay.OutlawAllayContent;
import com.soldarel.content.pegboard.PegboardContent;
import com.soldarel.content.piggyfurnace.PiggyFurnaceContent;
import com.soldarel.content.projector.ProjectorContent;
import com.soldarel.content.ringtoss.RingContent;
import com.soldarel.content.snackcart.SnackCartContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.registries.DeferredItem;

public final class ItemAvailability {
    public static final ModConfigSpec SPEC;
    public static final Map<ResourceLocation, ModConfigSpec.BooleanValue> ITEMS;
    public static final Map<ResourceLocation, ModConfigSpec.BooleanValue> SETTINGS;
    /**
     * Acts as the shared group key for every pillow color in SETTINGS.
     */
    public static final ResourceLocation PILLOW_GROUP = Soldarel.id("white_pillow");
    /**
     * Holds one id per PillowColor and is used to send those ids to PILLOW_GROUP.
     */
    public static final Set<ResourceLocation> PILLOW_IDS = Arrays.stream(PillowBlock.PillowColor.values())
            .map(color -> Soldarel.id(color.pillowId()))
            .collect(Collectors.toUnmodifiableSet());

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        LinkedHashMap<ResourceLocation, ModConfigSpec.BooleanValue> entries = new LinkedHashMap<>();
        LinkedHashMap<ResourceLocation, ModConfigSpec.BooleanValue> settings = new LinkedHashMap<>();
        builder.comment("Per-item crafting and acquisition switches. Existing stored items are not deleted.",
                "One entry covers all component/color variants of that registered item.",
                "Changes require re-entering the world or restarting the dedicated server.").push("items");
        // distinct removes items listed more than once, and sorted gives the switches a fixed
        // order in ResourceLocation's natural ordering.
        creativeItems().stream().map(holder -> holder.getId()).distinct().sorted().forEach(id -> {
            ResourceLocation group = PILLOW_IDS.contains(id) ? PILLOW_GROUP : id;
            // computeIfAbsent defines a switch only the first time a group appears, so later
            // pillow colors reuse it. Non-pillow keys use only the path, which drops the
            // namespace.
            ModConfigSpec.BooleanValue value = settings.computeIfAbsent(group,
                    key -> builder
                            .comment(key.equals(PILLOW_GROUP)
                                    ? "Allow crafting and acquisition of ALL pillow colors."
                                    : "Allow new crafting and acquisition of " + key)
                            .worldRestart()
                            .define(key.equals(PILLOW_GROUP) ? "pillows" : key.getPath(), true));
            // Each id, including each individual pillow color, still gets its own ITEMS entry
            // pointing at the group's switch.
            entries.put(id, value);
        });
        builder.pop();
        ITEMS = Collections.unmodifiableMap(entries);
        SETTINGS = Collections.unmodifiableMap(settings);
        SPEC = builder.build();
    }

    public static List<DeferredItem<? extends Item>> creativeItems() {
        // Starts from a mutable copy so the other content lists can be appended; duplicates are
        // allowed here and removed by the caller.
        ArrayList<DeferredItem<? extends Item>> all = new ArrayList<>(Soldarel.creativeItems());
        all.addAll(PegboardContent.creativeItems());
        all.addAll(EnergyContent.creativeItems());
        all.addAll(BeverageContent.creativeItems());
        all.addAll(ForgettingContent.creativeItems());
        all.addAll(JadeRabbitContent.creativeItems());
        all.add(MeaningFurnaceContent.ITEM);
        all.add(PiggyFurnaceContent.ITEM);
        all.addAll(AwardContent.creativeItems());
        all.addAll(RingContent.creativeItems());
        all.addAll(AmusementContent.creativeItems());
        all.addAll(SnackCartContent.creativeItems());
        all.addAll(LassoContent.creativeItems());
        all.addAll(ProjectorContent.creativeItems());
        all.add(OutlawAllayContent.EGG);
        // The returned list is unmodifiable.
        return List.copyOf(all);
    }

    /**
     * An empty stack always counts as obtainable.
     */
    public static boolean canObtain(ItemStack stack) { return stack.isEmpty() || canObtain(stack.getItem()); }

    public static boolean canObtain(Item item) {
        // Before loading, every item is allowed.
        if (!SPEC.isLoaded()) return true;
        ModConfigSpec.BooleanValue value = ITEMS.get(BuiltInRegistries.ITEM.getKey(item));
        // Items with no entry, such as items from other mods, are never blocked.
        return value == null || value.getAsBoolean();
    }

    /**
     * Crafting follows the same rule as acquisition.
     */
    public static boolean canCraft(ItemStack result) { return canObtain(result); }

    public static boolean hasDisabledItems() {
        // This stays false until the spec is loaded, then becomes true if any group switch,
        // including "pillows", is off.
        return SPEC.isLoaded() && SETTINGS.values().stream().anyMatch(value -> !value.getAsBoolean());
    }

    private ItemAvailability() {}
}

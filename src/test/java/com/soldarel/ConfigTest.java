/*
 * Checks the mod's configuration in three areas: how config files on disk are migrated, how item
 * switches decide whether an item can be obtained, and how three entity-list configs admit or
 * block entities by blacklist or whitelist mode. The migration test works only on a fresh temp
 * directory. The other two tests boot the mod through TestBoot and change live config values in
 * place. They put the defaults back in finally blocks so that later tests, which share the same
 * booted mod, start from them again.
 */
package com.soldarel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.soldarel.content.PillowBlock;
import com.soldarel.content.pegboard.PegboardContent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.ModConfigSpec;
import org.junit.jupiter.api.Test;

class ConfigTest {
    @Test
    void migrateCopiesTheLegacyCommonFileOnceAndFoldsPillowSwitches() throws Exception {
        // A fresh directory means migrate first meets only the legacy common file written on the
        // next line.
        Path root = Files.createTempDirectory("soldarel-config");
        Files.writeString(root.resolve("soldarel-common.toml"), "old = 1\n");
        // COMMON does not exist yet, so the legacy text is copied into it unchanged, as the
        // assertion checks byte for byte.
        SoldarelConfigFiles.migrate(root);
        assertEquals("old = 1\n", Files.readString(root.resolve(SoldarelConfigFiles.COMMON)));
        // The legacy file changes after the first run, yet COMMON still reads "old = 1"
        // afterwards: the copy is made once and an existing COMMON is left alone.
        Files.writeString(root.resolve("soldarel-common.toml"), "old = 2\n");
        Path items = root.resolve(SoldarelConfigFiles.ITEMS);
        // Per-colour pillow switches in the legacy layout: with white on and red off, the single
        // folded group switch comes out false, and the unrelated chalk switch is kept as it was.
        String legacy = "[items]\nwhite_pillow = true\nred_pillow = false\nchalk = false\n";
        Files.writeString(items, legacy);
        SoldarelConfigFiles.migrate(root);
        assertEquals("old = 1\n", Files.readString(root.resolve(SoldarelConfigFiles.COMMON)));
        // The exact pre-fold text is kept as a backup file before the items file is rewritten.
        assertEquals(legacy, Files.readString(root.resolve("soldarel/items.toml.before-pillow-group.bak")));
        try (CommentedFileConfig config = CommentedFileConfig.of(items)) {
            config.load();
            assertEquals(false, config.get("items.pillows"));
            assertEquals(false, config.get("items.chalk"));
            // No per-colour key survives the fold, for every colour in the enum.
            for (PillowBlock.PillowColor color : PillowBlock.PillowColor.values()) {
                assertNull(config.get("items." + color.pillowId()));
            }
        }
        // A file that already has the group key is treated as migrated: a leftover white_pillow =
        // false does not override pillows = true, and the stray key is removed.
        Files.writeString(items, "[items]\npillows = true\nwhite_pillow = false\n");
        SoldarelConfigFiles.migrate(root);
        try (CommentedFileConfig config = CommentedFileConfig.of(items)) {
            config.load();
            assertEquals(true, config.get("items.pillows"));
            assertNull(config.get("items.white_pillow"));
        }
    }

    @Test
    void aSwitchTurnedOffStopsObtainingItsItemsOnly() {
        TestBoot.mod();
        // The bag's switch is looked up by its registry id among the item switches. All pillows
        // share one group switch, kept in SETTINGS under PILLOW_GROUP.
        ModConfigSpec.BooleanValue bag = ItemAvailability.ITEMS.get(PegboardContent.BAG.getId());
        ModConfigSpec.BooleanValue pillows = ItemAvailability.SETTINGS.get(ItemAvailability.PILLOW_GROUP);
        // With default values no switch is off.
        assertFalse(ItemAvailability.hasDisabledItems());
        try {
            bag.set(false);
            pillows.set(false);
            // The stack's count plays no part: a stack of 3 of a switched-off item is still
            // refused.
            assertFalse(ItemAvailability.canObtain(new ItemStack(PegboardContent.BAG.get(), 3)));
            // Index 3 picks one pillow colour; it has no switch of its own, yet the group switch
            // turns it off.
            assertFalse(ItemAvailability.canObtain(Soldarel.PILLOW_ITEMS.get(PillowBlock.PillowColor.values()[3]).get()));
            // Switches act per item: the empty bag stays obtainable next to the disabled bag. A
            // vanilla item and the empty stack have no switch and are obtainable.
            assertTrue(ItemAvailability.canObtain(PegboardContent.EMPTY_BAG.get()));
            assertTrue(ItemAvailability.canObtain(Items.DIAMOND));
            assertTrue(ItemAvailability.canObtain(ItemStack.EMPTY));
            assertTrue(ItemAvailability.hasDisabledItems());
        } finally {
            bag.set(true);
            pillows.set(true);
        }
        // Values are read on each call, so turning the switch back on makes the bag obtainable
        // again at once.
        assertTrue(ItemAvailability.canObtain(new ItemStack(PegboardContent.BAG.get(), 3)));
    }

    @Test
    void entityListsBlockOrAdmitByTheirMode() {
        TestBoot.mod();
        // One helper serves all three configs; the whitelist constant is passed in because each
        // config has its own ListMode enum.
        listModes(AwardConfig.LIST_MODE, AwardConfig.ListMode.WHITELIST, AwardConfig.ENTITY_IDS, AwardConfig::allows);
        listModes(LassoConfig.LIST_MODE, LassoConfig.ListMode.WHITELIST, LassoConfig.ENTITY_IDS, LassoConfig::allows);
        listModes(ScaryFurnaceConfig.LIST_MODE, ScaryFurnaceConfig.ListMode.WHITELIST, ScaryFurnaceConfig.ENTITY_IDS,
                ScaryFurnaceConfig::allows);
        // validId takes a raw Object because list entries reach it unchecked. It accepts only
        // "namespace:path" with both parts non-empty, so a bare "pig" and the number 3 are
        // refused.
        for (Predicate<Object> valid : List.<Predicate<Object>>of(AwardConfig::validId, ScaryFurnaceConfig::validId)) {
            assertTrue(valid.test("othermod:creature"));
            assertFalse(valid.test("pig"));
            assertFalse(valid.test(":pig"));
            assertFalse(valid.test("minecraft:"));
            assertFalse(valid.test(3));
        }
    }

    /**
     * Expects the mode to start as blacklist with an empty id list, and leaves both that way when
     * it returns.
     */
    private static <E extends Enum<E>> void listModes(ModConfigSpec.EnumValue<E> mode, E whitelist,
            ModConfigSpec.ConfigValue<List<? extends String>> ids, Predicate<EntityType<?>> allows) {
        // The current mode is taken to be the blacklist constant and is written back in the
        // finally block.
        E blacklist = mode.get();
        try {
            // An empty blacklist admits every entity.
            assertTrue(allows.test(EntityType.PIG));
            ids.set(List.of("minecraft:pig"));
            assertFalse(allows.test(EntityType.PIG));
            assertTrue(allows.test(EntityType.COW));
            // Switching the mode with the same list inverts the answers: the listed pig is now
            // admitted and the unlisted cow refused.
            mode.set(whitelist);
            assertTrue(allows.test(EntityType.PIG));
            assertFalse(allows.test(EntityType.COW));
            ids.set(List.of());
            // An empty whitelist admits nothing, the opposite of an empty blacklist.
            assertFalse(allows.test(EntityType.PIG));
        } finally {
            mode.set(blacklist);
            ids.set(List.of());
        }
    }
}

/*
 * Stores music sheets as writable-book items whose pages, signed flag and title live in the
 * stack's custom data. Signing through applySignedContent also copies the pages into written-book
 * content and names the stack. The forgotten-melody item always counts as signed and carries one
 * of four built-in melodies, chosen by a variant index kept in custom data. A stack with no
 * variant gets a random one on its first server inventory tick. Page reads and writes are capped
 * in count and length, and they never yield an empty page list.
 */
package com.soldarel.content;

import com.soldarel.Soldarel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.Filterable;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.WritableBookItem;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.Level;

public class MusicSheetItem extends WritableBookItem {
    private static final String PAGES_KEY = "MusicSheetPages";
    private static final String SIGNED_KEY = "MusicSheetSigned";
    private static final String TITLE_KEY = "MusicSheetTitle";
    private static final String FORGOTTEN_VARIANT_KEY = "ForgottenMelodyVariant";
    /**
     * Indexes into these melodies are always wrapped with floorMod, so any integer variant selects
     * one of them.
     */
    private static final List<String> FORGOTTEN_MELODIES = List.of(
            """
            A4 E4
            C5 B4 G4 D4
            G4 C5 B4 G4 D4 E4 G4 E4 B3
            C4 B3 A3""",
            """
            A3 A3 C4 D4 E4 F4 E4 D4

            A3 A3 C4 D4 E4 F4 E4

            A3 A3 C4 D4 E4 F4 E4 D4

            E4 C4 D4 C4 B3 A3""",
            """
            G4 G4 G4 G4 G4 A4 G4 G4 E4 ---

            D4 C4 C4 C4 C4 C4 D4 E4 --

            G4 G4 G4 A4 G4 A4 G4- C5

            G4 A4 E4 C4 A3 C4 D4 E4 D4""",
            """
            C4 E4 C5 D5 E5 D5 C5 G4 F4 A4 E5 G5 E5 C5

            C4 E4 C5 D5 E5 D5 C5 G4 F4 A4 E5 G5 E5 C5"""
    );
    public static final int FORGOTTEN_MELODY_COUNT = FORGOTTEN_MELODIES.size();
    /**
     * MAX_PAGES and MAX_PAGE_LENGTH are applied when pages are saved, and the page cap is applied
     * again when they are read.
     */
    public static final int MAX_PAGES = 50;
    public static final int MAX_PAGE_LENGTH = 1024;

    public MusicSheetItem(Properties properties) {
        super(properties);
    }

    @Override
    public boolean isEnchantable(ItemStack stack) {
        // Only forgotten-melody sheets can be enchanted, with an enchantment value of 1.
        return isForgottenMelody(stack);
    }

    @Override
    public int getEnchantmentValue() {
        return 1;
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
        super.inventoryTick(stack, level, entity, slotId, isSelected);
        // Initialization runs on the server only and at most once, because it stops as soon as a
        // variant key is present.
        if (!level.isClientSide() && isForgottenMelody(stack)) {
            ensureForgottenMelodyInitialized(stack, entity.getRandom());
        }
    }

    public static boolean isSigned(ItemStack stack) {
        // The forgotten item counts as signed no matter what its data holds. For other items the
        // flag reads as false when absent.
        return stack.is(Soldarel.FORGOTTEN_MUSIC_SHEET.get()) || stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag()
                .getBoolean(SIGNED_KEY);
    }

    public static String title(ItemStack stack) {
        if (stack.is(Soldarel.FORGOTTEN_MUSIC_SHEET.get())) {
            return "忘却的旋律";
        }
        // Returns an empty string when no title has been stored.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag()
                .getString(TITLE_KEY);
    }

    public static boolean isForgottenMelody(ItemStack stack) {
        return stack.is(Soldarel.FORGOTTEN_MUSIC_SHEET.get());
    }

    public static ItemStack createCompletedSheet() {
        // A completed sheet has a single empty page.
        return createSignedSheet("完成的乐谱", List.of(""));
    }

    public static ItemStack createForgottenMelody() {
        return createForgottenMelody(RandomSource.create());
    }

    public static ItemStack createForgottenMelody(RandomSource random) {
        return createForgottenMelody(random.nextInt(FORGOTTEN_MELODY_COUNT));
    }

    public static ItemStack createForgottenMelody(int variant) {
        // Wraps out-of-range variants: with four melodies, -1 becomes 3 and 5 becomes 1.
        int safeVariant = Math.floorMod(variant, FORGOTTEN_MELODY_COUNT);
        ItemStack stack = createSignedSheet(Soldarel.FORGOTTEN_MUSIC_SHEET.get(), "忘却的旋律", List.of(forgottenMelody(safeVariant)));
        // The variant is written after applySignedContent has already added the page, title and
        // signed keys.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, data -> data.putInt(FORGOTTEN_VARIANT_KEY, safeVariant));
        return stack;
    }

    public static void ensureForgottenMelodyInitialized(ItemStack stack, RandomSource random) {
        if (!isForgottenMelody(stack) || hasForgottenVariant(stack)) {
            return;
        }
        int variant = random.nextInt(FORGOTTEN_MELODY_COUNT);
        // This replaces any pages the stack already had with the chosen melody.
        applySignedContent(stack, "忘却的旋律", List.of(forgottenMelody(variant)));
        CustomData.update(DataComponents.CUSTOM_DATA, stack, data -> data.putInt(FORGOTTEN_VARIANT_KEY, variant));
    }

    public static int forgottenVariant(ItemStack stack) {
        CompoundTag data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // A missing variant reads as 0, and a stored value outside the range is wrapped.
        return data.contains(FORGOTTEN_VARIANT_KEY, Tag.TAG_INT)
                ? Math.floorMod(data.getInt(FORGOTTEN_VARIANT_KEY), FORGOTTEN_MELODY_COUNT)
                : 0;
    }

    public static String forgottenMelody(int variant) {
        return FORGOTTEN_MELODIES.get(Math.floorMod(variant, FORGOTTEN_MELODY_COUNT));
    }

    private static boolean hasForgottenVariant(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag()
                .contains(FORGOTTEN_VARIANT_KEY, Tag.TAG_INT);
    }

    private static ItemStack createSignedSheet(String title, List<String> pages) {
        return createSignedSheet(Soldarel.MUSIC_SHEET.get(), title, pages);
    }

    private static ItemStack createSignedSheet(Item item, String title, List<String> pages) {
        ItemStack stack = new ItemStack(item);
        applySignedContent(stack, title, pages);
        return stack;
    }

    private static void applySignedContent(ItemStack stack, String title, List<String> pages) {
        savePages(stack, pages);
        // Removing the writable content leaves the stack with only the written form. The written
        // content uses the author "Unknown", generation 0 and a resolved flag.
        stack.remove(DataComponents.WRITABLE_BOOK_CONTENT);
        List<Filterable<Component>> writtenPages = pages.stream()
                .map(page -> Filterable.<Component>passThrough(Component.literal(page)))
                .toList();
        stack.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(Filterable.passThrough(title), "Unknown", 0, writtenPages, true));
        CustomData.update(DataComponents.CUSTOM_DATA, stack, data -> {
            data.putBoolean(SIGNED_KEY, true);
            data.putString(TITLE_KEY, title);
        });
        // The forgotten sheet loses any custom name and gets a yellow, non-italic translated item
        // name. Other sheets are named after their title.
        if (stack.is(Soldarel.FORGOTTEN_MUSIC_SHEET.get())) {
            stack.remove(DataComponents.CUSTOM_NAME);
            stack.set(DataComponents.ITEM_NAME, Component.translatable("item.soldarel.forgotten_musicalscore")
                    .withStyle(style -> style.withColor(ChatFormatting.YELLOW).withItalic(false)));
        } else {
            stack.set(DataComponents.CUSTOM_NAME, Component.literal(title));
        }
    }

    public static List<String> pages(ItemStack stack) {
        CompoundTag data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        ListTag savedPages = data.getList(PAGES_KEY, Tag.TAG_STRING);
        List<String> pages = new ArrayList<>();
        // Reads at most MAX_PAGES pages. An empty result falls back to the melody for a forgotten
        // sheet, or else to one empty page, so the list is never empty.
        for (int index = 0; index < savedPages.size() && index < MAX_PAGES; index++) {
            pages.add(savedPages.getString(index));
        }
        if (pages.isEmpty() && stack.is(Soldarel.FORGOTTEN_MUSIC_SHEET.get())) {
            pages.add(forgottenMelody(forgottenVariant(stack)));
        }
        if (pages.isEmpty()) {
            pages.add("");
        }
        return pages;
    }

    public static void savePages(ItemStack stack, List<String> pages) {
        ListTag savedPages = new ListTag();
        for (int index = 0; index < pages.size() && index < MAX_PAGES; index++) {
            String page = pages.get(index);
            // A null page is stored as empty, and each page is cut to 1024 characters.
            savedPages.add(StringTag.valueOf(page == null ? "" : page.substring(0, Math.min(page.length(), MAX_PAGE_LENGTH))));
        }
        // Storing at least one page keeps the saved list non-empty, matching what pages returns.
        if (savedPages.isEmpty()) {
            savedPages.add(StringTag.valueOf(""));
        }
        CustomData.update(DataComponents.CUSTOM_DATA, stack, data -> data.put(PAGES_KEY, savedPages));
    }

    public static void sign(ItemStack stack, String title) {
        // A null or blank title leaves the stack unchanged. Otherwise the title is stripped and
        // cut to 32 characters. Unlike applySignedContent, this method does not touch the
        // written-book content.
        String safeTitle = title == null ? "" : title.strip();
        if (safeTitle.isEmpty()) {
            return;
        }
        safeTitle = safeTitle.substring(0, Math.min(safeTitle.length(), 32));
        // A final copy lets the lambda capture the trimmed title.
        String finalTitle = safeTitle;
        CustomData.update(DataComponents.CUSTOM_DATA, stack, data -> {
            data.putBoolean(SIGNED_KEY, true);
            data.putString(TITLE_KEY, finalTitle);
        });
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(finalTitle));
    }
}

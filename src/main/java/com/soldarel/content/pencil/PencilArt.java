/*
 * Holds pencil drawings keyed by page index and stores them as two persistent data components. The
 * banner component holds up to 2 pages of the banner surface, and the book component up to 100
 * pages of the book surface. Each codec writes a list of index and ink pairs sorted by index. When
 * read, it rejects out-of-range indices, too many pages, and repeated indices. withChanges merges
 * edits, and setOn or setOnBook write the result back, removing the component when no pages
 * remain.
 */
package com.soldarel.content.pencil;

import com.soldarel.Soldarel;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "soldarel", bus = EventBusSubscriber.Bus.MOD)
public record PencilArt(Map<Integer, SignDrawing> images) {
    public static final PencilArt EMPTY = new PencilArt(Map.of());
    public static final DataComponentType<PencilArt> BANNER = component(DrawingSurface.BANNER, 2);
    public static final DataComponentType<PencilArt> BOOK = component(DrawingSurface.BOOK, 100);

    public PencilArt {
        // Copies into an unmodifiable map, so later edits to the caller's map cannot change the
        // record.
        images = Map.copyOf(images);
    }

    private record Page(int index, SignDrawing image) {
    }

    private static DataComponentType<PencilArt> component(DrawingSurface surface, int limit) {
        Codec<Page> page = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(0, limit - 1).fieldOf("index").forGetter(Page::index),
                surface.codec.fieldOf("ink").forGetter(Page::image)).apply(i, Page::new));
        // The list may hold 0 to limit pages, and its entries are folded into a map by index.
        Codec<PencilArt> codec = page.listOf(0, limit).comapFlatMap(pages -> {
            Map<Integer, SignDrawing> images = new HashMap<>();
            for (Page p : pages) {
                // putIfAbsent returns the earlier drawing for a repeated index, which fails the
                // whole decode.
                if (images.putIfAbsent(p.index, p.image) != null) {
                    return DataResult.error(() -> "Duplicate drawing page");
                }
            }
            return DataResult.success(new PencilArt(images));
        }, art -> art.images.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(e -> new Page(e.getKey(), e.getValue()))
                .toList());
        // cacheEncoding reuses the encoded form for equal values.
        return DataComponentType.<PencilArt>builder().persistent(codec).cacheEncoding().build();
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.DATA_COMPONENT_TYPE, helper -> {
            helper.register(Soldarel.id("banner_drawing"), BANNER);
            helper.register(Soldarel.id("book_drawing"), BOOK);
        });
    }

    public static PencilArt banner(BannerBlockEntity banner) {
        return banner.components().getOrDefault(BANNER, EMPTY);
    }

    public static PencilArt book(ItemStack book) {
        return book.getOrDefault(BOOK, EMPTY);
    }

    public SignDrawing page(int page, DrawingSurface surface) {
        return images.getOrDefault(page, surface.empty);
    }

    public int pageCount() {
        // Gives the highest index plus one, not the entry count: pages {0, 4} give 5, and no pages
        // give 0.
        return images.keySet().stream().mapToInt(p -> p + 1).max().orElse(0);
    }

    public PencilArt withChanges(Map<Integer, SignDrawing> changes) {
        Map<Integer, SignDrawing> result = new HashMap<>(images);
        changes.forEach((page, image) -> {
            // An empty drawing deletes its page, so blank pages are never stored; any other
            // drawing replaces the page.
            if (image.isEmpty()) {
                result.remove(page);
            } else {
                result.put(page, image);
            }
        });
        return new PencilArt(result);
    }

    public void setOn(BannerBlockEntity banner) {
        banner.setComponents(DataComponentMap.builder()
                .addAll(banner.components())
                .set(BANNER, images.isEmpty() ? null : this)
                .build());
    }

    public void setOnBook(ItemStack book) {
        if (images.isEmpty()) {
            book.remove(BOOK);
        } else {
            book.set(BOOK, this);
        }
    }
}

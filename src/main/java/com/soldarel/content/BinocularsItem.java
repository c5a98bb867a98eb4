/*
 * Defines a single-stack spyglass whose zoom settings live in data components. The maximum zoom is
 * stored in tenths, defaults to 40 and is clamped to 0–80 on every read. The current zoom is a
 * double clamped to 0 up to that maximum on both read and write. On the client, the item renders
 * through a BinocularsRenderer that is built lazily.
 */
package com.soldarel.content;

import com.soldarel.Soldarel;
import com.soldarel.client.BinocularsRenderer;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpyglassItem;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

public final class BinocularsItem extends SpyglassItem {
    public static final int MIN_ZOOM_TENTHS = 0;
    /**
     * 40 tenths is a 4.0x maximum.
     */
    public static final int DEFAULT_MAX_ZOOM_TENTHS = 40;
    public static final int ABSOLUTE_MAX_ZOOM_TENTHS = 80;
    /**
     * This is the current zoom used before any value is stored.
     */
    public static final double DEFAULT_ZOOM = 1.0D;

    public BinocularsItem(Item.Properties properties) {
        // Stack size is forced to 1 so the per-stack zoom components belong to a single item.
        super(properties.stacksTo(1));
    }

    public static int getMaxZoomTenths(ItemStack stack) {
        // Out-of-range stored values are clamped; for example, 95 reads as 80.
        return Mth.clamp(
                stack.getOrDefault(Soldarel.BINOCULAR_MAX_ZOOM.get(), DEFAULT_MAX_ZOOM_TENTHS),
                MIN_ZOOM_TENTHS,
                ABSOLUTE_MAX_ZOOM_TENTHS
        );
    }

    public static double getMaxZoom(ItemStack stack) {
        return getMaxZoomTenths(stack) / 10.0D;
    }

    public static double getZoom(ItemStack stack) {
        // Clamping on read means a lowered maximum limits the zoom without rewriting it; for
        // example, a stored 3.5 with a maximum of 2.0 reads as 2.0.
        return Mth.clamp(
                stack.getOrDefault(Soldarel.BINOCULAR_ZOOM.get(), DEFAULT_ZOOM),
                0.0D,
                getMaxZoom(stack)
        );
    }

    public static void setZoom(ItemStack stack, double zoom) {
        if (stack.isEmpty()) return;
        // The value stored is already within range for the current maximum.
        stack.set(Soldarel.BINOCULAR_ZOOM.get(), Mth.clamp(zoom, 0.0D, getMaxZoom(stack)));
    }

    @Override
    public void appendHoverText(ItemStack stack,
                                Item.TooltipContext context,
                                List<Component> tooltip,
                                TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        if (!Screen.hasShiftDown()) {
            tooltip.add(Component.translatable("tooltip.soldarel.binoculars.more_info").withStyle(ChatFormatting.DARK_GRAY));
            return;
        }

        String maxZoom = String.format(Locale.ROOT, "%.1fx", getMaxZoom(stack));
        tooltip.add(Component.translatable("tooltip.soldarel.binoculars.zoom", maxZoom).withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.soldarel.binoculars.zoom_wheel").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.soldarel.binoculars.bow_aim").withStyle(ChatFormatting.GRAY));
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            private BinocularsRenderer renderer;

            @Override
            public synchronized BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // The renderer is built on first request and then reused; synchronized ensures
                // concurrent first calls build only one.
                if (renderer == null) {
                    Minecraft minecraft = Minecraft.getInstance();
                    renderer = new BinocularsRenderer(minecraft.getBlockEntityRenderDispatcher(), minecraft.getEntityModels());
                }
                return renderer;
            }
        });
    }
}

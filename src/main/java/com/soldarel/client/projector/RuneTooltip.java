/*
 * Tooltip component that renders a rune's RunePreview. The constructor copies the preview's entity
 * data tag and formats four stat lines from numeric keys in it. renderImage draws the stat lines
 * in a right-hand column. In a clipped left frame it renders the preview entity from
 * PreviewEntities, scaled to the entity's bounding box, or a "?" when no entity is available or
 * rendering has failed.
 */
package com.soldarel.client.projector;

import com.soldarel.content.projector.RunePreview;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class RuneTooltip implements ClientTooltipComponent {
    private final CompoundTag snapshot;
    private final List<Component> lines;

    public RuneTooltip(RunePreview data) {
        // Holds a copy of the tag, so later changes to the preview's tag do not alter this
        // tooltip.
        this.snapshot = data.entityData().copy();
        this.lines = List.of(
                stat("health", "生命", "MaxHealth"),
                stat("attack", "攻击", "AttackDamage"),
                stat("armor", "护甲", "Armor"),
                stat("speed", "移速", "MovementSpeed"));
    }

    private Component stat(String key, String fallback, String id) {
        // The dash stays when the key is absent, not numeric, or NaN/infinite.
        String value = "—";
        if (snapshot.contains(id, Tag.TAG_ANY_NUMERIC)) {
            double number = snapshot.getDouble(id);
            if (Double.isFinite(number)) {
                // Locale.ROOT keeps a dot as decimal separator; speed gets three decimals, e.g.
                // 0.1 becomes "0.100" while health 20 becomes "20.0".
                value = String.format(Locale.ROOT,
                        id.equals("MovementSpeed") ? "%.3f" : "%.1f", number);
            }
        }
        return Component.translatableWithFallback(
                "tooltip.soldarel.rune." + key, fallback + ": %s", value);
    }

    @Override
    public int getHeight() {
        return 80;
    }

    @Override
    public int getWidth(Font font) {
        int text = lines.stream().mapToInt(font::width).max().orElse(0);
        // 68 is the 60-pixel entity frame plus the gap before text at x + 68; the text column is
        // at least 78 wide.
        return 68 + Math.max(78, text);
    }

    @Override
    public void renderImage(Font font, int x, int y, GuiGraphics graphics) {
        graphics.fill(x, y + 2, x + 60, y + 75, 0x40255B69);
        graphics.fill(x + 4, y + 73, x + 56, y + 74, 0x8048DCEB);
        for (int i = 0; i < lines.size(); i++) {
            graphics.drawString(font, lines.get(i), x + 68, y + 8 + i * 16,
                    0xFFD6F4F3, false);
        }
        PreviewEntities.Entry entry = PreviewEntities.get(snapshot);
        if (entry.entity == null || entry.failed) {
            graphics.drawCenteredString(font, "?", x + 30, y + 32, 0xFF55D9E8);
            return;
        }
        // Flushes before enabling the scissor so earlier batched drawing is not clipped to the
        // frame.
        graphics.flush();
        graphics.enableScissor(x, y + 2, x + 60, y + 75);
        try {
            Lighting.setupForEntityInInventory();
            // A fresh stack seeded with the GUI's current pose and normal matrices.
            PoseStack pose = new PoseStack();
            pose.last().pose().set(graphics.pose().last().pose());
            pose.last().normal().set(graphics.pose().last().normal());
            // The origin goes to the frame's bottom centre at depth 100.
            pose.translate(x + 30, y + 69, 100.0F);
            // Fits the entity by its larger extent; e.g. height 1.8 and width 0.6 give max(1.8,
            // 0.75) = 1.8 and size 53 / 1.8 ≈ 29.4, while very small entities are clamped to 75.
            float sizeScale = Math.max(entry.entity.getBbHeight(),
                    entry.entity.getBbWidth() * 1.25F);
            float size = Mth.clamp(53.0F / Math.max(0.3F, sizeScale),
                    1.0F, 75.0F);
            // A negative y scale flips the model upright, since GUI y grows downward.
            pose.scale(size, -size, size);
            pose.mulPose(Axis.YP.rotationDegrees(-25.0F));
            ProjectionRendering.preview(entry.entity, 0.0F, 1.0F, pose,
                    graphics.bufferSource(), 0.8F);
            // Flushes while the scissor is active so the entity geometry is clipped to the frame.
            graphics.flush();
        } catch (RuntimeException exception) {
            // A runtime failure during rendering is handed to PreviewEntities with the entry
            // instead of propagating out of tooltip drawing.
            PreviewEntities.failed(entry, exception);
        } finally {
            graphics.disableScissor();
            // Restores the item lighting whether or not rendering succeeded.
            Lighting.setupFor3DItems();
        }
    }
}

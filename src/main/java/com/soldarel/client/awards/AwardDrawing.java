/*
 * Builds and draws the certificate face. content resolves a stack's title, description and icon,
 * wraps both texts with fit, and keeps the result in a small access-ordered cache keyed by the
 * data instance and language; a change of font or registries empties it. One frame routine
 * describes the border and seal as rectangles: drawFrame sends them to GUI fills, and drawWorld
 * turns them into layered world quads. Both drawGui and drawWorld then draw the heading, the two
 * text blocks at fixed y offsets, an ellipsis when either block is clipped, and the icon. drawBack
 * adds the two reverse-side quads.
 */
package com.soldarel.client.awards;

import com.soldarel.content.awards.AwardContent;
import com.soldarel.content.awards.AwardData;
import com.soldarel.mixin.ForgettingRenderStateAccessor;
import com.soldarel.mixin.ForgettingRenderTypeAccessor;
import com.soldarel.mixin.ForgettingTextureAccessor;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

import org.joml.Matrix4f;

/** Draws formal certificates as vector surfaces plus exactly scaled text and the title icon. */
public final class AwardDrawing {
    public static final int WIDTH = 192;
    public static final int HEIGHT = 128;
    public static final int INK = 0xFF493B29;
    /** Formal seal red. */
    public static final int RED = 0xFF9D302D;
    private static final int PAPER = 0xFFFFF2D4;
    /**
     * With access order enabled on the map below, removeEldestEntry drops the least recently read
     * entry as soon as a put brings the size to 129.
     */
    private static final int CACHE_LIMIT = 128;
    /**
     * The font and registries the cached layouts were built with; content compares both by
     * reference on every call.
     */
    private static Font cachedFont;
    private static HolderLookup.Provider cachedRegistries;
    private static final Map<Key, Content> CACHE = new LinkedHashMap<>(32, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Key, Content> eldest) {
            return size() > CACHE_LIMIT;
        }
    };

    private AwardDrawing() {
    }

    /** Identity-based key: a new CustomData instance or language yields a new entry. */
    private record Key(CustomData data, Language language, boolean blank) {
        @Override
        public boolean equals(Object other) {
            return other instanceof Key key && data == key.data && language == key.language
                    && blank == key.blank;
        }

        @Override
        public int hashCode() {
            // Identity hashes keep this consistent with the reference comparison in equals. An
            // empty stack and a stack without custom data both resolve to CustomData.EMPTY, and
            // only blank tells them apart.
            return 31 * System.identityHashCode(data) + System.identityHashCode(language)
                    + (blank ? 1 : 0);
        }
    }

    public record TextLayout(List<FormattedCharSequence> lines, float scale, int visibleLines) {
        /**
         * True when fit wrapped more lines than fit above the bottom limit even at the scale it
         * settled on; either draw path then adds an ellipsis.
         */
        public boolean clipped() {
            return lines.size() > visibleLines;
        }
    }

    /** Immutable, certificate-local text resolved once per title/data change. */
    public record Content(Component title, Component description, ItemStack icon,
                          TextLayout titleLayout, TextLayout descriptionLayout,
                          FormattedCharSequence heading) {
    }

    /**
     * Also forgets the font and registries, so the next content call rebinds them to the client's
     * current values.
     */
    public static void clearCache() {
        CACHE.clear();
        cachedFont = null;
        cachedRegistries = null;
    }

    /**
     * Returns the cached Content when the key matches, otherwise resolves and stores it. With no
     * level loaded the registries are null, so the title becomes the heading, the description is
     * empty and the icon is paper.
     */
    public static Content content(ItemStack certificate) {
        Minecraft client = Minecraft.getInstance();
        HolderLookup.Provider registries = client.level == null ? null : client.level.registryAccess();
        // A different font or registry set invalidates every cached layout.
        if (client.font != cachedFont || registries != cachedRegistries) {
            clearCache();
            cachedFont = client.font;
            cachedRegistries = registries;
        }
        Key key = new Key(certificate.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY),
                Language.getInstance(), certificate.isEmpty());
        Content cached = CACHE.get(key);
        if (cached != null) {
            return cached;
        }
        // Untitled certificates fall back to the heading.
        Component heading = AwardText.text("heading", "奖状");
        Component title = certificate.isEmpty() || registries == null
                ? heading : AwardData.title(certificate, registries);
        if (title.getString().isEmpty()) {
            title = heading;
        }
        Component description = certificate.isEmpty() || registries == null
                ? Component.empty() : AwardData.description(certificate, registries);
        ItemStack icon = certificate.isEmpty() || registries == null
                ? ItemStack.EMPTY : AwardData.icon(certificate, registries);
        // A missing icon, or one that is itself a certificate item, is replaced with paper.
        if (icon.isEmpty() || icon.is(AwardContent.CERTIFICATE.get())) {
            icon = new ItemStack(Items.PAPER);
        }
        // The title wraps within WIDTH - 32 = 160 units and the description within WIDTH - 46 =
        // 146, each limited to 24 units of height.
        Content content = new Content(title, description, icon,
                fit(client.font, title, WIDTH - 32, 24),
                fit(client.font, description, WIDTH - 46, 24), heading.getVisualOrderText());
        // The key holds the CustomData instance, so a stack whose component object is replaced
        // gets a new entry, and the old one ages out through the size limit.
        CACHE.put(key, content);
        return content;
    }

    /**
     * Tries scales from 1.0 down to 0.5 in steps of 0.1, wrapping at width / scale so that the
     * scaled lines still span width. It stops at the first scale where lines × 10 × scale ≤
     * bottom. For example, with width 160 and bottom 24, three lines need 30 at 1.0 and 27 at 0.9;
     * at 0.8 the wrap width is 200, and three lines need exactly 24, so the loop stops. If 0.5
     * still overflows, that wrap is kept.
     */
    private static TextLayout fit(Font font, Component text, int width, int bottom) {
        List<FormattedCharSequence> lines = List.of();
        float scale = 1.0F;
        for (int tenths = 10; tenths >= 5; tenths--) {
            scale = tenths / 10.0F;
            lines = font.split(text, (int) (width / scale));
            if (lines.size() * 10.0F * scale <= bottom) {
                break;
            }
        }
        // visibleLines is floor(bottom / (10 × scale)), for example 24 / 5 = 4 lines at scale 0.5,
        // capped at the actual line count.
        return new TextLayout(List.copyOf(lines), scale,
                Math.min(lines.size(), (int) (bottom / (10.0F * scale))));
    }

    @FunctionalInterface
    private interface Rectangles {
        void fill(int left, int top, int right, int bottom, int color);
    }

    /**
     * Later fills paint over earlier ones, so the nested insets 0, 1, 3, 7 and 8 leave thin bands
     * of each color as borders. drawWorld relies on this call order to raise the depth of each
     * fill.
     */
    private static void frame(Rectangles draw, int width, int height) {
        draw.fill(0, 0, width, height, 0xFF8A6B42);
        draw.fill(1, 1, width - 1, height - 1, 0xFFD7BB82);
        draw.fill(3, 3, width - 3, height - 3, PAPER);
        draw.fill(7, 7, width - 7, height - 7, 0xFFB8894C);
        draw.fill(8, 8, width - 8, height - 8, PAPER);
        draw.fill(11, 11, width - 11, 12, 0xFFE2CA99);
        draw.fill(11, height - 12, width - 11, height - 11, 0xFFE2CA99);
        // Small square ornaments in each corner.
        for (int left : new int[]{6, width - 11}) {
            for (int top : new int[]{6, height - 11}) {
                draw.fill(left, top, left + 5, top + 5, RED);
                draw.fill(left + 1, top + 1, left + 4, top + 4, 0xFFFFD992);
            }
        }
        // The seal centre sits 27 units in from the bottom-right corner, at (165, 101) for 192 ×
        // 128. Two tails are drawn first, then two overlapping squares, then a lighter inset, then
        // a central cross.
        int sealX = width - 27;
        int sealY = height - 27;
        draw.fill(sealX - 6, sealY + 3, sealX - 1, sealY + 13, RED);
        draw.fill(sealX + 1, sealY + 3, sealX + 6, sealY + 13, RED);
        draw.fill(sealX - 7, sealY + 5, sealX - 3, sealY + 11, 0xFFB84036);
        draw.fill(sealX + 3, sealY + 5, sealX + 7, sealY + 11, 0xFFB84036);
        draw.fill(sealX - 7, sealY - 4, sealX + 7, sealY + 4, RED);
        draw.fill(sealX - 4, sealY - 7, sealX + 4, sealY + 7, RED);
        draw.fill(sealX - 5, sealY - 3, sealX + 5, sealY + 3, 0xFFE4B35D);
        draw.fill(sealX - 3, sealY - 5, sealX + 3, sealY + 5, 0xFFE4B35D);
        draw.fill(sealX - 1, sealY - 3, sealX + 1, sealY + 3, RED);
        draw.fill(sealX - 3, sealY - 1, sealX + 3, sealY + 1, RED);
    }

    public static void drawFrame(GuiGraphics graphics, int left, int top, int width, int height) {
        // Shifts every frame rectangle by left and top.
        frame((x0, y0, x1, y1, color) -> graphics.fill(left + x0, top + y0, left + x1, top + y1, color),
                width, height);
    }

    /** Returns a copy so callers cannot mutate the cached icon. */
    public static ItemStack icon(ItemStack source) {
        return content(source).icon().copy();
    }

    /**
     * Draws from GUI origin 0,0, so callers must translate the pose first. With text false, only
     * the frame, heading and icon are drawn.
     */
    public static void drawGui(GuiGraphics graphics, ItemStack stack, boolean text) {
        drawFrame(graphics, 0, 0, WIDTH, HEIGHT);
        Font font = Minecraft.getInstance().font;
        Content content = content(stack);
        graphics.drawCenteredString(font, content.heading(), WIDTH / 2,
                17, RED);
        // The item is 16 pixels wide, so WIDTH / 2 - 8 centres it. Its y of 61 places it between
        // the title at 32 and the description at 82.
        graphics.renderFakeItem(content.icon(), WIDTH / 2 - 8, 61);
        if (!text) {
            return;
        }
        guiText(graphics, font, content.titleLayout(), 32);
        guiText(graphics, font, content.descriptionLayout(), 82);
        if (content.titleLayout().clipped() || content.descriptionLayout().clipped()) {
            graphics.drawCenteredString(font, "…", WIDTH / 2, 109, INK);
        }
    }

    /**
     * The translate and scale happen first, so each line is centred by half its unscaled width and
     * spaced 10 unscaled units apart. Only visibleLines rows are drawn.
     */
    private static void guiText(GuiGraphics graphics, Font font, TextLayout layout, int y) {
        graphics.pose().pushPose();
        graphics.pose().translate(WIDTH / 2.0F, y, 0.0F);
        graphics.pose().scale(layout.scale(), layout.scale(), 1.0F);
        for (int line = 0; line < layout.visibleLines(); line++) {
            FormattedCharSequence text = layout.lines().get(line);
            graphics.drawString(font, text, -font.width(text) / 2, line * 10, INK, false);
        }
        graphics.pose().popPose();
    }

    public static void drawWorld(PoseStack pose, MultiBufferSource buffers, ItemStack stack, int light) {
        // A one-element array lets the lambda advance the depth. Each of the 25 fills moves 0.015
        // further, so later rectangles lie in front of earlier ones, ending at 0.375.
        final float[] depth = {0.0F};
        frame((x0, y0, x1, y1, color) -> {
            depth[0] += 0.015F;
            quad(pose, buffers.getBuffer(AwardRenderTypes.PAPER), x0, y0, x1, y1,
                    depth[0], color, light);
        }, WIDTH, HEIGHT);
        Font font = Minecraft.getInstance().font;
        Content content = content(stack);
        line(pose, buffers, font, content.heading(), 17, RED, light);
        worldText(pose, buffers, font, content.titleLayout(), 32, light);
        worldText(pose, buffers, font, content.descriptionLayout(), 82, light);
        if (content.titleLayout().clipped() || content.descriptionLayout().clipped()) {
            line(pose, buffers, font, Component.literal("…").getVisualOrderText(), 109, INK, light);
        }
        pose.pushPose();
        // x and y 69 = 61 + 8 put the model's centre where the GUI path centres its 16-pixel icon.
        // Scaling by 16 sizes the unit model, and the negative y factor flips its y axis.
        pose.translate(WIDTH / 2.0F, 69, 1.2F);
        pose.scale(16, -16, 0.5F);
        Minecraft client = Minecraft.getInstance();
        // Printed icon: GUI transform, with entity textures redirected to the flat text render type.
        client.getItemRenderer().renderStatic(content.icon(), ItemDisplayContext.GUI, light,
                OverlayTexture.NO_OVERLAY, pose, printedIconBuffers(buffers),
                client.level, 0);
        pose.popPose();
    }

    private static void worldText(PoseStack pose, MultiBufferSource buffers, Font font,
                                  TextLayout layout, int y, int light) {
        pose.pushPose();
        // A z of 1.1 places the text in front of the highest frame quad at 0.375 and behind the
        // icon at 1.2.
        pose.translate(WIDTH / 2.0F, y, 1.1F);
        pose.scale(layout.scale(), layout.scale(), 1.0F);
        for (int line = 0; line < layout.visibleLines(); line++) {
            FormattedCharSequence text = layout.lines().get(line);
            font.drawInBatch(text, -font.width(text) / 2.0F, line * 10, INK,
                    false, pose.last().pose(), buffers, Font.DisplayMode.NORMAL, 0, light);
        }
        pose.popPose();
    }

    /**
     * Two quads at negative depth, an outer border and a paper panel inset by 3, kept off the face
     * layers that start at 0.015.
     */
    public static void drawBack(PoseStack pose, MultiBufferSource buffers, int light) {
        quad(pose, buffers.getBuffer(AwardRenderTypes.PAPER), 0, 0, WIDTH, HEIGHT,
                -0.5F, 0xFFD7BB82, light);
        quad(pose, buffers.getBuffer(AwardRenderTypes.PAPER), 3, 3, WIDTH - 3, HEIGHT - 3,
                -0.52F, PAPER, light);
    }

    /**
     * Wraps the source. Entity-format types that expose their composite state through the
     * accessors are swapped for RenderType.text on the same texture; every other type passes
     * through unchanged.
     */
    private static MultiBufferSource printedIconBuffers(MultiBufferSource source) {
        return type -> {
            if (type.format() == DefaultVertexFormat.NEW_ENTITY
                    && type instanceof ForgettingRenderTypeAccessor printedType) {
                // The cast goes through Object because the declared type of the state is unrelated
                // to the accessor interface at compile time.
                ForgettingRenderStateAccessor state =
                        (ForgettingRenderStateAccessor) (Object) printedType.soldarel$state();
                var texture = ((ForgettingTextureAccessor) state.soldarel$texture())
                        .soldarel$textureLocation();
                // When no texture location is present, control falls through to the original type.
                if (texture.isPresent()) {
                    return source.getBuffer(RenderType.text(texture.get()));
                }
            }
            return source.getBuffer(type);
        };
    }

    /**
     * Centres the text across the full WIDTH at a fixed y with no scaling; used for the heading
     * and the ellipsis.
     */
    private static void line(PoseStack pose, MultiBufferSource buffers, Font font,
                             FormattedCharSequence text, int y, int color, int light) {
        pose.pushPose();
        pose.translate(0.0F, 0.0F, 1.1F);
        font.drawInBatch(text, (WIDTH - font.width(text)) / 2.0F, y, color, false,
                pose.last().pose(), buffers, Font.DisplayMode.NORMAL, 0, light);
        pose.popPose();
    }

    /**
     * Emits one quad as four corners in the order top-left, bottom-left, bottom-right, top-right.
     * Because PAPER disables culling, both faces stay visible.
     */
    private static void quad(PoseStack pose, VertexConsumer buffer, float left, float top,
                             float right, float bottom, float depth, int color, int light) {
        Matrix4f matrix = pose.last().pose();
        buffer.addVertex(matrix, left, top, depth).setColor(color).setLight(light);
        buffer.addVertex(matrix, left, bottom, depth).setColor(color).setLight(light);
        buffer.addVertex(matrix, right, bottom, depth).setColor(color).setLight(light);
        buffer.addVertex(matrix, right, top, depth).setColor(color).setLight(light);
    }
}

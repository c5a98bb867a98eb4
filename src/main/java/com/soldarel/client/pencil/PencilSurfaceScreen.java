/*
 * Opens a client screen where the player draws on a map or on a banner, starting from the image in
 * an Open payload. init sizes the canvas and adds the eraser and Done buttons. It also bakes the
 * banner flag model, or builds a client-side map copy from the payload's terrain. render draws
 * that surface first and paints the canvas image over it. Done sends a Page payload only when the
 * image has changed, then Finish(true). removed() sends Finish(false) instead when Done was never
 * pressed, and the submitted flag keeps the two from both going out.
 */
package com.soldarel.client.pencil;

import com.soldarel.content.pencil.DrawingSurface;
import com.soldarel.network.PencilDrawingPayloads;

import java.util.stream.StreamSupport;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.blockentity.BannerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.neoforged.neoforge.network.PacketDistributor;

public final class PencilSurfaceScreen extends Screen {
    private static final ResourceLocation MAP_PAPER = ResourceLocation.withDefaultNamespace("textures/map/map_background.png");

    private final PencilDrawingPayloads.Open open;
    private final SignDrawingCanvas canvas;
    private ModelPart cloth;
    private MapItemSavedData map;
    /**
     * Set on the first Done press; it blocks a second submission and stops removed() from sending
     * the cancelling Finish.
     */
    private boolean submitted;

    public PencilSurfaceScreen(PencilDrawingPayloads.Open open) {
        super(open.surface() == DrawingSurface.MAP
                ? Component.translatableWithFallback("gui.soldarel.drawing.map", "Draw on Map")
                : Component.translatableWithFallback("gui.soldarel.drawing.banner", "Draw on Banner"));
        this.open = open;
        this.canvas = new SignDrawingCanvas(open.image(), open.hand(), open.surface() == DrawingSurface.MAP);
        this.canvas.visible = true;
    }

    @Override
    protected void init() {
        // Side of the drawing area: the smaller of height minus 76 and width minus 24, capped at
        // 256 and at least 1; for a 400x300 screen that is min(224, 376, 256) = 224.
        int limit = Math.max(1, Math.min(Math.min(height - 76, width - 24), 256));
        // Banners get half the width, which matches the 20-by-40 flag scaling used in render.
        int drawingWidth = open.surface() == DrawingSurface.MAP ? limit : limit / 2;
        // Centred horizontally; vertically centred and then raised by 5 pixels.
        canvas.setRectangle(drawingWidth, limit, (width - drawingWidth) / 2, (height - limit) / 2 - 5);
        addWidget(canvas);
        // The buttons sit below the paper border that paperMargin() adds for maps, plus an 8 pixel
        // gap.
        int controlsY = canvas.getBottom() + paperMargin() + 8;
        addRenderableWidget(canvas.createEraserButton(width / 2 - 101, controlsY, 98));
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> {
            if (!submitted) {
                submitted = true;
                // Page is skipped when the strokes equal the original image, but Finish(true) is
                // sent either way.
                if (!canvas.image().equals(open.image())) {
                    PacketDistributor.sendToServer(new PencilDrawingPayloads.Page(
                            open.token(), 0, canvas.image().bytes()));
                }
                PacketDistributor.sendToServer(new PencilDrawingPayloads.Finish(open.token(), true));
            }
            onClose();
        }).bounds(width / 2 + 3, controlsY, 98, 20).build());
        if (open.surface() == DrawingSurface.BANNER) {
            cloth = minecraft.getEntityModels().bakeLayer(ModelLayers.BANNER).getChild("flag");
        } else if (map == null) {
            MapItemSavedData source = minecraft.level.getMapData(new MapId(open.mapId()));
            // With no client map data, the copy falls back to scale 0 and unlocked; the colours
            // are then replaced by the payload's terrain, and decorations are copied only when
            // source data exists.
            map = MapItemSavedData.createForClient(
                    source == null ? (byte) 0 : source.scale,
                    source != null && source.locked,
                    minecraft.level.dimension());
            map.colors = open.terrain();
            if (source != null) {
                map.addClientSideDecorations(StreamSupport.stream(source.getDecorations().spliterator(), false).toList());
            }
        }
    }

    @Override
    public void tick() {
        // A banner session closes once the player is gone, out of reach (with 1 block of slack),
        // or the block is no longer a banner.
        if (open.surface() == DrawingSurface.BANNER) {
            if (minecraft.player == null
                    || !minecraft.player.canInteractWithBlock(open.pos(), 1)
                    || !(minecraft.level.getBlockEntity(open.pos()) instanceof BannerBlockEntity)) {
                onClose();
            }
        }
    }

    @Override
    public void removed() {
        // Closing without Done tells the server to discard the session; this is skipped when there
        // is no connection to send on.
        if (!submitted && minecraft.getConnection() != null) {
            PacketDistributor.sendToServer(new PencilDrawingPayloads.Finish(open.token(), false));
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Width of the map paper's 7-texel border around its 128-texel face, scaled to the canvas and
     * rounded up; width 224 gives (1568 + 127) / 128 = 13.
     */
    private int paperMargin() {
        return open.surface() == DrawingSurface.MAP
                ? (7 * canvas.getWidth() + 127) / 128
                : 0;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        int drawingX = canvas.getX();
        int drawingY = canvas.getY();
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        g.drawCenteredString(font, title, width / 2, drawingY - paperMargin() - 17, -1);
        g.pose().pushPose();
        g.pose().translate(drawingX, drawingY, 1);
        if (open.surface() == DrawingSurface.MAP) {
            // After this scale, 128 units span the canvas, so the 142-unit background blitted at
            // -7 leaves a 7-unit border on each side.
            g.pose().scale(w / 128.0F, h / 128.0F, 1);
            g.blit(MAP_PAPER, -7, -7, 0, 0, 142, 142, 142, 142);
            // The map layer is lifted in front of the paper, and z is inverted before the map
            // renderer draws.
            g.pose().translate(0, 0, 2);
            g.pose().scale(1, 1, -1);
            minecraft.gameRenderer.getMapRenderer().render(g.pose(), g.bufferSource(),
                    new MapId(open.mapId()), map, false, 0xF000F0);
        } else if (minecraft.level.getBlockEntity(open.pos()) instanceof BannerBlockEntity banner) {
            g.pose().translate(w / 2.0F, 0, 8);
            // The flag model is scaled so 20 units fill the width and 40 the height; the front
            // side negates z, and the back side also mirrors x.
            g.pose().scale(w * 16.0F / 20.0F, h * 16.0F / 40.0F, open.front() ? -1 : 1);
            if (!open.front()) {
                g.pose().scale(-1, 1, 1);
            }
            BannerRenderer.renderPatterns(g.pose(), g.bufferSource(), 0xF000F0, OverlayTexture.NO_OVERLAY,
                    cloth, ModelBakery.BANNER_BASE, true, banner.getBaseColor(), banner.getPatterns());
        }
        // Draws the buffered map or banner geometry now, before the pose is popped and the strokes
        // are painted over it.
        g.flush();
        g.pose().popPose();
        g.pose().pushPose();
        // The strokes are painted around the canvas centre at z 12, in front of the surface.
        g.pose().translate(drawingX + w / 2.0F, drawingY + h / 2.0F, 12);
        SignDrawingCanvas.paint(g, canvas.image(), w, h, open.surface() == DrawingSurface.MAP);
        g.pose().popPose();
        canvas.render(g, mouseX, mouseY, partialTick);
    }
}

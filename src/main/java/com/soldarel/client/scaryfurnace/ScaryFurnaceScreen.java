/*
 * Draws the furnace's container GUI. It shows the background, a flame gauge from the menu's fuel,
 * an arrow from the menu's progress, and a preview of the creature whose tag the block entity
 * holds, drawn burning and flinching after each burn. The preview entity is cached in lastPreview
 * and preview and rebuilt only when the tag changes. A campfire overlay is drawn in front of the
 * preview, and the hover box of the slot at (116,33) is widened.
 */
package com.soldarel.client.scaryfurnace;

import com.soldarel.content.scaryfurnace.ScaryFurnaceBlockEntity;
import com.soldarel.content.scaryfurnace.ScaryFurnaceMenu;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;

public final class ScaryFurnaceScreen
        extends AbstractContainerScreen<ScaryFurnaceMenu> {
    private static final ResourceLocation BG =
            ResourceLocation.fromNamespaceAndPath("soldarel",
                    "textures/gui/container/scary_furnace.png");
    private static final ResourceLocation CAMPFIRE =
            ResourceLocation.fromNamespaceAndPath("soldarel",
                    "textures/gui/container/scary_furnace_campfire.png");
    private static final ResourceLocation FLAME =
            ResourceLocation.withDefaultNamespace("container/furnace/lit_progress");
    private static final ResourceLocation ARROW =
            ResourceLocation.withDefaultNamespace("container/furnace/burn_progress");

    /**
     * Starts empty, so an empty preview on the first frame triggers no rebuild.
     */
    private CompoundTag lastPreview = new CompoundTag();
    private LivingEntity preview;

    public ScaryFurnaceScreen(ScaryFurnaceMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 176;
        this.imageHeight = 166;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        this.renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Only the title is drawn, at (8,6) in colour 4210752 (0x404040) without shadow.
        graphics.drawString(this.font, this.title, 8, 6, 4210752, false);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.blit(BG, this.leftPos, this.topPos, 0, 0,
                this.imageWidth, this.imageHeight);
        // Ceil makes any small nonzero fuel visible: fuel 0.05 gives ceil(0.7) = 1 pixel. The
        // arrow truncates instead: progress 0.5 gives 12 of 24 pixels.
        int filled = (int) Math.ceil(14.0F * this.menu.fuel());
        int arrow = (int) (24.0F * this.menu.progress());
        if (filled > 0) {
            // The flame empties from the top. The source row and the screen y both shift by 14 -
            // filled, so filled 5 draws sprite rows 9 to 13 at topPos + 44.
            graphics.blitSprite(FLAME, 14, 14, 0, 14 - filled,
                    this.leftPos + 57, this.topPos + 35 + 14 - filled, 14, filled);
        }
        if (arrow > 0) {
            // The arrow grows left to right, with a width equal to arrow.
            graphics.blitSprite(ARROW, 24, 16, 0, 0, this.leftPos + 79, this.topPos + 33, arrow, 16);
        }
        CompoundTag preview = new CompoundTag();
        // -1 means no burn time was read, which keeps the flinch below inactive.
        long burnTime = -1L;
        // If there is no client level, no furnace block entity at menu.pos, or it is not occupied,
        // the preview tag stays empty and any shown preview is cleared.
        if (this.minecraft.level != null
                && this.minecraft.level.getBlockEntity(menu.pos) instanceof ScaryFurnaceBlockEntity furnace
                && furnace.occupied()) {
            preview = furnace.preview();
            burnTime = furnace.lastBurnTime();
        }
        // Rebuild the preview entity only when its data changes
        if (!preview.equals(this.lastPreview)) {
            this.lastPreview = preview;
            this.preview = null;
            if (!preview.isEmpty() && this.minecraft.level != null) {
                try {
                    // The identity callback returns each loaded entity unchanged. If the result is
                    // not living or loading throws, preview stays null, and nothing is drawn until
                    // the tag changes again.
                    Entity loaded = EntityType.loadEntityRecursive(preview,
                            this.minecraft.level, entity -> entity);
                    if (loaded instanceof LivingEntity living) {
                        this.preview = living;
                    }
                } catch (RuntimeException ignored) {
                }
            }
        }
        if (this.preview != null) {
            // These are set every frame so the preview keeps showing fire.
            this.preview.setRemainingFireTicks(200);
            this.preview.setSharedFlagOnFire(true);
            // Long.MAX_VALUE for no burn keeps age outside the ten-tick flinch window.
            long age = burnTime < 0 ? Long.MAX_VALUE
                    : this.minecraft.level.getGameTime() - burnTime;
            this.preview.hurtDuration = 10;
            // hurtTime counts down from 10 over the ten ticks after a burn; age 3 gives 7. Ages of
            // 10 or more, or below 0, give 0.
            this.preview.hurtTime = age >= 0 && age < 10 ? 10 - (int) age : 0;
            // The scale fits the width into 24 and the height into 25, with a minimum of 2.
            // Dimensions are floored at 0.2. For a 0.6 by 1.95 entity, min(40, 12.8) gives size
            // 12.
            int size = (int) Math.max(2.0F, Math.min(24.0F / Math.max(0.2F,
                            this.preview.getBbWidth()),
                    25.0F / Math.max(0.2F, this.preview.getBbHeight())));
            // The preview sits in the box from (52,51) to (77,77) relative to the GUI. Zero offset
            // and angles keep a fixed pose instead of following the cursor.
            InventoryScreen.renderEntityInInventoryFollowsAngle(
                    graphics, this.leftPos + 52, this.topPos + 51,
                    this.leftPos + 77, this.topPos + 77, size, 0.0F, 0.0F, 0.0F, this.preview);
        }
        graphics.pose().pushPose();
        // Raising z by 100 puts the campfire in front of the preview entity.
        graphics.pose().translate(0.0F, 0.0F, 100.0F);
        // Blending lets the campfire's transparent pixels show the entity behind it.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.blit(CAMPFIRE, this.leftPos + 56, this.topPos + 62, 0.0F, 0.0F, 16, 16, 16, 16);
        RenderSystem.disableBlend();
        graphics.pose().popPose();
    }

    // Enlarges the hover area of the output slot to match its bigger frame
    @Override
    protected boolean isHovering(int x, int y, int width, int height, double mouseX, double mouseY) {
        // The 16x16 slot at (116,33) gets a 24x24 box at (112,29), which extends 4 pixels on every
        // side.
        if (x == 116 && y == 33 && width == 16 && height == 16) {
            return super.isHovering(112, 29, 24, 24, mouseX, mouseY);
        }
        return super.isHovering(x, y, width, height, mouseX, mouseY);
    }
}

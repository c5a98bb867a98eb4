/*
 * Draws the meaning furnace menu as a Galton board of pins, a row of scoring bins, a tier button,
 * progress and heat gauges and a falling fuel marble. The whole panel is drawn at a reduced scale
 * computed in init. For that reason every mouse event is first mapped back to unscaled panel
 * coordinates by localX and localY before it reaches the base container screen. Pin positions and
 * sizes, the marble's path and the bin values all come from GaltonBoard, using the menu's tier,
 * path and timing values. The tier button sends an inventory button click to the server-side menu.
 */
package com.soldarel.client;

import com.soldarel.content.meaningfurnace.GaltonBoard;
import com.soldarel.content.meaningfurnace.MeaningFurnaceMenu;
import com.mojang.math.Axis;

import java.math.BigDecimal;
import java.math.RoundingMode;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class MeaningFurnaceScreen extends AbstractContainerScreen<MeaningFurnaceMenu> {
    private static final ResourceLocation BACKGROUND = texture("meaning_furnace");
    private static final ResourceLocation PEG = texture("meaning_furnace_peg");
    private static final ResourceLocation PROGRESS = texture("burn_progress");
    private static final ResourceLocation FLAME = texture("lit_progress");
    private static final ResourceLocation BIN_HIGHLIGHT = texture("meaning_furnace_bin_highlight");

    /**
     * Factor applied to the whole panel; set in init and divided by in every coordinate mapping.
     */
    private float panelScale = 1.0F;

    private static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath("soldarel", "textures/gui/container/" + name + ".png");
    }

    public MeaningFurnaceScreen(MeaningFurnaceMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth = 256;
        this.imageHeight = 278;
    }

    @Override
    protected void init() {
        super.init();
        // The scale is capped at 0.9 and shrinks further to fit the window; for a 427 by 240 GUI
        // area the height ratio 240/278 wins, giving leftPos (427 - 221) / 2 = 103 and topPos 0.
        panelScale = (float) Math.min(0.9D, Math.min((double) width / imageWidth, (double) height / imageHeight));
        leftPos = (int) ((width - imageWidth * panelScale) / 2.0F);
        topPos = (int) ((height - imageHeight * panelScale) / 2.0F);
    }

    /**
     * Inverts the scale-about-leftPos transform used in render: with scale 0.5 and leftPos 100,
     * screen x 150 maps to 100 + 50 / 0.5 = 200 in panel space.
     */
    private double localX(double screenX) {
        return leftPos + (screenX - leftPos) / panelScale;
    }

    private double localY(double screenY) {
        return topPos + (screenY - topPos) / panelScale;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The dimming is drawn once here at full screen size, outside the scaled pose.
        renderTransparentBackground(graphics);
        graphics.pose().pushPose();
        graphics.pose().translate(leftPos, topPos, 0.0F);
        graphics.pose().scale(panelScale, panelScale, 1.0F);
        graphics.pose().translate(-leftPos, -topPos, 0.0F);
        // The base screen gets panel-local mouse coordinates so slot hover tests line up with the
        // shrunken slots; tooltips are drawn after the pop with the real coordinates.
        super.render(graphics, (int) localX(mouseX), (int) localY(mouseY), partialTick);
        graphics.pose().popPose();
        renderTooltip(graphics, mouseX, mouseY);

        double bxF = localX(mouseX) - leftPos;
        double byF = localY(mouseY) - topPos;
        int hoverRows = GaltonBoard.rows(menu.tier());
        // Rounds to the nearest bin centre, then requires the cursor to lie within half a spacing
        // of it; with 8 rows the spacing is 15, so panel x 50 gives bin round(31 / 15) = 2,
        // centred at 49, and is accepted.
        int hoverBin = (int) Math.round((bxF - 19.0D) / (120.0D / hoverRows));
        if (byF >= 149.0 && byF < 173.0 && hoverBin >= 0 && hoverBin <= hoverRows
                && Math.abs(bxF - (19.0D + hoverBin * 120.0D / hoverRows)) < 60.0D / hoverRows) {
            double multiplier = GaltonBoard.multiplier(hoverBin, menu.tier());
            graphics.renderTooltip(this.font, Component.literal(number(multiplier) + "x" + (menu.showPercentages()
                    ? " · " + number((double) GaltonBoard.credit(menu.fuelTime(), hoverBin, menu.tier()) / menu.cookTime())
                    : "")), mouseX, mouseY);
        }
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The base screen calls this inside the scaled pose, so it draws only the panel and leaves
        // the dimming to render.
        this.renderBg(graphics, partialTick, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.blit(BACKGROUND, leftPos, topPos, 0.0F, 0.0F, imageWidth, imageHeight, imageWidth, imageHeight);

        // Interpolate between ticks, except while the tick rate is frozen.
        double partial = minecraft.level != null && minecraft.level.tickRateManager().isFrozen()
                ? 0.0D
                : Math.clamp(partialTick, 0.0F, 1.0F);
        // -1 marks an idle furnace for the pin and marble helpers; while busy, the menu's age plus
        // the partial tick smooths the animation between ticks.
        double displayAge = menu.busy() ? menu.age() + partial : -1.0D;

        int tier = menu.tier();
        int rows = GaltonBoard.rows(tier);
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col <= row; col++) {
                // Row r holds r + 1 pins, and sizes shrink as rows grow: with 8 rows the
                // GaltonBoard scale is halved.
                float scale = GaltonBoard.pinScale(displayAge, menu.path(), row, col, tier) * 4.0F / rows;
                graphics.pose().pushPose();
                graphics.pose().translate(leftPos + GaltonBoard.pinX(row, col, tier), topPos + GaltonBoard.pinY(row, tier), 0.0D);
                graphics.pose().scale(scale, scale, 1.0F);
                graphics.blit(PEG, -8, -8, 0, 0, 16, 16, 16, 16);
                graphics.pose().popPose();
            }
        }

        graphics.fill(leftPos + 3, topPos + 148, leftPos + 155, topPos + 180, 0xffC6C6C6);
        // There are rows + 1 bins across 120 pixels; with 8 rows the spacing is 15, half is 7 and
        // each box is 13 wide, so bin 0 is centred at 19 and starts at 12.
        double spacing = 120.0D / rows;
        for (int bin = 0; bin <= rows; bin++) {
            int centerX = (int) Math.round(19.0D + bin * spacing);
            int half = (int) Math.floor(spacing / 2.0D);
            int left = leftPos + centerX - half;
            int top = topPos + 149;
            int width = half * 2 - 1;
            graphics.fill(left, top, left + width, top + 24, 0xff373737);
            graphics.fill(left + 1, top + 1, left + width, top + 24, 0xffFFFFFF);
            // The inner fill is tinted only for the bin the last marble landed in, and only while
            // percentages are shown.
            graphics.fill(left + 1, top + 1, left + width - 1, top + 23,
                    menu.lastBin() == bin && menu.showPercentages() ? 0xffACB687 : 0xff8B8B8B);
            String label = menu.showPercentages()
                    ? number((double) GaltonBoard.credit(menu.fuelTime(), bin, tier) / menu.cookTime())
                    : number(GaltonBoard.multiplier(bin, tier)) + "x";
            // Labels shrink to fit inside the box border, capped at 0.75: a 24-pixel label in a
            // 13-wide box gets 11 / 24, about 0.46.
            float labelScale = Math.min(0.75F, (width - 2.0F) / this.font.width(label));
            graphics.pose().pushPose();
            graphics.pose().translate(leftPos + centerX, topPos + 157, 0.0F);
            graphics.pose().scale(labelScale, labelScale, 1.0F);
            graphics.drawString(this.font, label, -this.font.width(label) / 2, 0, 0xffFFFFFF, false);
            graphics.pose().popPose();
        }

        // The button looks disabled while the furnace is busy, matching mouseClicked, which then
        // ignores it.
        ResourceLocation sprite = ResourceLocation.withDefaultNamespace(menu.busy()
                ? "widget/button_disabled"
                : tierHovered(mouseX, mouseY) ? "widget/button_highlighted" : "widget/button");
        graphics.blitSprite(sprite, leftPos + 216, topPos + 25, 20, 20);
        // Tier 0 and any value outside 1 to 3 show iron.
        Item tierItem = switch (tier) {
            case 1 -> Items.GOLD_INGOT;
            case 2 -> Items.DIAMOND;
            case 3 -> Items.EMERALD;
            default -> Items.IRON_INGOT;
        };
        graphics.renderItem(new ItemStack(tierItem), leftPos + 218, topPos + 27);

        // The arrow is 24 pixels at full progress: progress 50 of cookTime 200 draws 6 pixels.
        int progress = Math.clamp((int) (24.0D * menu.progress() / menu.cookTime()), 0, 24);
        if (progress > 0) {
            graphics.blit(PROGRESS, leftPos + 181, topPos + 103, 0, 0, progress, 16, 24, 16);
        }
        // The 14-pixel flame fills from the bottom, with the texture v offset by the same amount;
        // rounding up means any positive heat shows at least one pixel.
        int heat = Math.clamp((int) Math.ceil(14.0D * menu.heat() / menu.heatCapacity()), 0, 14);
        if (heat > 0) {
            graphics.blit(FLAME, leftPos + 184, topPos + 85 + 14 - heat, 0.0F, 14.0F - heat, 14, heat, 14, 14);
        }

        if (menu.busy()) {
            GaltonBoard.Point point = GaltonBoard.position(displayAge, menu.path(), tier);
            graphics.pose().pushPose();
            // The raised z draws the marble above the pins and bins.
            graphics.pose().translate(leftPos + point.x(), topPos + point.y(), 100.0D);
            graphics.pose().mulPose(Axis.ZP.rotationDegrees((float) point.angle()));
            float marbleScale = 2.6F / rows;
            graphics.pose().scale(marbleScale, marbleScale, 1.0F);
            // The marble is the fuel item, rotated by the path angle and scaled by 2.6 / rows so
            // it stays in proportion to the shrinking pins.
            graphics.renderItem(menu.fuel(), -8, -8);
            graphics.pose().popPose();
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(this.font, this.title, 8, 7, 0x404040, false);
    }

    @Override
    protected boolean isHovering(int x, int y, int width, int height, double mouseX, double mouseY) {
        // The slot at 218, 104 gets a 24-by-24 hit area around it, the same square that
        // renderSlotHighlight fills for slot 2.
        if (x == 218 && y == 104 && width == 16 && height == 16) {
            return super.isHovering(214, 100, 24, 24, mouseX, mouseY);
        }
        return super.isHovering(x, y, width, height, mouseX, mouseY);
    }

    @Override
    protected void renderSlotHighlight(GuiGraphics graphics, Slot slot, int mouseX, int mouseY, float partialTick) {
        // Slot 2 gets the enlarged 24-by-24 highlight to match the hit area in isHovering; other
        // slots use the default.
        if (slot.index == 2 && slot.isHighlightable()) {
            graphics.fillGradient(RenderType.guiOverlay(), 214, 100, 238, 124,
                    this.getSlotColor(slot.index), this.getSlotColor(slot.index), 0);
        } else {
            super.renderSlotHighlight(graphics, slot, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A left click on the tier button is consumed even when it does nothing, so it never
        // reaches the slot handling below.
        if (button == 0 && tierHovered(localX(mouseX), localY(mouseY))) {
            if (!menu.busy() && minecraft.gameMode != null && minecraft.player != null && !minecraft.player.isSpectator()) {
                minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
                // Button ids cycle the tier 0, 1, 2, 3, 0; the server-side menu applies the
                // change, and the screen reads it back through menu.tier().
                minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, (menu.tier() + 1) % 4);
            }
            return true;
        }
        return super.mouseClicked(localX(mouseX), localY(mouseY), button);
    }

    /**
     * Expects panel-local coordinates: mouseClicked converts first, and renderBg already receives
     * converted ones from the base render.
     */
    private boolean tierHovered(double mouseX, double mouseY) {
        return mouseX >= leftPos + 216 && mouseX < leftPos + 236
                && mouseY >= topPos + 25 && mouseY < topPos + 45;
    }

    /**
     * Rounds half up to three decimals, drops trailing zeros and a leading zero: 0.12345 becomes
     * .123, 2.5000 becomes 2.5 and 1.0 becomes 1.
     */
    private static String number(double value) {
        String text = BigDecimal.valueOf(value).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
        return text.startsWith("0.") ? text.substring(1) : text;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return super.mouseReleased(localX(mouseX), localY(mouseY), button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drag deltas are divided by the scale too, so a drag covers the same panel distance as
        // the cursor moves on screen.
        return super.mouseDragged(localX(mouseX), localY(mouseY), button, dragX / panelScale, dragY / panelScale);
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        super.mouseMoved(localX(mouseX), localY(mouseY));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return super.mouseScrolled(localX(mouseX), localY(mouseY), scrollX, scrollY);
    }

}

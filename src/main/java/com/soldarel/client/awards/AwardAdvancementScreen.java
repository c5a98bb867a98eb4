/*
 * Shows the advancement tree as a picker opened from an award station screen, and returns to that
 * station on close while the station's menu is still open. The screen keeps its own map of
 * advancement progress, fed by the progress callbacks, so it can tell completed entries apart.
 * Left presses inside the tree area are handled here instead of by the parent. A press records the
 * widget under the cursor, and moving 3 or more pixels turns it into a scroll drag. Releasing on
 * the same widget either picks a completed advancement on the station or shows an incomplete
 * warning for 60 ticks. Each tick closes the screen once the station menu is gone.
 */
package com.soldarel.client.awards;

import com.soldarel.mixin.AwardAdvancementScreenAccessor;
import com.soldarel.mixin.AwardAdvancementTabAccessor;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.advancements.AdvancementTab;
import net.minecraft.client.gui.screens.advancements.AdvancementWidget;
import net.minecraft.client.gui.screens.advancements.AdvancementsScreen;
import net.minecraft.client.multiplayer.ClientAdvancements;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class AwardAdvancementScreen extends AdvancementsScreen {
    private final AwardScreen station;
    /**
     * Progress by advancement id, filled only through onUpdateAdvancementProgress and emptied on
     * init and on clear, so completed() answers false for anything not yet reported.
     */
    private final Map<ResourceLocation, AdvancementProgress> progress = new HashMap<>();
    /**
     * Advancement under the cursor at the last left press in the tree, or null; consumed by
     * mouseReleased.
     */
    @Nullable
    private AdvancementHolder pressed;
    private double pressX;
    private double pressY;
    /**
     * treePressed marks that the current left press began in the tree, which routes drags to
     * scrolling here. dragging turns true once the pointer moves 3 pixels from the press point,
     * and it then blocks the release from picking.
     */
    private boolean treePressed;
    private boolean dragging;
    /**
     * Countdown that keeps the incomplete warning visible after a rejected pick; set to 60 and
     * lowered by one per tick.
     */
    private int rejectedTicks;

    public AwardAdvancementScreen(AwardScreen station, ClientAdvancements advancements) {
        super(advancements, station);
        this.station = station;
    }

    @Override
    protected void init() {
        // Progress and press state are reset before the parent init, so any progress reported from
        // here on starts from an empty map.
        progress.clear();
        pressed = null;
        dragging = false;
        treePressed = false;
        super.init();
    }

    @Override
    public void onUpdateAdvancementProgress(AdvancementNode node, AdvancementProgress update) {
        progress.put(node.holder().id(), update);
        super.onUpdateAdvancementProgress(node, update);
    }

    @Override
    public void onAdvancementsCleared() {
        progress.clear();
        super.onAdvancementsCleared();
    }

    /**
     * The station counts as open only while a living player still has the station's menu as its
     * container menu and that menu reports itself valid. tick, onClose and mouseReleased all
     * depend on this check.
     */
    private boolean stationOpen() {
        return minecraft.player != null && minecraft.player.isAlive()
                && minecraft.player.containerMenu == station.getMenu()
                && station.getMenu().stillValid(minecraft.player);
    }

    @Override
    public void tick() {
        super.tick();
        if (rejectedTicks > 0) {
            rejectedTicks--;
        }
        // When the station is gone, the container is closed only if it is still the station's
        // menu, so any other menu is left alone, and then the screen is dropped.
        if (!stationOpen()) {
            if (minecraft.player != null && minecraft.player.containerMenu == station.getMenu()) {
                minecraft.player.closeContainer();
            }
            minecraft.setScreen(null);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        // Return to the station while it is still valid; otherwise close everything.
        if (stationOpen()) {
            minecraft.setScreen(station);
        } else {
            if (minecraft.player != null && minecraft.player.containerMenu == station.getMenu()) {
                minecraft.player.closeContainer();
            }
            minecraft.setScreen(null);
        }
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifier) {
        // Both the advancements key and the inventory key go through onClose, so they return to
        // the station instead of just leaving.
        if (minecraft.options.keyAdvancements.matches(key, scanCode)
                || minecraft.options.keyInventory.matches(key, scanCode)) {
            onClose();
            return true;
        }
        return super.keyPressed(key, scanCode, modifier);
    }

    /**
     * Hit rectangle of the tree area, centred on screen. For example, width 452 and height 240
     * give left 109 and top 68, and the area spans x 109–342 and y 68–180.
     */
    private boolean inTree(double mouseX, double mouseY) {
        int left = (width - 252) / 2 + 9;
        int top = (height - 140) / 2 + 18;
        return mouseX >= left && mouseX < left + 234 && mouseY >= top && mouseY < top + 113;
    }

    /**
     * Finds the visible advancement widget under the mouse by reproducing the
     * tab's coordinate transform.
     */
    @Nullable
    public AdvancementHolder advancementAt(double mouseX, double mouseY) {
        if (!inTree(mouseX, mouseY)) {
            return null;
        }
        AdvancementTab tab = ((AwardAdvancementScreenAccessor) (Object) this).soldarel$awardSelectedTab();
        if (tab == null) {
            return null;
        }
        AwardAdvancementTabAccessor access = (AwardAdvancementTabAccessor) tab;
        // Mouse coordinates are made relative to the same corner inTree uses, and the tab's scroll
        // is floored to ints for the widget hit test.
        int x = Mth.floor(mouseX - ((width - 252) / 2 + 9));
        int y = Mth.floor(mouseY - ((height - 140) / 2 + 18));
        int scrollX = Mth.floor(access.soldarel$awardScrollX());
        int scrollY = Mth.floor(access.soldarel$awardScrollY());
        for (Map.Entry<AdvancementHolder, AdvancementWidget> entry : access.soldarel$awardWidgets().entrySet()) {
            if (entry.getValue().isMouseOver(scrollX, scrollY, x, y)) {
                return entry.getKey();
            }
        }
        return null;
    }

    public boolean completed(AdvancementHolder advancement) {
        AdvancementProgress value = progress.get(advancement.id());
        return value != null && value.isDone();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Each click first clears the press state so a stale press never carries over. Left
        // presses in the tree are consumed here even on empty space, so the parent never sees
        // them.
        pressed = null;
        dragging = false;
        treePressed = false;
        if (button == 0 && inTree(mouseX, mouseY)) {
            treePressed = true;
            pressed = advancementAt(mouseX, mouseY);
            pressX = mouseX;
            pressY = mouseY;
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        if (button == 0 && treePressed) {
            // A press at (100,100) becomes a drag at (102,103), since hypot(2,3) ≈ 3.6 ≥ 3. Once
            // set, dragging stays true until the next click, and every later drag event scrolls
            // the tab by the raw deltas.
            if (Math.hypot(mouseX - pressX, mouseY - pressY) >= 3.0D) {
                dragging = true;
            }
            if (dragging) {
                AdvancementTab tab = ((AwardAdvancementScreenAccessor) (Object) this).soldarel$awardSelectedTab();
                if (tab != null) {
                    tab.scroll(dx, dy);
                }
            }
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // The press is read and cleared before the parent call so the candidate survives it. The
        // parent's result is ignored, and the release is always reported as handled.
        AdvancementHolder candidate = pressed;
        pressed = null;
        treePressed = false;
        super.mouseReleased(mouseX, mouseY, button);
        // A pick needs the left button, a press that never became a drag, and the same advancement
        // under the cursor at release; releasing anywhere else cancels it.
        if (button == 0 && candidate != null && !dragging && candidate.equals(advancementAt(mouseX, mouseY))) {
            // An incomplete advancement is rejected: the screen stays open and the warning shows
            // for 60 ticks.
            if (!completed(candidate)) {
                rejectedTicks = 60;
                return true;
            }
            // The station is told about the pick only while it is still open; onClose then either
            // returns to it or closes everything.
            if (stationOpen()) {
                station.choose(candidate);
            }
            onClose();
            return true;
        }
        return true;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        AdvancementHolder hovered = advancementAt(mouseX, mouseY);
        // The warning shows while a rejection counts down or while an incomplete advancement is
        // hovered. Progress text is appended only when the hovered entry has a progress record
        // that yields text.
        boolean warning = rejectedTicks > 0 || hovered != null && !completed(hovered);
        Component text;
        if (warning) {
            AdvancementProgress value = hovered == null ? null : progress.get(hovered.id());
            Component progressText = value == null ? null : value.getProgressText();
            text = AwardText.text("incomplete", "\u5c1a\u672a\u5b8c\u6210\uff0c\u4e0d\u80fd\u5236\u4f5c\u5956\u72b6");
            if (progressText != null) {
                text = text.copy().append(" \u00b7 ").append(progressText);
            }
        } else {
            text = AwardText.text("completed_hint", "\u70b9\u51fb\u5df2\u5b8c\u6210\u7684\u8fdb\u5ea6\uff0c\u8fd4\u56de\u5956\u72b6\u5236\u4f5c\u53f0");
        }
        // The line is centred at a fixed 146 pixels below the top of the centred 140-pixel block,
        // and tinted when it is a warning.
        graphics.drawCenteredString(font, text, width / 2, (height - 140) / 2 + 146,
                warning ? 0xFFFFB8A0 : 0xFFFFFFFF);
    }
}

/*
 * Shows the coupon menu. The left column holds a nickname box, a save button, a two-click unbind
 * button and a charge bar; the right side holds an evolution tree with upgrade, two perk-choice
 * buttons and a center button. Every action is sent to the server as an Edit packet carrying an
 * action code and choice index, and the screen itself never writes menu fields. Server state comes
 * back through menu fields such as revision, nickname, response, bound, offers and perks.
 * synchronizeNickname and refreshButtons run on each tick and each render so the text and buttons
 * follow that state. The draft, the dirty flag and the submitted pair let unsaved typing survive
 * server updates while still adopting acknowledged saves.
 */
package com.soldarel.client.drinkalias;

import com.soldarel.content.drinkalias.DrinkAliasNetwork;
import com.soldarel.content.drinkalias.DrinkCouponMenu;
import com.soldarel.content.drinkalias.DrinkPerks;
import com.soldarel.content.drinkalias.effects.CouponState;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

public final class DrinkCouponScreen extends AbstractContainerScreen<DrinkCouponMenu> {
    private EditBox nickname;
    private Button save;
    private Button unbind;
    /**
     * Counts down the unbind confirmation window. A first click sets it to 60 ticks.
     */
    private int confirmTicks;
    private DrinkEvolutionTree.IconButton upgrade;
    private DrinkEvolutionTree.IconButton center;
    private final DrinkEvolutionTree.IconButton[] choices = new DrinkEvolutionTree.IconButton[2];
    private DrinkEvolutionTree tree;
    /**
     * Holds the edit box text across init calls, because init rebuilds the box.
     */
    private String draft;
    private String synchronizedNickname = "";
    /**
     * The stripped nickname that was sent. It is compared against what the server echoes back.
     */
    private String submittedNickname;
    /**
     * The raw box text at the moment of sending, so later edits can be told apart from the
     * submitted text.
     */
    private String submittedDraft;
    /**
     * Starts as a sentinel so the first synchronizeNickname call processes the menu's revision,
     * unless that revision also equals Integer.MIN_VALUE.
     */
    private int observedRevision = Integer.MIN_VALUE;
    /**
     * True when the draft differs from the last nickname synchronized from the menu.
     */
    private boolean dirty;

    public DrinkCouponScreen(DrinkCouponMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 390;
        imageHeight = 222;
        inventoryLabelX = 9;
        inventoryLabelY = 126;
    }

    @Override
    protected void init() {
        // init runs again on resize. The box text and tree pan/zoom are captured before the
        // widgets are rebuilt.
        if (nickname != null) {
            draft = nickname.getValue();
        }
        float[] view = tree == null ? null : new float[] {tree.panX(), tree.panY(), tree.zoom()};
        // Panel width is the window width minus 12, clamped to 308..390. A window 350 wide gives
        // 338.
        imageWidth = Math.min(390, Math.max(308, width - 12));
        super.init();
        // The draft is null only on the first init, when it is seeded from the menu's nickname.
        if (draft == null) {
            synchronizedNickname = clean(menu.nickname);
            draft = synchronizedNickname;
        }
        nickname = addRenderableWidget(new EditBox(font, leftPos + 40, topPos + 34, 128, 18,
                DrinkAliasText.tr("screen.nickname")));
        nickname.setMaxLength(64);
        // The filter rejects any edit that breaks the length or surrogate rules, so the box never
        // holds such text.
        nickname.setFilter(DrinkCouponScreen::validNicknameLength);
        nickname.setHint(DrinkAliasText.ellipsize(font,
                DrinkAliasText.tr("screen.nickname_hint"), 120));
        nickname.setValue(draft);
        // The responder is attached after setValue, so restoring the draft does not fire it.
        nickname.setResponder(text -> {
            draft = text;
            dirty = !text.equals(synchronizedNickname);
        });
        save = addRenderableWidget(Button.builder(Component.empty(), button -> saveNickname())
                .bounds(leftPos + 12, topPos + 72, 156, 20).build());
        save.setTooltip(Tooltip.create(DrinkAliasText.tr("screen.save_hint", 5)));
        // The first click arms the confirmation and changes the label. A second click within 60
        // ticks sends the unbind action, code 3.
        unbind = addRenderableWidget(Button.builder(Component.empty(), button -> {
            if (confirmTicks > 0) {
                confirmTicks = 0;
                send(3, -1);
            } else {
                confirmTicks = 60;
            }
            refreshButtons();
        }).bounds(leftPos + 12, topPos + 98, 156, 18).build());
        unbind.setTooltip(Tooltip.create(DrinkAliasText.tr("screen.unbind_hint")));
        // Action codes sent here: 0 saves the nickname, 1 upgrades, 2 picks an offered perk by
        // index, 3 unbinds. A choice of -1 means no index.
        upgrade = new DrinkEvolutionTree.IconButton(button -> send(1, -1));
        for (int i = 0; i < choices.length; i++) {
            int choice = i;
            choices[i] = new DrinkEvolutionTree.IconButton(button ->
                    send(2, choice));
        }
        tree = addRenderableWidget(new DrinkEvolutionTree(leftPos + 190, topPos + 28,
                imageWidth - 202, imageHeight - 53, menu, upgrade, choices));
        if (view != null) {
            tree.restoreZoom(view[2]);
            tree.restorePan(view[0], view[1]);
        }
        // These buttons are registered for input only. The tree received upgrade and choices when
        // it was constructed.
        addWidget(upgrade);
        for (DrinkEvolutionTree.IconButton choice : choices) {
            addWidget(choice);
        }
        center = addWidget(new DrinkEvolutionTree.IconButton(button -> tree.center()));
        center.setPosition(leftPos + imageWidth - 28, topPos + 6);
        center.setSize(18, 18);
        center.setMessage(DrinkAliasText.tr("tree.center"));
        synchronizeNickname();
        refreshButtons();
        tree.nodes();
    }

    private static boolean validNicknameLength(String text) {
        // Allows at most 64 UTF-16 units and 32 code points. Thirty-two surrogate-pair characters
        // (64 units) pass, but 33 do not.
        if (text.length() > 64 || text.codePointCount(0, text.length()) > 32) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char character = text.charAt(i);
            if (Character.isHighSurrogate(character)) {
                // A high surrogate must be followed immediately by a low one. A trailing or
                // unpaired surrogate, of either kind, is rejected.
                if (++i >= text.length() || !Character.isLowSurrogate(text.charAt(i))) {
                    return false;
                }
            } else if (Character.isLowSurrogate(character)) {
                return false;
            }
        }
        return true;
    }

    private static String clean(String value) {
        return value == null ? "" : value;
    }

    private void synchronizeNickname() {
        // Work happens only when the menu's revision changes, so per-frame calls are cheap.
        if (observedRevision == menu.revision) {
            return;
        }
        observedRevision = menu.revision;
        String incoming = clean(menu.nickname);
        // If the menu reports response 11 while unbound, the draft, any pending submission and the
        // unbind confirmation are all discarded.
        if (menu.response == 11 && !menu.bound) {
            draft = "";
            dirty = false;
            submittedNickname = null;
            submittedDraft = null;
            confirmTicks = 0;
        }
        boolean acknowledged = submittedNickname != null && submittedNickname.equals(incoming);
        // The box is overwritten only when there are no unsaved edits, or when the server echoed
        // the submitted name and the box still holds exactly the submitted text. For example, "
        // Ale " is submitted as "Ale"; when "Ale" comes back, the box becomes "Ale" and dirty
        // becomes false.
        if (!dirty || acknowledged && draft.equals(submittedDraft)) {
            nickname.setValue(incoming);
            draft = nickname.getValue();
        }
        synchronizedNickname = incoming;
        dirty = !draft.equals(incoming);
        if (acknowledged) {
            submittedNickname = null;
            submittedDraft = null;
        }
    }

    private int stage() {
        // The stage equals the perk count, capped at 3.
        return Math.min(3, menu.perks.size());
    }

    private boolean canAfford(int levels) {
        // Players with instabuild bypass every level cost.
        return menu.player.getAbilities().instabuild || menu.player.experienceLevel >= levels;
    }

    private void saveNickname() {
        // The guard makes the Enter key path obey the same conditions as clicking the button.
        if (!save.active) {
            return;
        }
        submittedDraft = nickname.getValue();
        submittedNickname = submittedDraft.strip();
        send(0, -1);
    }

    private void send(int action, int choice) {
        // For a valid choice index in action 2 the value is the offered perk id. Every other
        // action sends the current box text.
        String value = action == 2
                && choice >= 0 && choice < menu.offers.size()
                ? menu.offers.get(choice) : nickname.getValue();
        PacketDistributor.sendToServer(new DrinkAliasNetwork.Edit(menu.containerId,
                action, value, choice));
    }

    private void refreshButtons() {
        boolean held = !menu.coupon().isEmpty();
        unbind.active = held && menu.bound;
        // Losing the coupon or the binding cancels a pending unbind confirmation.
        if (!unbind.active) {
            confirmTicks = 0;
        }
        unbind.setMessage(DrinkAliasText.ellipsize(font, DrinkAliasText.tr(confirmTicks > 0
                ? "screen.unbind_confirm" : "screen.unbind"), 144));
        save.setMessage(DrinkAliasText.ellipsize(font, DrinkAliasText.tr("screen.save",
                5), 144));
        // Saving needs a held coupon, a sample, non-blank text and 5 levels.
        save.active = held && !menu.sample().isEmpty() && !nickname.getValue().isBlank()
                && canAfford(5);
        upgrade.active = held && menu.bound && !menu.isPlus()
                && canAfford(30);
        upgrade.setMessage(DrinkAliasText.tr(menu.isPlus() ? "tree.plus" : "tree.unlock"));
        for (int i = 0; i < choices.length; i++) {
            boolean offered = i < menu.offers.size();
            choices[i].setMessage(offered ? DrinkAliasText.perk(menu.offers.get(i))
                    : DrinkAliasText.tr("screen.no_offer"));
            // Choices need a bound plus coupon, fewer than 3 perks, an offer in that slot and the
            // level cost for the current stage.
            choices[i].active = held && menu.bound && menu.isPlus()
                    && stage() < 3 && offered && canAfford(DrinkPerks.cost(stage()));
        }
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        if (confirmTicks > 0) {
            confirmTicks--;
        }
        synchronizeNickname();
        refreshButtons();
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Escape and Alt combinations skip the box so they keep their normal meaning.
        if (key != InputConstants.KEY_ESCAPE && (mods & GLFW.GLFW_MOD_ALT) == 0) {
            if (nickname.isFocused()) {
                if (key == InputConstants.KEY_RETURN || key == InputConstants.KEY_NUMPADENTER) {
                    // Buttons are refreshed first so save.active reflects the text typed this
                    // frame before saving.
                    refreshButtons();
                    saveNickname();
                    return true;
                }
                if (nickname.keyPressed(key, scan, mods)) {
                    return true;
                }
                // While the box accepts input, unhandled keys are swallowed so typing cannot
                // trigger screen shortcuts. Tab passes through for focus navigation.
                if (key != InputConstants.KEY_TAB && nickname.canConsumeInput()) {
                    return true;
                }
            }
            return super.keyPressed(key, scan, mods);
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        // When the tree consumes a release, dragging is cleared so the screen stops routing drags.
        if (tree != null && tree.mouseReleased(x, y, button)) {
            setDragging(false);
            return true;
        }
        return super.mouseReleased(x, y, button);
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        if (tree != null && tree.mouseDragged(x, y, button, dx, dy)) {
            return true;
        }
        return super.mouseDragged(x, y, button, dx, dy);
    }

    private void panel(GuiGraphics g, int x, int y, int w, int h) {
        // Fills are layered as a dark outline, a light top-left edge, a darker bottom-right shade,
        // then the face.
        g.fill(x, y, x + w, y + h, 0xFF282D30);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFFF4EEDC);
        g.fill(x + 3, y + 3, x + w - 1, y + h - 1, 0xFF77796E);
        g.fill(x + 3, y + 3, x + w - 3, y + h - 3, 0xFFD0CDBE);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partial, int mx, int my) {
        panel(g, leftPos, topPos, imageWidth, imageHeight);
        g.fill(leftPos + 180, topPos + 8, leftPos + 181, topPos + imageHeight - 8, 0xFF858575);
        g.fill(leftPos + 181, topPos + 8, leftPos + 182, topPos + imageHeight - 8, 0xFFECE6D3);
        g.fill(leftPos + 8, topPos + 26, leftPos + 174, topPos + 68, 0xFFB8B7AA);
        g.fill(leftPos + 188, topPos + 26, leftPos + imageWidth - 10, topPos + imageHeight - 23,
                0xFF555D5E);
        for (var slot : menu.slots) {
            int x = leftPos + slot.x;
            int y = topPos + slot.y;
            g.fill(x - 1, y - 1, x + 17, y + 17, 0xFFF1EFDE);
            g.fill(x - 1, y - 1, x + 16, y + 16, 0xFF555B59);
            g.fill(x, y, x + 16, y + 16, 0xFF92968F);
        }
        // The bar fills 156 px at charge 30. A charge of 15 fills 78 px; a coupon that is not plus
        // fills 0.
        int filled = menu.isPlus()
                ? Math.round(156F * CouponState.charge(menu.coupon()) / 30.0F) : 0;
        g.fill(leftPos + 12, topPos + 119, leftPos + 168, topPos + 122, 0xFF888D86);
        if (filled > 0) {
            g.fill(leftPos + 12, topPos + 119, leftPos + 12 + filled, topPos + 122, 0xFF4CACA9);
        }
        // The center button draws no icon of its own, so a compass is drawn at its position.
        g.renderItem(new ItemStack(Items.COMPASS),
                center.getX() + 1, center.getY() + 1);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mx, int my) {
        g.drawString(font, DrinkAliasText.ellipsize(font, title, 156), 12, 10, 0x343A3B, false);
        g.drawString(font, DrinkAliasText.ellipsize(font, DrinkAliasText.tr("tree.title"),
                imageWidth - 234), 190, 11, 0x343A3B, false);
        Component drink = menu.sample().isEmpty() ? DrinkAliasText.tr("tree.choose_drink")
                : menu.sample().getHoverName();
        g.drawString(font, DrinkAliasText.ellipsize(font, drink, 152), 12, 58, 0x535D5C, false);
        g.drawString(font, playerInventoryTitle, 9, 126, 0x535D5C, false);
        Component footer = menu.response > 0
                ? DrinkAliasText.tr("response." + menu.response)
                : DrinkAliasText.tr("tree.hint");
        g.drawString(font, DrinkAliasText.ellipsize(font, footer, imageWidth - 204), 190,
                imageHeight - 17, menu.response > 1
                        ? 0x923E37 : 0x536660, false);
    }

    private boolean over(double mx, double my, int x, int y, int w, int h) {
        // Offsets are relative to the panel's top-left corner.
        return mx >= leftPos + x && my >= topPos + y && mx < leftPos + x + w && my < topPos + y + h;
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        // Menu state is synchronized before drawing so widgets render the latest values.
        synchronizeNickname();
        refreshButtons();
        super.render(g, mx, my, partial);
        renderTooltip(g, mx, my);
        tree.tooltip(g, mx, my);
        // The hover area 117..124 covers the bar at 119..122 plus a small margin.
        if (over(mx, my, 12, 117, 156, 7)) {
            g.renderTooltip(font, menu.isPlus() ? DrinkAliasText.tr("progress",
                    CouponState.charge(menu.coupon()), 30)
                    : DrinkAliasText.tr("screen.requires_plus"), mx, my);
        } else if (over(mx, my, imageWidth - 28, 6, 18, 18)) {
            g.renderTooltip(font, DrinkAliasText.tr("tree.center"), mx, my);
        } else if (over(mx, my, 190, imageHeight - 22, imageWidth - 202, 16)) {
            g.renderTooltip(font, menu.response > 0
                    ? DrinkAliasText.tr("response." + menu.response) : DrinkAliasText.tr("tree.hint"), mx, my);
        } else if (menu.sample().isEmpty() && over(mx, my, 13, 33, 18, 18)) {
            g.renderTooltip(font, DrinkAliasText.tr("screen.sample_hint"), mx, my);
        }
    }
}

/*
 * Draws and drives a pannable, zoomable tree of perks for the coupon menu. It shows a root node at
 * tier 0 and three tiers below it, laid out from the DrinkPerks pools, the menu's chosen perks and
 * its current offers. Rendering, hit tests and nodes() first call rebuild. rebuild re-derives the
 * node list from the menu, starts a vertical easing animation when the count of chosen perks
 * changes, and moves the supplied buttons over their nodes. The buttons draw nothing: this widget
 * paints every node and calls a button's onPress only when press and release land on the same
 * active node without a drag. Pan and zoom state is shared by the mouse, scroll and key handlers
 * and clamped to fixed bounds.
 */
package com.soldarel.client.drinkalias;

import com.soldarel.content.drinkalias.DrinkCouponMenu;
import com.soldarel.content.drinkalias.DrinkPerks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

final class DrinkEvolutionTree extends AbstractWidget {
    /**
     * NODE is the node square size, GAP the horizontal spacing between sibling centres and ROW the
     * vertical spacing between tiers, all before zoom; tier t sits at y = t * ROW + 20.
     */
    static final int NODE = 28;
    static final int GAP = 52;
    static final int ROW = 74;

    /**
     * x is an unscaled offset from the widget's centre line and y an unscaled offset from its top;
     * shade is the alpha of a dark overlay (0 means none); action is set only for the root and for
     * offered perks.
     */
    record Node(String id, int tier, float x, float y, IconButton action, boolean selected, float shade) {}

    /**
     * Its renderWidget is empty, so the button only supplies focus, narration and press handling,
     * while the tree paints the visuals.
     */
    static final class IconButton extends Button {
        IconButton(OnPress action) { super(0, 0, NODE, NODE, Component.empty(), action, DEFAULT_NARRATION); }
        @Override protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}
    }

    private final DrinkCouponMenu menu; private final IconButton root; private final IconButton[] offers;
    private final List<Node> nodes = new ArrayList<>();
    /**
     * panX is measured from the horizontal centre and panY from the top edge, in screen pixels;
     * fromY and targetY are the endpoints of the vertical easing; zoom stays within 0.5 to 2.
     */
    private float panX; private float panY = 8; private float fromY = 8; private float targetY = 8; private float zoom = 1;
    /**
     * animation holds the System.nanoTime start of the easing, with 0 meaning idle; observedStage
     * stays -1 until the first rebuild.
     */
    private long animation; private int observedStage = -1;
    private boolean held, moved; private double downX, downY; private Node pressed;

    DrinkEvolutionTree(int x, int y, int width, int height, DrinkCouponMenu menu, IconButton root, IconButton[] offers) {
        super(x, y, width, height, DrinkAliasText.tr("tree.title"));
        this.menu = menu; this.root = root; this.offers = offers;
    }

    float panX() { return panX; }
    float zoom() { return zoom; }
    void restoreZoom(float value) { zoom = Mth.clamp(value, .5F, 2); }
    /**
     * The root, chosen perks, perks already seen and current offers show their icon; every other
     * node renders as "?".
     */
    boolean known(Node node) { return node.tier() == 0 || node.selected() || menu.seen.contains(node.id()) || menu.offers.contains(node.id()); }
    float panY() { sampleAnimation(); return panY; }
    float destinationY() { return targetY; }
    /**
     * Records the current stage so the next rebuild does not treat it as a change and animate away
     * from the restored position.
     */
    void restorePan(float x, float y) { panX = x; panY = targetY = y; animation = 0; observedStage = stage(); }
    boolean animating() { sampleAnimation(); return animation != 0; }
    List<Node> nodes() { rebuild(); return List.copyOf(nodes); }
    /**
     * Example: widget x 100, width 200, panX 10, node.x 52 and zoom 1.5 give 100 + 100 + 10 + 78 =
     * 288.
     */
    int nodeX(Node node) { return Math.round(getX() + width / 2F + panX + node.x() * zoom); }
    int nodeY(Node node) { sampleAnimation(); return Math.round(getY() + panY + node.y() * zoom); }

    /**
     * Number of chosen perks, capped at the three tiers.
     */
    private int stage() { return Math.min(3, menu.perks.size()); }
    private float focusY() {
        // At stage 0 it keeps the default 8. Otherwise it lifts the row below the last filled tier
        // (tier 3 at most) toward 52% of the height, never above -210 * zoom. Example: height 200,
        // zoom 1, stage 1 gives 104 - 168 = -64.
        return stage() == 0 ? 8 : Math.max(-210 * zoom, height * .52F - (Math.min(3, stage() + 1) * ROW + 20) * zoom - (stage() == 3 ? NODE * zoom : 0));
    }
    /**
     * panX snaps to centre at once, while panY eases from its current value toward focusY.
     */
    void center() { sampleAnimation(); panX = 0; fromY = panY; targetY = focusY(); animation = System.nanoTime(); }
    private void sampleAnimation() {
        if (animation == 0) return;
        // Eases over 0.52 s with a cubic ease-out; at t = 0.5, panY has covered 1 - 0.125 = 87.5%
        // of the distance.
        float t = Mth.clamp((System.nanoTime() - animation) / 520_000_000F, 0, 1);
        panY = Mth.lerp(1 - (float)Math.pow(1 - t, 3), fromY, targetY);
        if (t == 1) { panY = targetY; animation = 0; }
    }

    private void rebuild() {
        // On the first rebuild the view jumps straight to focus; a later stage change animates
        // through center instead.
        if (observedStage < 0) { observedStage = stage(); panY = targetY = focusY(); }
        else if (observedStage != stage()) { observedStage = stage(); center(); }
        sampleAnimation();
        // The root is dimmed at 0.48 unless menu.bound is set, and it counts as selected only when
        // the menu is plus.
        nodes.clear(); nodes.add(new Node("", 0, 0, 20, root, menu.isPlus(), menu.bound ? 0 : .48F));
        for (int tier = 1; tier <= 3; tier++) {
            // Copied because removeAll below mutates the list.
            List<String> siblings = new ArrayList<>(DrinkPerks.pool(tier, true));
            String selected = tier <= stage() ? menu.perks.get(tier - 1) : null;
            // Filled tiers show only their chosen perk, the next tier shows the current offers,
            // and later tiers show none.
            List<String> interactive = selected != null ? List.of(selected) : tier == stage() + 1 ? menu.offers : List.of();
            siblings.removeAll(interactive);
            // Offers are centred on the line: three offers land at -52, 0 and 52. Offer i is bound
            // to offers[i], so the array must be at least as long as menu.offers.
            if (selected != null) nodes.add(new Node(selected, tier, 0, tier * ROW + 20, null, true, 0));
            else for (int index = 0; index < interactive.size(); index++)
                nodes.add(new Node(interactive.get(index), tier, (index - (interactive.size() - 1) / 2F) * GAP, tier * ROW + 20,
                        offers[index], false, menu.isPlus() ? 0 : .48F));
            for (int index = 0; index < siblings.size(); index++) {
                // With no interactive nodes, siblings are centred like offers. Otherwise they
                // alternate outward left then right: -52, +52, -104 and so on. When there are two
                // offers (at ±26), the siblings shift a further GAP/2, to ±78.
                float x = interactive.isEmpty()
                        ? (index - (siblings.size() - 1) / 2F) * GAP
                        : (index % 2 == 0 ? -1 : 1) * (GAP * (1 + index / 2) + (interactive.size() == 2 ? GAP / 2F : 0));
                // Filled tiers get 0.78 and the next tier 0.61; later tiers start at 0.54 and add
                // 0.14 per tier, capped at 0.86. For example, tier 3 at stage 0 gets 0.82.
                float shade = tier <= stage() ? .78F : tier == stage() + 1 ? .61F : Math.min(.86F,.54F + .14F * (tier - stage() - 1));
                nodes.add(new Node(siblings.get(index), tier, x, tier * ROW + 20, null, false, shade));
            }
        }
        // All buttons are hidden first, so any button with no node this round stays hidden.
        root.visible = false;
        for (IconButton offer : offers) offer.visible = false;
        for (Node node : nodes) if (node.action() != null) {
            IconButton button = node.action();
            int size = Math.round(NODE * zoom);
            button.setSize(size, size); button.setPosition(nodeX(node) - size / 2, nodeY(node) - size / 2);
            // A button is shown only when its square lies wholly inside the widget, so partly
            // clipped nodes cannot be pressed through their button.
            button.visible = button.getX() >= getX() && button.getRight() <= getRight() && button.getY() >= getY() && button.getBottom() <= getBottom();
        }
    }

    /**
     * Unknown ids fall back to paper.
     */
    static ItemStack icon(String id) {
        return new ItemStack(switch (id) {
            case "bread" -> Items.BREAD; case "refill" -> Items.GLASS_BOTTLE; case "protect" -> Items.SHIELD;
            case "fall_king" -> Items.FEATHER; case "vigor" -> Items.GHAST_TEAR; case "outrun" -> Items.SUGAR;
            case "caffeine" -> Items.COCOA_BEANS; case "lucky" -> Items.RABBIT_FOOT; case "academic_poison" -> Items.SPIDER_EYE;
            case "invert" -> Items.RECOVERY_COMPASS; case "cleanse" -> Items.HONEY_BOTTLE; case "mob_charge" -> Items.VILLAGER_SPAWN_EGG;
            case "extra_charge" -> Items.REDSTONE; case "empty_fort" -> Items.GOLDEN_CARROT; case "pure" -> Items.WATER_BUCKET;
            default -> Items.PAPER;
        });
    }

    /**
     * Draws only one-pixel axis-aligned lines; when the x values differ it draws horizontally at
     * y1 and ignores y2.
     */
    private void line(GuiGraphics g, int x1, int y1, int x2, int y2, int color) {
        if (x1 == x2) g.fill(x1, Math.min(y1, y2), x1 + 1, Math.max(y1, y2) + 1, color);
        else g.fill(Math.min(x1, x2), y1, Math.max(x1, x2) + 1, y1 + 1, color);
    }

    @Override protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        rebuild(); g.fill(getX(), getY(), getRight(), getBottom(), 0xFF151C20);
        g.enableScissor(getX(), getY(), getRight(), getBottom());
        // The dot grid spacing scales with zoom but is never under 4 pixels; floorMod offsets the
        // grid by the pan so the dots move with the content.
        int spacing = Math.max(4, Math.round(16 * zoom));
        for (int x = getX() + Math.floorMod(Math.round(panX), spacing); x < getRight(); x += spacing)
            for (int y = getY() + Math.floorMod(Math.round(panY), spacing); y < getBottom(); y += spacing)
                g.fill(x, y, x + 1, y + 1, 0xFF273238);

        for (int tier = 1; tier <= 3; tier++) {
            int childTier = tier; List<Node> children = nodes.stream().filter(node -> node.tier() == childTier).toList();
            if (children.isEmpty()) continue;
            // The parent is the selected node of the tier above. Because the root is selected only
            // for plus menus, tier 1's trunk otherwise starts at the centre line.
            Node parent = nodes.stream().filter(node -> node.tier() == childTier - 1 && node.selected()).findFirst().orElse(null);
            int parentX = parent == null ? Math.round(getX() + width / 2F + panX) : nodeX(parent);
            // parentY is the parent's bottom edge, and connector lies 11 unscaled units above the
            // child's top edge.
            int parentY = Math.round(getY() + panY + ((tier - 1) * ROW + 20 + NODE / 2) * zoom);
            int connector = Math.round(getY() + panY + (tier * ROW - 5) * zoom);
            int color = tier <= stage() ? 0xFF967D47 : tier == stage() + 1 ? 0xFF4E7478 : 0xFF303B40;
            line(g, parentX, parentY, parentX, connector, color);
            // The horizontal bar spans the parent and every child, so it reaches the trunk even
            // when all children sit to one side.
            int minimum = parentX, maximum = parentX;
            for (Node child : children) {
                minimum = Math.min(minimum, nodeX(child)); maximum = Math.max(maximum, nodeX(child));
                line(g, nodeX(child), connector, nodeX(child), nodeY(child) - Math.round(NODE * zoom / 2F), color);
            }
            line(g, minimum, connector, maximum, connector, color);
        }

        for (Node node : nodes) {
            int size = Math.round(NODE * zoom); int x = nodeX(node) - size / 2; int y = nodeY(node) - size / 2;
            // Nodes wholly outside the widget are skipped; the scissor clips those that are partly
            // outside.
            if (x + size < getX() || x > getRight() || y + size < getY() || y > getBottom()) continue;
            boolean hovered = isMouseOver(mouseX, mouseY) && Math.abs(mouseX - nodeX(node)) <= size / 2 && Math.abs(mouseY - nodeY(node)) <= size / 2;
            // Translating to the top-left corner and then scaling lets the fills below use
            // unscaled NODE units.
            g.pose().pushPose(); g.pose().translate(x, y, 0); g.pose().scale(zoom, zoom, 1);
            x = y = 0;
            // The frame is gold for a chosen perk, teal for an active button and grey otherwise.
            int frame = node.selected() ? 0xFFE3BD6F : node.action() != null && node.action().active ? 0xFF76C7C9 : 0xFF637079;
            g.fill(x - 1, y - 1, x + NODE + 1, y + NODE + 1, 0xFF090D10);
            g.fill(x, y, x + NODE, y + NODE, frame);
            g.fill(x + 1, y + 1, x + NODE - 1, y + NODE - 1, 0xFF253137);
            g.fill(x + 2, y + 2, x + NODE - 2, y + NODE - 2, node.selected() ? 0xFF443C29 : 0xFF1D272D);
            if (known(node)) g.renderItem(node.tier() == 0 ? menu.coupon() : icon(node.id()), x + 6, y + 6);
            else g.drawCenteredString(Minecraft.getInstance().font, Component.literal("?"), x + NODE / 2, y + 10, 0xFFE0E6E9);
            if (node.shade() > 0) {
                // The shade is drawn at depth 200, above the item icon, with an alpha of shade *
                // 255.
                g.pose().pushPose(); g.pose().translate(0, 0, 200); g.fill(x, y, x + NODE, y + NODE, (int)(node.shade()*255)<<24); g.pose().popPose();
            }
            if (hovered || node.action() != null && node.action().isFocused()) {
                // The hover and focus outline sits at depth 201, above the shade.
                g.pose().pushPose(); g.pose().translate(0, 0, 201); int edge = 0xFFFFE2A1;
                g.fill(x, y, x + NODE, y + 1, edge); g.fill(x, y + NODE - 1, x + NODE, y + NODE, edge);
                g.fill(x, y, x + 1, y + NODE, edge); g.fill(x + NODE - 1, y, x + NODE, y + NODE, edge); g.pose().popPose();
            }
            g.pose().popPose();
        }
        g.disableScissor();
    }

    private Node hit(double mouseX, double mouseY) {
        if (!isMouseOver(mouseX, mouseY)) return null; rebuild();
        // Returns the first node in list order whose square contains the point.
        for (Node node : nodes) if (Math.abs(mouseX - nodeX(node)) <= NODE * zoom / 2 && Math.abs(mouseY - nodeY(node)) <= NODE * zoom / 2) return node;
        return null;
    }

    void tooltip(GuiGraphics g, int x, int y) {
        Node node = hit(x, y); if (node == null) return; List<Component> lines = new ArrayList<>();
        if (node.tier() == 0) {
            // The root tooltip switches between plus and unlock texts and adds a red line while
            // the menu is unbound.
            lines.add(DrinkAliasText.tr(menu.isPlus() ? "tree.plus" : "tree.unlock").copy().withStyle(ChatFormatting.GOLD));
            lines.add((menu.isPlus() ? DrinkAliasText.tr("screen.plus_hint", 30, 30) : DrinkAliasText.tr("screen.upgrade_hint", 30)).copy().withStyle(ChatFormatting.GRAY));
            if (!menu.bound) lines.add(DrinkAliasText.tr("response.7").copy().withStyle(ChatFormatting.RED));
        } else if (!known(node)) lines.add(DrinkAliasText.tr("tree.unknown").copy().withStyle(ChatFormatting.GRAY));
        else {
            lines.add(DrinkAliasText.perk(node.id()).copy().withStyle(ChatFormatting.GOLD));
            lines.add(DrinkAliasText.description(node.id()).copy().withStyle(ChatFormatting.GRAY));
            if (node.selected()) lines.add(DrinkAliasText.tr("tree.chosen").copy().withStyle(ChatFormatting.GREEN));
            else if (node.action() != null) {
                // The price shown is that of the next perk, looked up by the current stage.
                lines.add(DrinkAliasText.tr("screen.perk_cost", DrinkPerks.cost(stage())).copy().withStyle(ChatFormatting.AQUA));
                if (!menu.isPlus()) lines.add(DrinkAliasText.tr("screen.requires_plus").copy().withStyle(ChatFormatting.RED));
                else if (!node.action().active) lines.add(DrinkAliasText.tr("response.5").copy().withStyle(ChatFormatting.RED));
            } else lines.add(DrinkAliasText.tr(node.tier() <= stage() + 1 ? "tree.not_offered" : "tree.future").copy().withStyle(ChatFormatting.DARK_GRAY));
        }
        g.renderComponentTooltip(Minecraft.getInstance().font, lines, x, y);
    }

    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0 || !isMouseOver(mouseX, mouseY)) return false;
        // A press cancels the easing and remembers the node under the cursor; any left press
        // inside the widget is consumed.
        sampleAnimation(); animation = 0; held = true; moved = false; downX = mouseX; downY = mouseY; pressed = hit(mouseX, mouseY); return true;
    }
    @Override public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (!held || button != 0) return false;
        // Movement under 3 pixels from the press point still counts as a click; beyond that the
        // gesture becomes a pan.
        if (Math.hypot(mouseX - downX, mouseY - downY) > 3) moved = true;
        // targetY follows the drag so that a later easing starts from here.
        if (moved) { panX = Mth.clamp(panX + (float)deltaX, -240 * zoom, 240 * zoom); panY = Mth.clamp(panY + (float)deltaY, -230 * zoom, 70); targetY = panY; }
        return true;
    }
    @Override public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (!held || button != 0) return false;
        held = false; Node current = hit(mouseX, mouseY);
        // Fires only without a drag, on the same node (same tier and id) at press and release, and
        // only if its button is active; the click sound is played here because onPress is called
        // directly.
        if (!moved && pressed != null && current != null && pressed.tier() == current.tier() && pressed.id().equals(current.id())
                && current.action() != null && current.action().active) {
            current.action().playDownSound(Minecraft.getInstance().getSoundManager()); current.action().onPress();
        }
        pressed = null; return true;
    }
    @Override public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        if (!isMouseOver(mouseX, mouseY)) return false;
        sampleAnimation(); animation = 0;
        if (Screen.hasControlDown()) {
            // Each scroll unit multiplies zoom by 1.12. Pan is adjusted so the point under the
            // cursor stays put: with the cursor 40 pixels right of centre, panX 0 and zoom going
            // from 1 to 1.12, panX becomes 40 - 44.8 = -4.8.
            float previous = zoom; zoom = Mth.clamp(zoom * (float)Math.pow(1.12, vertical), .5F, 2);
            float scale = zoom / previous;
            panX = (float)(mouseX - getX() - width / 2F - (mouseX - getX() - width / 2F - panX) * scale);
            // Zooming cancels any drag in progress.
            panY = (float)(mouseY - getY() - (mouseY - getY() - panY) * scale); held = false; pressed = null;
        } else { panY += (float)vertical * 18; panX += (float)horizontal * 18; }
        // Both branches end inside the same clamps as dragging.
        panY = Mth.clamp(panY, -230 * zoom, 70); panX = Mth.clamp(panX, -240 * zoom, 240 * zoom); targetY = panY; return true;
    }
    @Override public boolean keyPressed(int key, int scan, int modifiers) {
        // One key code recentres the view; one pair pans horizontally by 20; another pans
        // vertically by 20 after cancelling the easing.
        if (key == 268) { center(); return true; }
        if (key == 263 || key == 262) { panX = Mth.clamp(panX + (key == 263 ? 20 : -20), -240 * zoom, 240 * zoom); return true; }
        if (key == 265 || key == 264) { sampleAnimation(); animation = 0; panY = Mth.clamp(panY + (key == 265 ? 20 : -20), -230 * zoom, 70); targetY = panY; return true; }
        return false;
    }
    @Override protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, getMessage()); output.add(NarratedElementType.USAGE, DrinkAliasText.tr("tree.hint"));
    }
}

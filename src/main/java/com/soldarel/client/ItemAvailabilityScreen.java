/*
 * Lets the player turn entries of the item availability config on or off through a paged,
 * searchable list of checkbox rows. Toggles only change an in-memory draft copied from the config
 * when the screen opens. Saving writes back just the entries that differ, saves the config and
 * marks the parent configuration screen as needing a world restart. Each search change, page
 * change or scroll calls rebuildWidgets, which reruns init to refilter the draft and recreate the
 * visible rows.
 */
package com.soldarel.client;

import com.soldarel.Soldarel;
import com.soldarel.ItemAvailability;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class ItemAvailabilityScreen extends Screen {
    private final ConfigurationScreen parent;
    /**
     * Keeps the insertion order of the settings map, so rows appear in that order; it is the only
     * source of checkbox state until save.
     */
    private final Map<ResourceLocation, Boolean> draft = new LinkedHashMap<>();
    private final List<ResourceLocation> filtered = new ArrayList<>();
    private EditBox search;
    private int page;
    private int rows;
    private int left;
    private int panelWidth;
    /**
     * Survives rebuildWidgets, which recreates the search box, so init can restore the typed text.
     */
    private String query = "";

    public ItemAvailabilityScreen(ConfigurationScreen parent) {
        super(tr("title"));
        this.parent = parent;
        // Before the config is loaded only defaults are known, so those seed the draft instead.
        ItemAvailability.SETTINGS.forEach((id, value) -> draft.put(id,
                ItemAvailability.SPEC.isLoaded() ? value.getRaw() : value.getDefault()));
    }

    private static Component tr(String key, Object... args) {
        return Component.translatable("gui.soldarel.items." + key, args);
    }

    private static Component itemName(ResourceLocation id) {
        return id.equals(ItemAvailability.PILLOW_GROUP) ? tr("pillows") : BuiltInRegistries.ITEM.get(id).getDescription();
    }

    /**
     * True only if the config is loaded, there is no remote server (or the game is singleplayer),
     * and any integrated server has not been opened to LAN.
     */
    private boolean editable() {
        return ItemAvailability.SPEC.isLoaded()
                && (minecraft.getCurrentServer() == null || minecraft.isSingleplayer())
                && (!minecraft.hasSingleplayerServer() || !minecraft.getSingleplayerServer().isPublished());
    }

    @Override
    protected void init() {
        panelWidth = Math.min(420, width - 20);
        left = (width - panelWidth) / 2;
        // Rows fill the space between the list top and the controls, with at least one: at height
        // 400, (400 - 174) / 26 = 8 rows per page.
        rows = Math.max(1, (height - 174) / 26);
        search = addRenderableWidget(new EditBox(font, left, 44, panelWidth, 20, tr("search")));
        search.setMaxLength(100);
        search.setValue(query);
        search.setHint(tr("search"));
        search.setResponder(value -> {
            query = value;
            page = 0;
            rebuildWidgets();
        });

        filtered.clear();
        // The query is trimmed and lower-cased, then matched against the id text or the
        // lower-cased display name.
        String match = query.strip().toLowerCase(Locale.ROOT);
        for (ResourceLocation id : draft.keySet()) {
            if (id.toString().contains(match) || itemName(id).getString().toLowerCase(Locale.ROOT).contains(match)) {
                filtered.add(id);
            }
        }
        // Pulls the page back when filtering shrinks the list, such as a narrower search while on
        // a later page.
        page = Math.min(page, pages() - 1);
        // Shows the current page's slice: page 1 with 8 rows covers filtered entries 8 to 15,
        // stopping early on the last page.
        for (int row = 0; row < rows && page * rows + row < filtered.size(); row++) {
            ItemToggle box = addRenderableWidget(new ItemToggle(left, 72 + row * 26, panelWidth,
                    filtered.get(page * rows + row)));
            box.active = editable();
        }

        int controls = height - 88;
        Button prev = addRenderableWidget(Button.builder(Component.literal("<"), b -> { page--; rebuildWidgets(); })
                .bounds(left, controls, 30, 20).build());
        prev.active = page > 0;
        Button next = addRenderableWidget(Button.builder(Component.literal(">"), b -> { page++; rebuildWidgets(); })
                .bounds(left + panelWidth - 30, controls, 30, 20).build());
        next.active = page + 1 < pages();
        // Enable all and disable all edit only the draft; rows read the draft each time they are
        // drawn, so no rebuild is needed.
        Button enable = addRenderableWidget(Button.builder(tr("enable_all"), b -> draft.replaceAll((id, value) -> true))
                .bounds(left + 38, controls, (panelWidth - 86) / 2, 20).build());
        enable.active = editable();
        Button disable = addRenderableWidget(Button.builder(tr("disable_all"), b -> draft.replaceAll((id, value) -> false))
                .bounds(left + panelWidth / 2 + 5, controls, (panelWidth - 86) / 2, 20).build());
        disable.active = editable();

        Button save = addRenderableWidget(Button.builder(tr("save"), b -> save())
                .bounds(left, height - 30, panelWidth / 2 - 4, 20).build());
        save.active = editable();
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), b -> onClose())
                .bounds(left + panelWidth / 2 + 4, height - 30, panelWidth / 2 - 4, 20).build());
        setInitialFocus(search);
    }

    private int pages() {
        // Ceiling division with a floor of one page, so an empty list still reports one page: 17
        // entries with 8 rows gives (17 + 7) / 8 = 3.
        return Math.max(1, (filtered.size() + rows - 1) / rows);
    }

    private void save() {
        if (!editable()) return;
        boolean changed = false;
        for (Map.Entry<ResourceLocation, Boolean> entry : draft.entrySet()) {
            ModConfigSpec.BooleanValue value = ItemAvailability.SETTINGS.get(entry.getKey());
            // Only entries whose stored value differs from the draft are written, so saving an
            // unchanged draft neither saves the config nor asks for a restart.
            if (!value.getRaw().equals(entry.getValue())) {
                value.get();
                value.set(entry.getValue());
                changed = true;
            }
        }
        if (changed) {
            ItemAvailability.SPEC.save();
            parent.needsRestart = parent.needsRestart.with(ModConfigSpec.RestartType.WORLD);
        }
        onClose();
    }

    @Override
    public void onClose() {
        // Returns to the parent configuration screen; an unsaved draft is dropped along with this
        // screen.
        minecraft.setScreen(parent);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        // Scrolling pages only while the pointer is over the list band; scrolling down (negative
        // vertical) moves forward, clamped to the valid page range.
        if (vertical != 0 && y >= 70 && y < height - 88) {
            page = Math.clamp(page + (vertical < 0 ? 1 : -1), 0, pages() - 1);
            rebuildWidgets();
            return true;
        }
        return super.mouseScrolled(x, y, horizontal, vertical);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderBackground(g, mouseX, mouseY, partialTick);
        super.render(g, mouseX, mouseY, partialTick);
        g.drawCenteredString(font, title, width / 2, 12, 0xFFFFFF);
        g.drawCenteredString(font, tr("subtitle"), width / 2, 28, 0xAAAAAA);
        g.drawCenteredString(font, tr("page", page + 1, pages(), filtered.size()), width / 2,
                height - 63, 0xFFFFFF);
        g.drawCenteredString(font, tr(editable() ? "restart" : "readonly"), width / 2, height - 47, 0xFFDD88);
        if (filtered.isEmpty()) g.drawCenteredString(font, tr("empty"), width / 2, 82, 0xAAAAAA);
    }

    private final class ItemToggle extends AbstractButton {
        private final ResourceLocation id;
        private final ItemStack icon;

        ItemToggle(int x, int y, int w, ResourceLocation id) {
            super(x, y, w, 24, itemName(id));
            this.id = id;
            this.icon = new ItemStack(BuiltInRegistries.ITEM.get(id));
            setTooltip(Tooltip.create((id.equals(ItemAvailability.PILLOW_GROUP)
                    ? tr("pillows_tip") : Component.literal(id.toString())).copy().append("\n")
                    .append(tr("toggle_tip"))));
        }

        @Override
        public void onPress() {
            // Every row's id is taken from the draft's keys, so the entry is present and its value
            // is flipped.
            draft.computeIfPresent(id, (key, value) -> !value);
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            // Cannot be null here, since each row's id comes from the draft's keys.
            boolean checked = draft.get(id);
            boolean hover = isHoveredOrFocused();
            g.fill(getX(), getY(), getX() + width, getY() + height,
                    hover ? 0xAA555555 : 0x99303030);
            g.renderItem(icon, getX() + 4, getY() + 4);
            // Truncates the label so it fits between the icon gap on the left and the checkbox on
            // the right.
            g.drawString(font, font.plainSubstrByWidth(getMessage().getString(), width - 62),
                    getX() + 27, getY() + 8, active ? 0xFFFFFF : 0x888888, false);
            String texture = "checkbox" + (checked ? "_selected" : "") + (hover ? "_highlighted" : "");
            g.blit(Soldarel.id("textures/gui/config/" + texture + ".png"),
                    getX() + width - 24, getY() + 2, 0, 0, 20, 20, 20, 20);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
            // Narration adds the current enabled or disabled state as a hint after the button
            // text.
            output.add(NarratedElementType.HINT, tr(draft.get(id) ? "enabled" : "disabled"));
        }
    }
}

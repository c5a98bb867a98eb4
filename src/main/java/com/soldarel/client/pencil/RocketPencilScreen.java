/*
 * Client screen for editing a held pencil made of colored sections. Each tick it re-reads the item
 * in the chosen hand, mirrors its parts into a 3D viewport, and tallies matching section stacks
 * from the inventory into per-color stock. A press on the board records the hit, revision, color,
 * source and parts. The release sends an attach or detach request only if all of these still match
 * after a fresh refresh. After any request, waitingTicks blocks further geometry requests for 25
 * ticks, or until refresh sees a new revision. Disassembly goes through two nested confirmation
 * dialogs, and each one rechecks the item and revision before anything is sent.
 */
package com.soldarel.client.pencil;

import com.soldarel.content.pencil.RocketPencil;
import com.soldarel.network.PencilEditPayload;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;
import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

/** Editor for the hand-held pencil; every edit is sent to the server as a request. */
public final class RocketPencilScreen extends Screen {
	// Vanilla sprites, so no custom textures are needed.
	private static final ResourceLocation PANEL = ResourceLocation
			.withDefaultNamespace("recipe_book/overlay_recipe");
	private static final ResourceLocation SLOT = ResourceLocation
			.withDefaultNamespace("container/slot");
	private static final ResourceLocation SELECTION = ResourceLocation
			.withDefaultNamespace("hud/hotbar_selection");
	/**
	 * ARGB colors with full alpha; ERROR marks disallowed edits and spent sections.
	 */
	private static final int TEXT = 0xFF404040, MUTED = 0xFF555555, ERROR = 0xFF8B2020;
	private static final int SLOT_SIZE = 18;
	/**
	 * Replaces the navigation hint while the hovered cell is spent.
	 */
	private static final Component BROKEN_GRAPHITE = label("spent");

	private final InteractionHand hand;
	private final PencilViewport view = new PencilViewport();
	private final Stock stock = new Stock();
	/**
	 * Indexed by color, so swatches[i] pairs with stock.counts[i] and COLORS.get(i).
	 */
	private final Swatch[] swatches = new Swatch[RocketPencil.COLORS.size()];
	/**
	 * Starts empty so size checks work before the first refresh; later it is replaced by an
	 * immutable copy only when the item changes.
	 */
	private List<RocketPencil.Part> parts = List.of();
	/**
	 * heldSlot stays -1 until the first successful refresh and is then pinned; selected is -1
	 * until refresh picks a default color.
	 */
	private int heldSlot = -1, revision, selected = -1, waitingTicks;
	private boolean removing;
	private Button attach, detach, disassemble;
	private int left, top, right, bottom, boardX, boardY, boardW, boardH;
	private int trayX, trayY, trayW, statusY, navigationY;
	private boolean tallTray;
	/**
	 * -1 when no board gesture is active; any value of 0 or more blocks new presses, previews
	 * during drags and tooltips.
	 */
	private int pressedButton = -1;
	private double downX, downY;
	private boolean dragged, panGesture;
	/** Captured at press time so a stock change during a drag cannot redirect placement. */
	private PencilViewport.Hit pressedHit;
	/**
	 * pressColor is -1 in remove mode, matching the expression rechecked on release.
	 */
	private int pressRevision, pressColor;
	private Source pressSource;
	private List<RocketPencil.Part> pressParts;

	public RocketPencilScreen(InteractionHand hand) {
		super(label("title"));
		this.hand = hand;
	}

	private static Component label(String key, Object... args) {
		return Component.translatable("screen.soldarel.rocket_pencil." + key, args);
	}

	private static MutableComponent labelWithFallback(String key, String fallback, Object... args) {
		return Component.translatableWithFallback("screen.soldarel.rocket_pencil." + key,
				fallback, args);
	}

	private static Component colorName(int color) {
		return Component.translatable("color.minecraft." + RocketPencil.COLORS.get(color));
	}

	@Override
	protected void init() {
		pressedButton = -1;
		// The panel is capped at 452x294 with a 4-pixel margin; in a 400-wide window, for example,
		// the width becomes 392.
		int width = Math.min(452, this.width - 8), height = Math.min(294, this.height - 8);
		left = (this.width - width) / 2;
		top = (this.height - height) / 2;
		right = left + width;
		bottom = top + height;
		// The navigation hint is anchored to the bottom, and its wrapped height is measured at the
		// panel width minus 16 of padding.
		navigationY = bottom - 7
				- font.wordWrapHeight(label("navigation"), width - 16);
		// Narrow panels reserve two status lines (22 px) instead of one (13 px).
		statusY = navigationY - (width < 360 ? 22 : 13);
		// Reflow for scaled displays and long localizations.
		tallTray = width >= 360 && statusY - top >= 254;
		boardX = left + 8;
		boardY = top + (tallTray ? 28 : 52);
		trayW = tallTray ? 112 : 18;
		trayX = tallTray ? right - 8 - trayW : boardX;
		trayY = tallTray ? top + 64 : statusY - 22;
		// Without the side tray, the board takes the full inner width and ends 15 px above the
		// swatch row.
		boardW = (tallTray ? trayX - 8 : right - 8) - boardX;
		boardH = (tallTray ? statusY - 6 : trayY - 15) - boardY;
		view.bounds(boardX + 1, boardY + 1, boardW - 2, boardH - 2);

		int toolsX = tallTray ? trayX : boardX, toolsY = top + 28;
		// Attach and detach split the tray evenly with a 2 px gap, so a 112-wide tray gives each
		// button (112-2)/2 = 55.
		int actionWidth = tallTray ? (trayW - 2) / 2 : 52;
		attach = control(toolsX, toolsY, actionWidth, label("attach"), label("attach"),
				() -> setRemoving(false));
		detach = control(toolsX + actionWidth + 2, toolsY, actionWidth,
				label("detach"), label("detach"), () -> setRemoving(true));
		// Re-applies the current mode to the freshly built buttons, so the mode survives a resize.
		setRemoving(removing);
		int viewX = tallTray ? trayX : right - 8 - 92, viewY = tallTray ? boardY + boardH - 20 : toolsY;
		control(viewX, viewY, 20, Component.literal("\u2212"), label("zoom_out"), () -> zoomCenter(-1));
		control(viewX + 22, viewY, 20, Component.literal("+"), label("zoom_in"), () -> zoomCenter(1));
		// The fit button takes the width left after two 20 px buttons and their gaps: 112-44 = 68
		// in the tray, or 92-44 = 48 otherwise.
		control(viewX + 44, viewY, (tallTray ? trayW : 92) - 44, label("fit"), label("reset_view"), view::reset);
		// Done and Disassemble sit together at the top right.
		int doneX = right - 48;
		control(doneX, top + 5, 40, Component.translatable("gui.done"),
				label("close"), this::onClose);
		Component disassembleLabel = labelWithFallback("disassemble", "Disassemble");
		// The width is the label plus 14 px of padding; the button's x also bounds the title clip
		// in renderBackground.
		int disassembleWidth = font.width(disassembleLabel) + 14;
		disassemble = addRenderableWidget(new DisassembleButton(
				doneX - disassembleWidth - 4, top + 5, disassembleWidth, disassembleLabel));
		for (int color = 0; color < swatches.length; color++) {
			// The side tray stacks swatches 20 px apart at full tray width; the compact layout
			// lines up 18 px slots 20 px apart.
			int swatchX = tallTray ? trayX : trayX + color * 20;
			int swatchY = tallTray ? trayY + color * 20 : trayY;
			swatches[color] = addRenderableWidget(new Swatch(swatchX, swatchY, trayW, color));
		}
		// A failed refresh here does not close the screen; the next tick does.
		refresh();
	}

	private void setRemoving(boolean value) {
		// Keep the two modes mutually exclusive; the active mode's button is disabled.
		removing = value;
		attach.active = value;
		detach.active = !value;
	}

	private void zoomCenter(int notches) {
		view.zoom(notches, boardX + boardW * 0.5, boardY + boardH * 0.5);
	}

	/**
	 * Returns false when the player is missing, dead or spectating, when the hand's slot moved
	 * away from the pinned one, or when the item is no longer editable; tick then closes the
	 * screen.
	 */
	private boolean refresh() {
		if (minecraft == null || minecraft.player == null || minecraft.level == null
				|| !minecraft.player.isAlive() || minecraft.player.isSpectator()) return false;
		LocalPlayer player = minecraft.player;
		Inventory inventory = player.getInventory();
		int occurrence = hand == InteractionHand.OFF_HAND ? Inventory.SLOT_OFFHAND
				: inventory.selected;
		ItemStack current = player.getItemInHand(hand);
		// && binds tighter than ||, so a slot change counts only after the first pin, while a
		// non-editable item fails every time.
		if (heldSlot != -1 && occurrence != heldSlot || !RocketPencilClient.editable(current)) return false;
		heldSlot = occurrence;
		int nextRevision = RocketPencil.revision(current);
		List<RocketPencil.Part> nextParts = RocketPencil.parts(current);
		// A new revision or part list means the server answered, so the pending wait ends and the
		// viewport is rebuilt.
		if (nextRevision != revision || !parts.equals(nextParts)) {
			parts = List.copyOf(nextParts);
			revision = nextRevision;
			waitingTicks = 0;
			view.setParts(parts);
		}
		stock.read(inventory, heldSlot);
		// On the first refresh, selects the first color with stock, or color 0 if none has any.
		if (selected < 0) {
			selected = 0;
			for (int i = 0; i < stock.counts.length; i++) if (stock.counts[i] > 0) {
				selected = i;
				break;
			}
		}
		for (Swatch swatch : swatches) if (swatch != null) swatch.updateStock();
		// Disassembly needs at least two parts and no pending request.
		disassemble.active = parts.size() > 1 && waitingTicks == 0;
		return true;
	}

	/** An inventory slot holding sections of one color, with a single-item copy of its stack. */
	private record Source(int slot, RocketPencil.Part part, ItemStack stack) {
		/**
		 * Wear runs up to 3, so a part with wear 1 has 2 uses left and wear 3 means spent.
		 */
		int remaining() {
			return 3 - part.wear();
		}

		/**
		 * Compares slot, item and components; count is ignored because stack is a one-item copy.
		 */
		boolean matches(Source source) {
			return source != null && slot == source.slot
					&& ItemStack.isSameItemSameComponents(stack, source.stack);
		}
	}

	/**
	 * Per-color totals, candidate source stacks, and an optional explicit source choice that
	 * survives rereads.
	 */
	static final class Stock {
		final int[] counts = new int[RocketPencil.COLORS.size()];
		final List<List<Source>> sources = new ArrayList<>();
		final Source[] explicit = new Source[counts.length];

		Stock() {
			for (int i = 0; i < counts.length; i++) sources.add(new ArrayList<>());
		}

		void read(Inventory inventory, int heldSlot) {
			Arrays.fill(counts, 0);
			sources.forEach(List::clear);
			// Scans main inventory slots 0 to 35 and then the offhand.
			for (int i = 0; i < 36; i++) collect(inventory, heldSlot, i);
			collect(inventory, heldSlot, Inventory.SLOT_OFFHAND);
			// Sources with more uses left come first, and ties put the held slot last. For
			// example, slot 5 (3 left), held slot 0 (3 left) and slot 9 (1 left) sort as 5, 0, 9.
			Comparator<Source> preference = Comparator.comparingInt(Source::remaining).reversed()
					.thenComparingInt(source -> source.slot == heldSlot ? 1 : 0);
			for (int color = 0; color < counts.length; color++) {
				List<Source> list = sources.get(color);
				list.sort(preference);
				// Keep an explicit choice only while the same stack is still in the same slot.
				Source wanted = explicit[color];
				// Swaps the stored choice for the matching object in the new list, so indexOf in
				// choose and updateStock can find it; the choice is dropped if no match remains.
				if (wanted != null) explicit[color] = list.stream().filter(wanted::matches).findFirst().orElse(null);
			}
		}

		private void collect(Inventory inventory, int heldSlot, int slot) {
			ItemStack stack = inventory.getItem(slot);
			int color = RocketPencil.colorOf(stack);
			if (color < 0) return;
			// One item of the held slot's stack is excluded, so a held stack of exactly one
			// contributes nothing.
			int count = stack.getCount() - (slot == heldSlot ? 1 : 0);
			if (count <= 0) return;
			counts[color] += count;
			// The source's part is the first part listed on that stack.
			sources.get(color).add(new Source(slot, RocketPencil.parts(stack).getFirst(),
					stack.copyWithCount(1)));
		}

		Source current(int color) {
			// An explicit choice wins; otherwise the best-sorted source is used, or null when the
			// color has no stock.
			if (explicit[color] != null) return explicit[color];
			List<Source> list = sources.get(color);
			return list.isEmpty() ? null : list.getFirst();
		}

		/** Secondary-click cycles deterministically; if no choice exists, fall back to the default. */
		void choose(int color, boolean advance) {
			List<Source> list = sources.get(color);
			if (!advance || list.size() <= 1) explicit[color] = null;
			else explicit[color] = list.get((list.indexOf(current(color)) + 1) % list.size());
		}
	}

	@Override
	public void tick() {
		// Counts down before refresh, which may also reset the wait to zero when a new revision
		// arrives.
		if (waitingTicks > 0) waitingTicks--;
		if (!refresh()) onClose();
	}

	@Override
	public boolean isPauseScreen() {
		// The game keeps running, so inventory and item changes reach the open editor.
		return false;
	}

	private void confirmDisassembly() {
		if (!refresh() || !disassemble.active || minecraft.getConnection() == null) return;
		// Snapshots the revision and the full stack so both dialogs can reject a pencil that
		// changed meanwhile.
		int expectedRevision = revision;
		ItemStack expected = minecraft.player.getItemInHand(hand).copy();
		// A destructive action gets an explicit label rather than "OK".
		Component destructive = labelWithFallback("disassemble_title", "Disassemble pencil?"),
				warning = labelWithFallback("disassemble_warning",
						"Separate this pencil into %s individual sections?", parts.size());
		showConfirmation(first -> {
			if (!first || !canConfirmDisassembly(expected, expectedRevision)) {
				// Going back with setScreen(this) runs init again, rebuilding widgets while
				// keeping mode, selection and stock choices.
				minecraft.setScreen(this);
				return;
			}
			showConfirmation(second -> {
				if (second && canConfirmDisassembly(expected, expectedRevision)) {
					PencilEditPayload.disassemble(hand, expectedRevision);
					// Blocks further requests until the reply's revision arrives or 25 ticks pass.
					waitingTicks = 25;
				}
				minecraft.setScreen(this);
			}, labelWithFallback("disassemble_final_title", "Confirm full disassembly"),
					labelWithFallback("disassemble_final_warning",
							"This will return each section individually."),
					disassemble.getMessage());
		}, destructive, warning, CommonComponents.GUI_CONTINUE);
	}

	/** Vanilla confirmation dialog that does not pause the game. */
	private void showConfirmation(BooleanConsumer callback, Component title, Component warning,
			Component confirmation) {
		minecraft.setScreen(new ConfirmScreen(callback, title, warning, confirmation,
				CommonComponents.GUI_CANCEL) {
			@Override
			public boolean isPauseScreen() {
				return false;
			}
		});
	}

	private boolean canConfirmDisassembly(ItemStack expected, int expectedRevision) {
		// ItemStack.matches compares item, count and components, so any change to the held pencil
		// cancels the action.
		return refresh() && disassemble.active && expectedRevision == revision
				&& minecraft.getConnection() != null
				&& ItemStack.matches(expected, minecraft.player.getItemInHand(hand));
	}

	/** Outcome of the hovered edit; the key names its status message. */
	private enum State {
		ATTACH("place"), DETACH("pull"), OCCUPIED("occupied"), EMPTY("no_stock"),
		FULL("full"), INVALID("invalid"), LAST("last");
		final String key;

		State(String key) {
			this.key = key;
		}

		/**
		 * Only these two states let a click send a request or draw the preview as allowed.
		 */
		boolean allowed() {
			return this == ATTACH || this == DETACH;
		}
	}

	private record Edit(PencilViewport.Preview preview, State state) {}

	private Edit editAt(PencilViewport.Hit hit) {
		if (hit == null || selected < 0) return null;
		Source source = stock.current(selected);
		// Detaching acts on the hit cell; attaching acts on the neighbor across the hit face.
		var target = removing ? hit.cell() : hit.cell().relative(hit.side());
		State state;
		// Checks run in priority order: occupied, then the 64-part cap, then placement rules, then
		// missing stock.
		if (removing) state = RocketPencil.canDetach(parts, target) ? State.DETACH : State.LAST;
		else if (view.occupied(target)) state = State.OCCUPIED;
		else if (parts.size() >= 64) state = State.FULL;
		else if (!RocketPencil.canAttach(parts, target)) state = State.INVALID;
		else state = source != null ? State.ATTACH : State.EMPTY;
		RocketPencil.Part material = removing || source == null ? null : source.part();
		// wear 3 leaves 3 - 3 = 0 uses, so the preview is marked spent.
		boolean spent = material != null && material.wear() == 3;
		boolean redstone = material != null && material.redstone();
		boolean enchanted = material != null && !material.enchantments().isEmpty();
		return new Edit(new PencilViewport.Preview(hit, target, selected, removing, state.allowed(),
				spent, redstone, enchanted), state);
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		// Only left, right and middle presses inside the board start a gesture; everything else
		// goes to the widgets.
		if ((button != 0 && button != 1 && button != 2)
				|| !view.contains(mouseX, mouseY))
			return super.mouseClicked(mouseX, mouseY, button);
		if (pressedButton >= 0) return true;
		// A single press owns the gesture until its terminal release, including an outside release.
		pressedButton = button;
		downX = mouseX;
		downY = mouseY;
		dragged = false;
		// Shift or the middle button pans; other drags orbit.
		panGesture = hasShiftDown() || button == 2;
		pressedHit = view.pick(mouseX, mouseY);
		pressRevision = revision;
		pressColor = removing ? -1 : selected;
		// No source is recorded in remove mode or before a color is selected.
		pressSource = removing || selected < 0 ? null : stock.current(selected);
		pressParts = parts;
		// Clear focus so stray typing cannot activate a focused button.
		setFocused(null);
		return true;
	}

	@Override
	public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
		if (button != pressedButton) return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
		// Drags under 3 px (9 squared) are ignored. The first real step uses the whole offset from
		// the press: from (10,10) to (13,12), 9+4 = 13 crosses the threshold and orbits by (3,2).
		if (!dragged) {
			deltaX = mouseX - downX;
			deltaY = mouseY - downY;
			if (deltaX * deltaX + deltaY * deltaY < 9) return true;
			dragged = true;
		}
		if (panGesture) view.pan(deltaX, deltaY);
		else view.orbit(deltaX, deltaY);
		return true;
	}

	@Override
	public boolean mouseReleased(double mouseX, double mouseY, int button) {
		if (button != pressedButton) return super.mouseReleased(mouseX, mouseY, button);
		pressedButton = -1;
		// Only a still left click on a cell edits; other buttons and any drag just end the
		// gesture.
		if (button != 0 || dragged || panGesture || pressedHit == null) return true;
		// Revalidate before interpreting the consumed release.
		if (!refresh()) {
			onClose();
			return true;
		}
		// Any pending request or any change to the parts since the press cancels the click.
		if (waitingTicks > 0 || pressRevision != revision || !pressParts.equals(parts)) return true;
		// A change of mode, color or chosen source stack since the press also cancels it.
		if (pressColor != (removing ? -1 : selected)
				|| !removing && (pressSource == null || !pressSource.matches(stock.current(selected))))
			return true;
		PencilViewport.Hit hit = view.pick(mouseX, mouseY);
		// Pressing and releasing over different cells does nothing.
		if (!pressedHit.equals(hit)) return true;
		Edit edit = editAt(hit);
		if (edit == null || !edit.state.allowed() || minecraft.getConnection() == null) return true;
		if (removing) PencilEditPayload.detach(hand, revision, edit.preview.target());
		else PencilEditPayload.attach(hand, revision, pressSource.slot, edit.preview.target(),
				pressSource.stack);
		// Do not allow another geometry request until the new revision reaches the client.
		waitingTicks = 25;
		disassemble.active = false;
		return true;
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		if (!view.contains(mouseX, mouseY))
			return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
		// Zoom is anchored at the cursor, while the toolbar buttons zoom at the board center.
		view.zoom(scrollY, mouseX, mouseY);
		return true;
	}

	@Override
	public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		renderTransparentBackground(graphics);
		graphics.blitSprite(PANEL, left, top, right - left, bottom - top);
		// The title gets whatever space lies left of the disassemble button; when too long it is
		// cut and ends with an ellipsis, and it is skipped if even the ellipsis does not fit.
		int titleWidth = Math.max(0, disassemble.getX() - left - 16);
		if (font.width(title) <= titleWidth)
			graphics.drawString(font, title, left + 8, top + 11, TEXT, false);
		else if (titleWidth > font.width("\u2026")) {
			String trimmed = font.plainSubstrByWidth(title.getString(), titleWidth - font.width("\u2026"))
					+ "\u2026";
			graphics.drawString(font, trimmed, left + 8, top + 11, TEXT, false);
		}
		Component capacity = label(hand == InteractionHand.MAIN_HAND ? "main_hand" : "off_hand",
				parts.size(), 64);
		int capacityX = disassemble.getX() - 8 - font.width(capacity);
		// The hand and capacity line is drawn only when it would not overlap the full-width title.
		if (capacityX >= left + 16 + font.width(title))
			graphics.drawString(font, capacity, capacityX, top + 11, MUTED, false);

		// Sunken frame around the board.
		int boardRight = boardX + boardW, boardBottom = boardY + boardH;
		graphics.fill(boardX, boardY, boardRight, boardBottom, 0xFF8B8B8B);
		// Dark top and left edges with light bottom and right edges make the board look sunken.
		graphics.hLine(boardX, boardRight - 2, boardY, 0xFF373737);
		graphics.vLine(boardX, boardY, boardBottom - 2, 0xFF373737);
		graphics.hLine(boardX + 1, boardRight - 1, boardBottom - 1, 0xFFFFFFFF);
		graphics.vLine(boardRight - 1, boardY + 1, boardBottom - 1, 0xFFFFFFFF);
		graphics.drawString(font, label("tray"), trayX, trayY - 11, TEXT, false);

		// No edit preview while a drag is in progress.
		Edit edit = dragged && pressedButton >= 0 ? null : editAt(view.pick(mouseX, mouseY));
		view.draw(graphics, edit == null ? null : edit.preview);
		Component status; int color = TEXT;
		// Status priority: pending request, then the hovered edit's state with target coordinates,
		// then mode prompts.
		if (waitingTicks > 0) status = label("waiting");
		else if (edit != null) {
			var cell = edit.preview.target(); status = label(edit.state.key, cell.getX(), cell.getY(), cell.getZ());
			color = edit.state.allowed() ? TEXT : ERROR;
		} else if (removing) status = label("pick_remove");
		else if (selected >= 0 && stock.counts[selected] == 0) status = label("need_color", colorName(selected));
		else status = label("pick_attach");
		graphics.drawWordWrap(font, status, left + 8, statusY, right - left - 16, color);
		// Checks the hit cell itself, not the attach target beside it.
		boolean hoveredBroken = edit != null && view.spent(edit.preview.hit().cell());
		graphics.drawWordWrap(font, hoveredBroken ? BROKEN_GRAPHITE : label("navigation"),
				left + 8, navigationY, right - left - 16, hoveredBroken ? ERROR : MUTED);
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		super.render(graphics, mouseX, mouseY, partialTick);
		// No tooltip while any board button is held.
		if (pressedButton >= 0) return;
		PencilViewport.Hit hit = view.pick(mouseX, mouseY);
		if (hit == null) return;
		RocketPencil.Part part = view.partAt(hit.cell());
		// Only sections with redstone or enchantments get a tooltip.
		if (part == null || !part.redstone() && part.enchantments().isEmpty()) return;
		var lines = new ArrayList<Component>();
		lines.add(colorName(part.color()));
		addMaterialDetails(lines, part);
		graphics.renderComponentTooltip(font, lines, mouseX, mouseY);
	}

	private static void addMaterialDetails(List<Component> lines, RocketPencil.Part part) {
		// Shows uses left out of 3.
		lines.add(Component.translatable("tooltip.soldarel.rocket_pencil.tip",
				3 - part.wear(), 3));
		if (part.redstone()) lines.add(labelWithFallback("redstone_section", "Redstone section")
				.withStyle(ChatFormatting.RED));
		for (Object2IntMap.Entry<Holder<Enchantment>> enchantment : part.enchantments().entrySet())
			lines.add(Enchantment.getFullname(enchantment.getKey(), enchantment.getIntValue()));
	}

	private Button control(int x, int y, int width, Component label, Component tooltip, Runnable action) {
		var builder = Button.builder(label, button -> action.run()).bounds(x, y, width, 20);
		// The tooltip is added only when it says more than the label.
		if (!label.equals(tooltip)) builder.tooltip(Tooltip.create(tooltip));
		return addRenderableWidget(builder.build());
	}

	private void selectSource(int color, boolean cycle) {
		selected = color;
		// Picking a swatch always switches back to attach mode.
		setRemoving(false);
		stock.choose(color, cycle);
		swatches[color].updateStock();
	}

	private final class DisassembleButton extends Button {
		DisassembleButton(int x, int y, int width, Component message) {
			super(x, y, width, 20, message,
					button -> RocketPencilScreen.this.confirmDisassembly(), DEFAULT_NARRATION);
			setTooltip(Tooltip.create(labelWithFallback("disassemble_tip",
					"Return all sections as individual items")));
		}

		@Override
		protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
			int x = getX(), y = getY();
			int border = isFocused() ? 0xFFFFFFFF : 0xFF441C1C;
			// Face color steps from disabled to normal to hovered; a white border marks keyboard
			// focus.
			int face = !active ? 0xFF654747 : isHoveredOrFocused() ? 0xFFB63D3D : 0xFF962C2C;
			graphics.fill(x, y, x + width, y + height, border);
			graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, face);
			graphics.hLine(x + 1, x + width - 2, y + 1, active ? 0xFFE37B71 : 0xFF866565);
			renderString(graphics, font, active ? 0xFFFFFFFF : 0xFFD8C3C3);
		}
	}

	private final class Swatch extends Button {
		final int color;
		final ItemStack sample;
		int lastCount = -1, lastSourceCount, lastIndex;
		Source lastSource;

		Swatch(int x, int y, int width, int color) {
			super(x, y, width, SLOT_SIZE, RocketPencilScreen.colorName(color),
					button -> selectSource(color, false), DEFAULT_NARRATION);
			this.color = color;
			// Icon shown when no stack of this color is available.
			this.sample = RocketPencil.SEGMENTS.get(color).toStack();
		}

		@Override
		protected boolean isValidClickButton(int button) {
			// Left click selects the color; right click cycles its source stack.
			return button == 0 || button == 1;
		}

		@Override
		public void onClick(double mouseX, double mouseY, int button) {
			if (button == 1) selectSource(color, true);
			else onPress();
		}

		void updateStock() {
			List<Source> sources = RocketPencilScreen.this.stock.sources.get(color);
			Source current = RocketPencilScreen.this.stock.current(color);
			int index = current == null ? -1 : sources.indexOf(current);
			// Cached values skip rebuilding the text when counts, source list size, index and
			// stack are unchanged; lastCount starts at -1 to force the first build.
			if (lastCount == RocketPencilScreen.this.stock.counts[color]
					&& lastSourceCount == sources.size() && lastIndex == index
					&& (lastSource == null ? current == null : lastSource.matches(current)))
				return;
			lastCount = RocketPencilScreen.this.stock.counts[color];
			lastSourceCount = sources.size();
			lastIndex = index;
			lastSource = current;
			MutableComponent message = label("stock", colorName(color), lastCount).copy();
			if (current != null) {
				List<Component> details = new ArrayList<>();
				addMaterialDetails(details, current.part());
				for (Component detail : details) message.append("\n").append(detail);
				// The cycle hint appears only when right click has more than one stack to step
				// through.
				if (sources.size() > 1) message.append("\n").append(label("cycle_source",
						index + 1, sources.size()));
			}
			setMessage(message);
			setTooltip(Tooltip.create(message));
		}

		@Override
		protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
			int x = getX(), y = getY();
			Source presentedSource = RocketPencilScreen.this.stock.current(color);
			// Falls back to the color's sample item and grays it out when no stock exists.
			ItemStack presented = presentedSource == null ? sample : presentedSource.stack();
			graphics.blitSprite(SLOT, x, y, SLOT_SIZE, SLOT_SIZE);
			if (color == selected && !removing)
				graphics.blitSprite(SELECTION, x - 2, y - 2, 22, 22);
			graphics.renderItem(presented, x + 1, y + 1);
			if (presentedSource == null)
				graphics.fill(RenderType.guiOverlay(), x + 1, y + 1, x + 17, y + 17, 0x908B8B8B);
			if (isHoveredOrFocused()) AbstractContainerScreen.renderSlotHighlight(graphics, x + 1, y + 1, 0);
			String count = Integer.toString(RocketPencilScreen.this.stock.counts[color]);
			// The tall tray shows the name with a right-aligned count; the compact slot uses item
			// decorations, capped at "99+".
			if (tallTray) {
				int textColor = presentedSource == null ? MUTED : TEXT;
				graphics.drawString(font, colorName(color), x + 23, y + 5, textColor, false);
				graphics.drawString(font, count, x + width - font.width(count), y + 5, textColor, false);
			} else {
				graphics.renderItemDecorations(font, presented, x + 1, y + 1,
						RocketPencilScreen.this.stock.counts[color] > 99 ? "99+" : count);
			}
		}
	}
}

/*
 * A tabbed client screen shows an AmusementSnapshot, and its buttons send numbered actions through
 * AmusementClient.send. The tabs cover facilities and their stock, guards, three access lists,
 * rule toggles and owner-only park business settings. When a new snapshot arrives, update keeps
 * the same facility selected by id, prunes or syncs per-facility business drafts, clamps every
 * page index and rebuilds the widgets. init builds the widgets for the current tab and registers
 * permission-gated buttons in actions, whose predicates refreshControls re-checks on every tick
 * and frame. rebuildWidgets carries text-box focus and cursor across rebuilds, because each
 * rebuild creates new EditBox instances.
 */
package com.soldarel.client.amusement;

import com.soldarel.content.amusement.ParkData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/** Book screen for managing facilities, guards, access lists, rules and park business settings. */
public final class AmusementBookScreen extends Screen {
	/**
	 * Declaration order fixes each tab button's position: index times 57 pixels from x 12.
	 */
	private enum Tab {FACILITIES, GUARDS, LISTS, RULES, BUSINESS}
	/**
	 * Pairs a button with a predicate that refreshControls re-evaluates to set the button's active
	 * flag.
	 */
	private record Control(Button button, BooleanSupplier enabled){}

	/**
	 * Panel size in GUI pixels, plus the ARGB colours for normal and secondary text.
	 */
	private static final int WIDTH = 308, HEIGHT = 226, INK = 0xff403b32, MUTED = 0xff756b59;
	private final List<Control> actions = new ArrayList<>();
	private AmusementSnapshot data;
	private Tab tab = Tab.FACILITIES;
	/**
	 * selected indexes data.facilities(); listKind picks the list in entries(): 0 managers, 1
	 * players, 2 entities.
	 */
	private int left, top, facilityPage, guardPage, listPage, stockPage, selected, listKind;
	/**
	 * confirmDisband arms the two-click disband; restoreInputFocus tells init, through lists(), to
	 * refocus the list input after a rebuild.
	 */
	private boolean confirmDisband, restoreInputFocus;
	private EditBox input, parkNameInput, openingInput, closingInput;
	/**
	 * Keyed by facility id; each draft also records the park id it was made for.
	 */
	private final Map<UUID, BusinessDraft> businessDrafts = new HashMap<>();

	/** Unsaved business fields survive network rebuilds while their park id remains current. */
	private static final class BusinessDraft {
		/**
		 * When a later snapshot gives this facility a different park id, update drops the draft.
		 */
		final UUID park;
		/**
		 * name, opening and closing hold what the user typed; the saved fields hold the last
		 * server values, used to tell edited fields from untouched ones.
		 */
		String name, opening, closing, savedName, savedOpening, savedClosing;

		BusinessDraft(AmusementSnapshot.Facility facility) {
			park = facility.parkId();
			name = savedName = facility.parkName();
			opening = savedOpening = ParkData.displayClock(facility.open());
			closing = savedClosing = ParkData.displayClock(facility.close());
		}

		/**
		 * A field still equal to the previous server value counts as unedited and takes the new
		 * server value; an edited field keeps the user's text. For example, if opening equals
		 * savedOpening and the server changes the hours, the box shows the new time.
		 */
		void sync(AmusementSnapshot.Facility facility) {
			String nextOpening = ParkData.displayClock(facility.open());
			String nextClosing = ParkData.displayClock(facility.close());
			// These comparisons must run before the saved fields below are overwritten.
			if (name.equals(savedName)) name = facility.parkName();
			if (opening.equals(savedOpening)) opening = nextOpening;
			if (closing.equals(savedClosing)) closing = nextClosing;
			savedName = facility.parkName();
			savedOpening = nextOpening;
			savedClosing = nextClosing;
		}
	}

	AmusementBookScreen(AmusementSnapshot data) {
		super(text("title"));
		this.data = data;
	}

	void update(AmusementSnapshot next) {
		// Captured before data is replaced, because facility() reads the current snapshot.
		AmusementSnapshot.Facility old = facility();
		data = next;
		if (old != null) {
			boolean found = false;
			for (int i = 0; i < data.facilities().size(); ++i) {
				// Reselects by id, since the facility's index can shift between snapshots.
				if (data.facilities().get(i).id().equals(old.id())) { selected = i; found = true; break; }
			}
			// The selected facility is gone, so fall back to the first one and cancel any armed
			// disband.
			if (!found) { selected = 0; confirmDisband = false; }
		}
		// Removes drafts whose facility no longer exists.
		businessDrafts.keySet().removeIf(id -> data.facilities().stream().noneMatch(f -> f.id().equals(id)));
		for (AmusementSnapshot.Facility facility : data.facilities()) {
			BusinessDraft draft = businessDrafts.get(facility.id());
			// Objects.equals also treats a park id that changed to or from null as a change.
			if (draft == null || !Objects.equals(draft.park, facility.parkId())) businessDrafts.remove(facility.id());
			else draft.sync(facility);
		}
		// Math.max keeps the upper bound at 0 for an empty list; pages() returns at least 1, so
		// the page bounds below are never negative.
		selected = Math.clamp(selected, 0, Math.max(0, data.facilities().size() - 1));
		facilityPage = Math.clamp(facilityPage, 0, pages(data.facilities().size(), 4) - 1);
		guardPage = Math.clamp(guardPage, 0, pages(data.guards().size(), 6) - 1);
		listPage = Math.clamp(listPage, 0, pages(entries().size(), 4) - 1);
		stockPage = Math.clamp(stockPage, 0, stockPages() - 1);
		// minecraft is still null before the screen is first initialised, so there are no widgets
		// to rebuild.
		if (minecraft != null) rebuildWidgets();
	}

	@Override
	protected void init() {
		// Keeps the list input's typed text through a rebuild; the old box is still referenced at
		// this point.
		String draft = input == null ? "" : input.getValue();
		// Clears the text boxes so only the current tab's builder recreates them and later focus
		// checks see no stale boxes.
		input = null;
		closingInput = null;
		openingInput = null;
		parkNameInput = null;
		actions.clear();
		left = (width - WIDTH) / 2;
		top = (height - HEIGHT) / 2;
		// Action code 0 with an empty value and facility index -1.
		button(220, 8, 54, text("refresh"), b -> AmusementClient.send(0, "", -1)).setTooltip(Tooltip.create(text("refresh_hint")));
		button(279, 8, 20, Component.literal("×"), b -> onClose()).setTooltip(Tooltip.create(Component.translatable("gui.done")));

		int index = 0;
		for (Tab page : Tab.values()) {
			final Tab selectedPage = page;
			Button button = button(12 + index++ * 57, 32, 55, text(page.name().toLowerCase(Locale.ROOT)), b -> {
				tab = selectedPage;
				confirmDisband = false;
				rebuildWidgets();
			});
			// Tabs are disabled while unbound, for the tab already open, and for Business unless
			// the viewer is the owner.
			button.active = data.owner() != null && tab != page && (page != Tab.BUSINESS || data.isOwner());
		}

		// An unbound screen offers only refresh, close and the disabled tabs.
		if (data.owner() == null) return;
		switch (tab) {
			case FACILITIES -> facilities();
			case GUARDS -> pager(12, 184, 284, guardPage, pages(data.guards().size(), 6), n -> {
				guardPage = n;
				rebuildWidgets();
			});
			case LISTS -> lists(draft, restoreInputFocus);
			case RULES -> rules();
			case BUSINESS -> business();
		}
		// Sets active states immediately, so the first frame is already correct.
		refreshControls();
	}

	@Override
	protected void rebuildWidgets() {
		// Records which business box has focus as 0, 1 or 2, together with its cursor, before
		// super rebuilds them.
		EditBox focused = parkNameInput != null && parkNameInput.isFocused() ? parkNameInput
				: openingInput != null && openingInput.isFocused() ? openingInput
				: closingInput != null && closingInput.isFocused() ? closingInput : null;
		int businessFocus = focused == null ? -1 : focused == parkNameInput ? 0 : focused == openingInput ? 1 : 2;
		int businessCursor = focused == null ? 0 : focused.getCursorPosition();
		// Set before super.rebuildWidgets(), because init reads it when it builds the Lists tab.
		restoreInputFocus = input != null && input.isFocused();
		int cursor = input == null ? 0 : input.getCursorPosition();
		super.rebuildWidgets();
		if (restoreInputFocus && input != null) {
			setFocused(input);
			input.setFocused(true);
			// Clamps the cursor because the rebuilt box's text may be shorter.
			input.setCursorPosition(Math.min(cursor, input.getValue().length()));
		}
		// Reset so a later plain init, such as one after a resize, does not refocus the input.
		restoreInputFocus = false;
		EditBox restored = businessFocus == 0 ? parkNameInput
				: businessFocus == 1 ? openingInput : businessFocus == 2 ? closingInput : null;
		if (restored != null) {
			setFocused(restored);
			restored.setFocused(true);
			restored.setCursorPosition(Math.min(businessCursor, restored.getValue().length()));
		}
	}

	/** Returns the mutable draft for the selected park, or null when business settings are unavailable. */
	private BusinessDraft businessDraft() {
		AmusementSnapshot.Facility facility = facility();
		if (facility == null || facility.parkId() == null) return null;
		// Created lazily the first time a facility with a park is shown.
		return businessDrafts.computeIfAbsent(facility.id(), ignored -> new BusinessDraft(facility));
	}

	private void business() {
		button(12, 58, 24, Component.literal("‹"), b -> selectBusiness(-1)).active = selected > 0;
		button(272, 58, 24, Component.literal("›"), b -> selectBusiness(1)).active = selected + 1 < data.facilities().size();
		BusinessDraft draft = businessDraft();
		// Non-owners and facilities without a park get only the selection arrows; drawBusiness
		// explains why.
		if (!data.isOwner() || draft == null) return;
		// The responder writes each keystroke into the draft, so the text survives rebuilds and
		// network updates.
		parkNameInput = businessInput(12, 96, 218, 80, "park_name", draft.name, value -> draft.name = value);
		parkNameInput.setHint(text("unnamed"));
		Button rename = button(236, 96, 60, text("save"), b -> {
			AmusementSnapshot.Facility f = facility();
			// Action 11 sends "facilityId|name"; validName rejects '|', so the separator stays
			// unambiguous.
			if (f != null && validName(draft.name)) AmusementClient.send(11, f.id() + "|" + draft.name, f.index());
		});
		actions.add(new Control(rename, () -> canEditBusiness() && validName(draft.name)));

		openingInput = businessInput(12, 139, 98, 5, "opening", draft.opening, value -> draft.opening = value);
		closingInput = businessInput(126, 139, 98, 5, "closing", draft.closing, value -> draft.closing = value);
		Button hours = button(236, 139, 60, text("save"), b -> {
			AmusementSnapshot.Facility f = facility();
			// Action 12 sends "facilityId|opening|closing".
			if (f != null && validHours(draft)) AmusementClient.send(12,
					f.id() + "|" + draft.opening + "|" + draft.closing, f.index());
		});
		actions.add(new Control(hours, () -> canEditBusiness() && validHours(draft)));
	}

	private void selectBusiness(int delta) {
		// Draft fields stay keyed by facility, so switching the selection keeps unsaved edits.
		selected = Math.clamp(selected + delta, 0, Math.max(0, data.facilities().size() - 1));
		// Keeps the facility list on the page that holds the selection: selected 5 gives page 1.
		facilityPage = selected / 4;
		// Stock pages belong to the newly selected facility, so start from the first.
		stockPage = 0;
		confirmDisband = false;
		// Nulling the boxes stops rebuildWidgets from carrying the old facility's focus and cursor
		// into the other facility's fields.
		closingInput = null;
		openingInput = null;
		parkNameInput = null;
		rebuildWidgets();
	}

	private EditBox businessInput(int x, int y, int width, int maxLength, String label, String value,
			Consumer<String> responder) {
		EditBox box = new EditBox(font, left + x, top + y, width, 18, text(label));
		box.setMaxLength(maxLength);
		box.setValue(value);
		box.setResponder(responder);
		box.setTooltip(Tooltip.create(text(label + "_hint")));
		return addRenderableWidget(box);
	}

	private static boolean validName(String name) {
		// Counts code points rather than UTF-16 units, so 40 emoji fit; it also rejects '|', '§'
		// and control characters. An empty name passes every check.
		return name.codePointCount(0, name.length()) <= 40 && name.indexOf('|') < 0
				&& name.indexOf('§') < 0 && name.codePoints().noneMatch(Character::isISOControl);
	}

	private static boolean validHours(BusinessDraft draft) {
		// A negative result from parseClock marks a time as invalid.
		return ParkData.parseClock(draft.opening) >= 0 && ParkData.parseClock(draft.closing) >= 0;
	}

	private boolean canEditBusiness() {
		return usable() && data.isOwner() && facility() != null && facility().parkId() != null;
	}

	private void facilities() {
		for (int row = 0; row < 4; ++row) {
			// Row i indexes the whole facility list; i is fixed per iteration, so each button's
			// lambda keeps its own index.
			int i = facilityPage * 4 + row;
			if (i >= data.facilities().size()) break;
			AmusementSnapshot.Facility f = data.facilities().get(i);
			Button entry = button(12, 58 + row * 29, 102, text("facility_number", i + 1), b -> {
				selected = i;
				stockPage = 0;
				confirmDisband = false;
				rebuildWidgets();
			});
			entry.active = i != selected;
			entry.setTooltip(Tooltip.create(text("facility_hint", coordinates(f), f.id().toString())));
		}
		pager(12, 184, 102, facilityPage, pages(data.facilities().size(), 4), n -> {
			facilityPage = n;
			rebuildWidgets();
		});

		if (facility() == null) return;
		pager(122, 166, 174, stockPage, stockPages(), n -> {
			stockPage = n;
			rebuildWidgets();
		});
		// Action 10 is allowed only for a loaded facility whose centre is within 8 blocks (squared
		// distance 64).
		action(122, 188, 174, "open_inventory", 10, "", () -> {
			AmusementSnapshot.Facility f = facility();
			return f != null && f.loaded() && minecraft.player != null
					&& minecraft.player.distanceToSqr(f.pos().getCenter()) <= 64.0D;
		}).setTooltip(Tooltip.create(text("open_inventory_hint")));
	}

	private void lists(String draft, boolean focusInput) {
		String[] kinds = {"managers", "players", "entities"};
		for (int i = 0; i < 3; ++i) {
			int kind = i;
			// Nulling input before the rebuild makes init start from an empty draft without focus,
			// so switching lists clears the typed text.
			Button button = button(12 + i * 96, 58, 92, text(kinds[i]), b -> {
				listKind = kind;
				listPage = 0;
				input = null;
				rebuildWidgets();
			});
			button.active = listKind != kind;
		}
		List<String> values = entries();
		for (int row = 0; row < 4; ++row) {
			int i = listPage * 4 + row;
			if (i >= values.size()) break;
			String value = values.get(i);
			// Remove codes are 2, 4 and 6, and add codes 1, 3 and 5, for managers, players and
			// entities. Only the owner may change managers.
			action(244, 82 + row * 20, 52, "remove", 2 + listKind * 2, value, () ->
					listKind != 0 || data.isOwner()).setTooltip(Tooltip.create(text("remove_hint", value)));
		}
		pager(12, 166, 284, listPage, pages(values.size(), 4), n -> {
			listPage = n;
			rebuildWidgets();
		});
		input = new EditBox(font, left + 12, top + 190, 224, 18, text("input"));
		input.setMaxLength(100);
		input.setValue(draft);
		input.setHint(text(listKind == 2 ? "entity_input" : "player_input"));
		input.setTooltip(Tooltip.create(text(listKind == 0 ? "manager_input_hint" : listKind == 1 ? "player_input_hint" : "entity_input_hint")));
		addRenderableWidget(input);
		// A null value makes action() send the trimmed input text at click time.
		action(244, 190, 52, "add", 1 + listKind * 2,
				null, () -> input != null && !input.getValue().isBlank() && (listKind != 0 || data.isOwner()));
		if (focusInput) setInitialFocus(input);
	}

	private void rules() {
		// Codes 7 and 8 toggle; the labels show the snapshot's current state, and only usable()
		// gates them.
		action(12, 64, 284, data.punishBreak() ? "break_on" : "break_off",
				7, "", () -> true).setTooltip(Tooltip.create(text("break_hint")));
		action(12, 92, 284, data.punishAttack() ? "attack_on" : "attack_off",
				8, "", () -> true).setTooltip(Tooltip.create(text("attack_hint")));
		// The first click arms the button and relabels it; the second sends action 9 for the
		// selected facility and disarms. Changing tabs or selection also disarms it.
		Button disband = button(12, 150, 284, text(confirmDisband ? "confirm_disband" : "disband"), b -> {
			if (!confirmDisband) {
				confirmDisband = true;
				rebuildWidgets();
			} else {
				AmusementSnapshot.Facility f = facility();
				if (f != null) AmusementClient.send(9, "", f.index());
				confirmDisband = false;
				rebuildWidgets();
			}
		});
		// Disbanding needs the owner and a selected facility that is a park.
		actions.add(new Control(disband, () -> usable() && data.isOwner()
				&& facility() != null && facility().park()));
		disband.setTooltip(Tooltip.create(text("disband_hint")));
	}

	private Button action(int x, int y, int w, String label, int action, String value, BooleanSupplier allowed) {
		Button button = button(x, y, w, text(label), b -> {
			// The input text is read when clicked, not when built, so the send includes what was
			// typed since the last rebuild.
			String sendValue = value == null && input != null ? input.getValue().trim() : value;
			AmusementSnapshot.Facility f = facility();
			// Clears the input only if send returned true and the value came from the input.
			if (AmusementClient.send(action, sendValue == null ? "" : sendValue, f == null ? -1 : f.index()) && value == null && input != null) {
				input.setValue("");
			}
		});
		// Every action also requires usable(), on top of its own rule.
		actions.add(new Control(button, () -> usable() && allowed.getAsBoolean()));
		return button;
	}

	private boolean usable() {
		// Requires a valid bound snapshot and a living player who is not spectating.
		return AmusementClient.valid(data) && data.owner() != null && minecraft.player != null
				&& minecraft.player.isAlive() && !minecraft.player.isSpectator();
	}

	private void refreshControls() {
		// Called from init, tick and render, so permission, distance and validity changes show
		// without a rebuild.
		for (Control control : actions) control.button().active = control.enabled().getAsBoolean();
		if (input != null) input.setEditable(usable() && (listKind != 0 || data.isOwner()));
		if (parkNameInput != null) parkNameInput.setEditable(canEditBusiness());
		if (openingInput != null) openingInput.setEditable(canEditBusiness());
		if (closingInput != null) closingInput.setEditable(canEditBusiness());
	}

	/**
	 * Per-tick refresh lets the open-inventory distance check follow the player's movement.
	 */
	@Override
	public void tick() { refreshControls(); }

	@Override
	public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		renderTransparentBackground(g);
		g.fill(left, top, left + WIDTH, top + HEIGHT, 0xff493e31);
		g.fill(left + 2, top + 2, left + WIDTH - 2, top + HEIGHT - 2, 0xfff3e7cd);
		g.fill(left + 3, top + 3, left + WIDTH - 3, top + 4, 0xfffff7e5);
		// The column divider is tinted only on the Facilities tab; elsewhere it is painted in the
		// page colour.
		g.fill(left + 118, top + 54, left + 119, top + HEIGHT - 19, tab == Tab.FACILITIES ? 0xffd7c6a5 : 0xfff3e7cd);
		shortText(g, title, 12, 13, 200, INK);
	}

	@Override
	public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		// Refreshed again so the drawn buttons match this frame's state.
		refreshControls();
		super.render(g, mouseX, mouseY, partialTick);
		if (data.owner() == null) {
			wrapped(g, text("unbound"), 16, 72, 276, INK);
			wrapped(g, text("bind_hint"), 16, 102, 276, MUTED);
		} else switch (tab) {
			case FACILITIES -> drawFacilities(g);
			case GUARDS -> drawGuards(g);
			case LISTS -> drawLists(g, mouseX, mouseY);
			case RULES -> {
				shortText(g, facility() == null ? text("no_facilities")
						: text("selected_facility", selected + 1, coordinates(facility())), 12, 130, 284, INK);
				wrapped(g, text("disband_hint"), 12, 176, 284, MUTED);
			}
			case BUSINESS -> drawBusiness(g);
		}
		shortText(g, !AmusementClient.valid(data) ? text("waiting")
				: data.owner() == null ? text("unbound_footer")
				: text(data.isOwner() ? "owner_footer" : "manager_footer"), 12, 213, 284, MUTED);
		// Drawn last so the stock tooltip sits above all other content.
		if (tab == Tab.FACILITIES && facility() != null && data.owner() != null) stockTooltip(g, mouseX, mouseY);
	}

	private void drawFacilities(GuiGraphics g) {
		AmusementSnapshot.Facility f = facility();
		if (f == null) {
			wrapped(g, text("no_facilities"), 122, 60, 174, MUTED);
			return;
		}
		shortText(g, text("position", coordinates(f)), 122, 58, 174, INK);
		shortText(g, text("revenue", f.revenue()), 122, 72, 174, INK);
		// Suspended takes priority; otherwise a loaded facility shows as a park or a plain
		// facility, and an unloaded one says so.
		shortText(g, text(f.suspended() ? "suspended" : f.loaded() ? f.park() ? "park_active" : "facility_active" : "unloaded"), 122, 86, 174, MUTED);
		shortText(g, text(f.loaded() ? "stock_readonly" : "stock_unloaded"), 122, 99, 174, MUTED);
		// A 9×3 grid on an 18 px pitch; cell i shows slot stockPage*27+i, so on page 1 cell 10
		// draws slot 37 at column 1, row 1.
		for (int i = 0; i < 27; ++i) {
			int x = left + 122 + i % 9 * 18, y = top + 110 + i / 9 * 18;
			g.fill(x - 1, y - 1, x + 17, y + 17, 0xfffdf4e0);
			g.fill(x - 1, y - 1, x + 16, y + 16, 0xff8c8170);
			g.fill(x, y, x + 16, y + 16, 0xffc6bba4);
			ItemStack stack = stackAt(stockPage * 27 + i);
			if (!stack.isEmpty()) {
				g.renderItem(stack, x, y);
				g.renderItemDecorations(font, stack, x, y);
			}
		}
	}

	private void drawBusiness(GuiGraphics g) {
		AmusementSnapshot.Facility f = facility();
		shortText(g, f == null ? text("no_facilities")
				: text("selected_facility", selected + 1, coordinates(f)), 42, 63, 224, INK);
		if (!data.isOwner()) {
			wrapped(g, text("business_owner_only"), 12, 94, 284, MUTED);
			return;
		}
		if (f == null || f.parkId() == null) {
			wrapped(g, text("business_unformed"), 12, 94, 284, MUTED);
			return;
		}
		shortText(g, text("park_name"), 12, 83, 284, INK);
		shortText(g, text("opening"), 12, 126, 100, INK);
		shortText(g, text("closing"), 126, 126, 100, INK);
		BusinessDraft draft = businessDraft();
		boolean valid = validHours(draft);
		int start = ParkData.parseClock(draft.opening), end = ParkData.parseClock(draft.closing);
		// Equal times read as all day. If the opening's display string sorts after the closing's,
		// the hours run overnight.
		shortText(g, !valid ? text("invalid_hours") : start == end ? text("hours_allday")
				: ParkData.displayClock(start).compareTo(ParkData.displayClock(end)) > 0 ? text("hours_overnight")
				: text("hours_gameclock"), 12, 167, 284, valid ? MUTED : 0xffb03428);
		shortText(g, text(f.trading() ? "trading_open" : "trading_closed"), 12, 183, 284, INK);
		if (!validName(draft.name)) shortText(g, text("invalid_name"), 12, 198, 284, 0xffb03428);
		else shortText(g, text("hours_hint"), 12, 198, 284, MUTED);
	}

	private void drawGuards(GuiGraphics g) {
		if (data.guards().isEmpty()) {
			wrapped(g, text("no_guards"), 12, 64, 284, MUTED);
			return;
		}
		for (int row = 0; row < 6; ++row) {
			int i = guardPage * 6 + row;
			if (i >= data.guards().size()) break;
			AmusementSnapshot.Guard guard = data.guards().get(i);
			shortText(g, Component.literal(guard.id().toString()), 12, 58 + row * 20, 284, INK);
			// An empty type string or a null position is shown as unloaded.
			Component type = guard.type().isEmpty() ? text("guard_unloaded") : entityName(guard.type());
			Component where = guard.pos() == null ? text("guard_unloaded") : text("guard_position",
					guard.pos().getX(), guard.pos().getY(), guard.pos().getZ());
			shortText(g, Component.empty().append(type).append(" · ").append(where), 12, 68 + row * 20, 284, MUTED);
		}
	}

	private static Component entityName(String id) {
		// Valid ids become entity translation keys; unparsable ids are shown as literal text.
		ResourceLocation key = ResourceLocation.tryParse(id);
		return key == null ? Component.literal(id)
				: Component.translatable("entity." + key.getNamespace() + "." + key.getPath());
	}

	private void drawLists(GuiGraphics g, int mouseX, int mouseY) {
		List<String> values = entries();
		if (values.isEmpty()) shortText(g, text("empty_list"), 12, 88, 224, MUTED);
		for (int row = 0; row < 4; ++row) {
			int i = listPage * 4 + row;
			if (i >= values.size()) break;
			String value = values.get(i);
			shortText(g, Component.literal(value), 12, 87 + row * 20, 224, INK);
			// The 18 px hover band on each 20 px row matches the remove buttons' rows.
			if (mouseX >= left + 12 && mouseX < left + 236 && mouseY >= top + 82 + row * 20
					&& mouseY < top + 100 + row * 20) {
				g.renderTooltip(font, Component.literal(value), mouseX, mouseY);
			}
		}
	}

	private void stockTooltip(GuiGraphics g, int mouseX, int mouseY) {
		int x = mouseX - left - 122, y = mouseY - top - 110;
		// Converts to grid coordinates and skips the 2 px gaps between 16 px cells. For example, x
		// 40 and y 20 give column 2, row 1 and slot stockPage*27+11.
		if (x < 0 || x >= 162 || y < 0 || y >= 54 || x % 18 >= 16 || y % 18 >= 16) return;
		ItemStack stack = stackAt(stockPage * 27 + y / 18 * 9 + x / 18);
		if (!stack.isEmpty()) g.renderTooltip(font, stack, mouseX, mouseY);
	}

	private Button button(int x, int y, int width, Component label, Button.OnPress press) {
		// Positions are relative to the panel's corner, and every button is 18 px tall.
		return addRenderableWidget(Button.builder(label, press).bounds(left + x, top + y, width, 18).build());
	}

	/**
	 * The arrows pass page±1 to the caller's consumer, which stores and rebuilds. They are
	 * disabled at either end, so the consumer never gets an out-of-range page. The middle label is
	 * a disabled button.
	 */
	private void pager(int x, int y, int width, int page, int count, IntConsumer change) {
		Button previous = button(x, y, 20, Component.literal("‹"), b -> change.accept(page - 1));
		Button next = button(x + width - 20, y, 20, Component.literal("›"), b -> change.accept(page + 1));
		previous.active = page > 0;
		next.active = page + 1 < count;
		previous.setTooltip(Tooltip.create(text("previous_page")));
		next.setTooltip(Tooltip.create(text("next_page")));
		button(x + 22, y, width - 44, text("page", page + 1, count), b -> {}).active = false;
	}

	/**
	 * Only scrolls inside the bound panel, where downward movement (negative vertical) goes to the
	 * next page. On Facilities the divider at x 118 splits stock scrolling from facility-list
	 * scrolling.
	 */
	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
		if (vertical == 0 || data.owner() == null || mouseX < left || mouseX >= left + WIDTH
				|| mouseY < top || mouseY >= top + HEIGHT) return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
		int delta = vertical < 0 ? 1 : -1;
		switch (tab) {
			case FACILITIES -> {
				if (mouseX >= left + 118) stockPage = Math.clamp(stockPage + delta, 0, stockPages() - 1);
				else facilityPage = Math.clamp(facilityPage + delta, 0, pages(data.facilities().size(), 4) - 1);
			}
			case GUARDS -> guardPage = Math.clamp(guardPage + delta, 0, pages(data.guards().size(), 6) - 1);
			case LISTS -> listPage = Math.clamp(listPage + delta, 0, pages(entries().size(), 4) - 1);
			case RULES, BUSINESS -> { return super.mouseScrolled(mouseX, mouseY, horizontal, vertical); }
		}
		rebuildWidgets();
		return true;
	}

	private AmusementSnapshot.Facility facility() {
		// Relies on selected staying in range, which the clamping in update and selectBusiness
		// maintains.
		return data.facilities().isEmpty() ? null : data.facilities().get(selected);
	}

	private List<String> entries() { return listKind == 0 ? data.managers() : listKind == 1 ? data.players() : data.entities(); }

	private int stockPages() {
		AmusementSnapshot.Facility f = facility();
		// The page count follows the highest slot number, not the stack count: a highest slot of
		// 30 gives 31 entries and therefore 2 pages.
		return f == null ? 1 : pages(f.inventory().stream().mapToInt(s -> s.slot() + 1).max().orElse(0), 27);
	}

	private ItemStack stackAt(int slot) {
		AmusementSnapshot.Facility f = facility();
		if (f == null) return ItemStack.EMPTY;
		// A linear search; slots with no entry come back as EMPTY.
		for (AmusementSnapshot.Stock stock : f.inventory()) if (stock.slot() == slot) return stock.stack();
		return ItemStack.EMPTY;
	}

	/**
	 * Ceiling division with a floor of 1: 9 entries at 4 per page gives 3 pages, and 0 entries
	 * gives 1.
	 */
	private static int pages(int entries, int size) { return Math.max(1, (entries + size - 1) / size); }

	private static String coordinates(AmusementSnapshot.Facility facility) {
		BlockPos p = facility.pos();
		return p.getX() + ", " + p.getY() + ", " + p.getZ();
	}

	private void shortText(GuiGraphics g, Component text, int x, int y, int maxWidth, int color) {
		// Truncates plain text to the width, so any styling in the component is dropped.
		g.drawString(font, font.plainSubstrByWidth(text.getString(), maxWidth), left + x, top + y, color, false);
	}

	private void wrapped(GuiGraphics g, Component text, int x, int y, int maxWidth, int color) {
		for (FormattedCharSequence line : font.split(text, maxWidth)) {
			// Lines advance by 11 px and stop before passing 16 px above the panel's bottom edge.
			if (y > HEIGHT - 16) break;
			g.drawString(font, line, left + x, top + y, color, false);
			y += 11;
		}
	}

	private static Component text(String suffix, Object... args) {
		// Every key lives under the gui.soldarel.park. prefix.
		return Component.translatable("gui.soldarel.park." + suffix, args);
	}

	/**
	 * The game keeps running while the book is open.
	 */
	@Override public boolean isPauseScreen() { return false; }
}

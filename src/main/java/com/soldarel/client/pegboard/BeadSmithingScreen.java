/*
 * Smithing screen that widens into a decoration editor whenever the template, base or addition
 * slot holds the artwork item or an already decorated stack. The pose is edited through seven
 * number boxes, buttons and axis drags on a 3D preview. Each edit sets pending, and containerTick
 * sends the pose on every second tick while the recipe matches. refreshInputs reloads the pose
 * when the base or art stack changes. renderBg captures the preview's transform matrix so
 * renderGizmo, hitAxis and moveAxis can map pose coordinates to screen pixels and back.
 */
package com.soldarel.client.pegboard;

import com.soldarel.content.pegboard.BeadDecoration;
import com.soldarel.content.pegboard.BeadDecoration.Pose;
import com.soldarel.content.pegboard.BeadSmithingRecipe;
import com.soldarel.content.pegboard.PegboardContent;
import com.soldarel.network.BeadDecorationPayload;
import com.mojang.blaze3d.platform.Lighting;

import java.util.Arrays;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.inventory.SmithingScreen;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.SmithingMenu;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.SmithingRecipeInput;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

public final class BeadSmithingScreen extends SmithingScreen {
	private static final ResourceLocation BG = ResourceLocation.withDefaultNamespace("textures/gui/container/smithing.png");
	/**
	 * Index 0 is scale shown as a percentage, 1 to 3 are position (or start position while
	 * editStart is on), and 4 to 6 are rotation in degrees.
	 */
	private final EditBox[] fields = new EditBox[7];
	private ArmorStand stand;
	private Button anchorButton, viewButton, targetButton, modeButton;
	private Pose pose = BeadDecoration.defaults(ItemStack.EMPTY);
	private ItemStack previousBase = ItemStack.EMPTY, previousArt = ItemStack.EMPTY;
	/**
	 * updating mutes readFields while boxes are filled from code. pending marks a pose change not
	 * yet sent. ready means the bead recipe matches and the input is not a cutting case. editStart
	 * points the position boxes and the gizmo at the start coordinates.
	 */
	private boolean updating, pending, wearView, ready, expanded, editStart;
	/**
	 * gizmoMode 0 moves, 1 rotates and 2 scales, as applied in moveAxis. axisDrag is the index of
	 * the gizmo axis being dragged, or -1.
	 */
	private int gizmoMode, axisDrag = -1;
	/**
	 * Set through the rendering hook during each expanded renderBg, and reset to null first, so it
	 * stays null when nothing was drawn.
	 */
	private Matrix4f previewMatrix;
	private Vector3f gizmoOrigin;
	/**
	 * axisUnits holds the on-screen vector for one pose unit along each axis, with depth dropped.
	 * axisEnds holds the 24-pixel end points drawn and hit-tested.
	 */
	private final Vector3f[] axisUnits = new Vector3f[3], axisEnds = new Vector3f[3];
	private float yaw = -25f, pitch = 12f, zoom = 1f, panX, panY;
	/**
	 * drag is the mouse button of a camera drag: 0 orbits, any other button pans. ticks paces
	 * send.
	 */
	private int drag = -1, ticks;

	public BeadSmithingScreen(SmithingMenu menu, Inventory inventory, Component title) {
		super(menu, inventory, title);
	}

	private Component tr(String key) {
		return Component.translatable("screen.soldarel.decoration." + key);
	}

	private int panelX() {
		// The editor panel starts 4 pixels past the 176-wide vanilla background.
		return leftPos + 180;
	}

	private int panelW() {
		// With imageWidth 372 the panel is 188 wide and ends at leftPos + 368, leaving a 4-pixel
		// right margin.
		return imageWidth - 184;
	}

	public boolean editorVisible() {
		return expanded;
	}

	private boolean wantsEditor() {
		for (int i = 0; i < 3; i++) {
			ItemStack stack = menu.getSlot(i).getItem();
			if (stack.is(PegboardContent.ARTWORK.get()) || BeadDecoration.has(stack))
				return true;
		}
		return false;
	}

	@Override
	protected void init() {
		// Layout is chosen here, so containerTick rebuilds the widgets whenever wantsEditor no
		// longer agrees with expanded.
		expanded = wantsEditor();
		// Capped at width - 8 so narrow windows still fit, e.g. a 300-pixel screen gives 292.
		imageWidth = expanded ? Math.min(372, width - 8) : 176;
		imageHeight = expanded ? 224 : 166;
		// Widget and drag references are cleared because a rebuild discards the old widgets before
		// this runs again.
		Arrays.fill(fields, null);
		modeButton = targetButton = viewButton = anchorButton = null;
		axisDrag = drag = -1;
		previewMatrix = null;
		gizmoOrigin = null;
		// Unregistering first keeps repeated init calls from stacking slot listeners if super.init
		// registers one.
		menu.removeSlotListener(this);
		super.init();
		if (!expanded) {
			pending = ready = false;
			return;
		}
		stand = new ArmorStand(minecraft.level, 0, 0, 0);
		stand.setNoBasePlate(true);
		stand.setShowArms(true);
		// Three columns with 4-pixel gaps, e.g. w = 174 gives col = 55.
		int x = panelX() + 7, w = panelW() - 14, col = (w - 8) / 3;
		fields[0] = box(x, topPos + 124, col, "scale");
		anchorButton = addRenderableWidget(Button.builder(Component.empty(), b -> {
			// The anchor cycles through 0 to 6 and wraps back to 0.
			pose = new Pose(pose.scale(), pose.x(), pose.y(), pose.z(), pose.rx(), pose.ry(), pose.rz(), (pose.anchor() + 1) % 7, pose.startX(), pose.startY(), pose.startZ());
			pending = true;
			anchorButton.setMessage(tr("anchor." + pose.anchor()));
		}).bounds(x + col + 4, topPos + 123, w - col - 4, 18).build());
		for (int i = 0; i < 3; i++) {
			fields[i + 1] = box(x + i * (col + 4), topPos + 151, col, "position");
			fields[i + 4] = box(x + i * (col + 4), topPos + 179, col, "rotation");
		}
		viewButton = addRenderableWidget(Button.builder(tr("view.item"), b -> {
			wearView = !wearView;
			updateViewLabel();
		}).bounds(x, topPos + 199, w / 2 - 2, 18).build());
		addRenderableWidget(Button.builder(tr("reset"), b -> {
			// Reset takes the defaults for the current base stack and also restores the camera.
			pose = BeadDecoration.defaults(menu.getSlot(1).getItem());
			fillFields();
			pending = true;
			yaw = -25f;
			pitch = 12f;
			zoom = 1f;
			panY = panX = 0f;
		}).bounds(x + w / 2 + 2, topPos + 199, w / 2 - 2, 18).tooltip(Tooltip.create(tr("reset.tip"))).build());
		// The start target only has a position, so switching to it forces move mode.
		targetButton = addRenderableWidget(Button.builder(tr(editStart ? "target.start" : "target.art"), b -> {
			editStart = !editStart;
			if (editStart)
				gizmoMode = 0;
			b.setMessage(tr(editStart ? "target.start" : "target.art"));
			modeButton.setMessage(tr("mode." + gizmoMode));
			fillFields();
		}).bounds(leftPos + 8, topPos + 174, 78, 18).build());
		modeButton = addRenderableWidget(Button.builder(tr("mode." + gizmoMode), b -> {
			// While editing the start position the mode stays locked at 0.
			gizmoMode = editStart ? 0 : (gizmoMode + 1) % 3;
			b.setMessage(tr("mode." + gizmoMode));
		}).bounds(leftPos + 90, topPos + 174, 78, 18).build());
		// Emptying the remembered stacks makes refreshInputs treat the inputs as changed and load
		// the pose.
		previousBase = previousArt = ItemStack.EMPTY;
		refreshInputs();
		fillFields();
	}

	private EditBox box(int x, int y, int w, String label) {
		EditBox edit = new EditBox(font, x, y, w, 16, tr(label));
		edit.setMaxLength(8);
		// Allows an optional minus, up to three integer digits and up to three decimals. Partial
		// text such as "-" or "." passes here but fails parsing in readFields.
		edit.setFilter(s -> s.matches("-?\\d{0,3}(\\.\\d{0,3})?"));
		edit.setResponder(s -> readFields());
		addRenderableWidget(edit);
		return edit;
	}

	private void fillFields() {
		updating = true;
		// Scale is shown times 100, e.g. 0.5 appears as "50.0".
		float[] values = { pose.scale() * 100f, editStart ? pose.startX() : pose.x(), editStart ? pose.startY() : pose.y(), editStart ? pose.startZ() : pose.z(), pose.rx(), pose.ry(), pose.rz() };
		for (int i = 0; i < values.length; i++)
			if (fields[i] != null)
				fields[i].setValue(String.format(java.util.Locale.ROOT, "%.1f", values[i]));
		if (anchorButton != null)
			anchorButton.setMessage(tr("anchor." + pose.anchor()));
		updating = false;
	}

	private void readFields() {
		// Returns until all seven boxes exist, since the loop below reads each one.
		if (updating || fields[6] == null)
			return;
		try {
			float[] parsed = new float[7];
			for (int i = 0; i < parsed.length; i++) {
				parsed[i] = Float.parseFloat(fields[i].getValue());
			}
			// The three position boxes feed either the art position or the start position. The
			// other set is kept from the current pose.
			Pose candidate = new Pose(parsed[0] / 100f, editStart ? pose.x() : parsed[1], editStart ? pose.y() : parsed[2], editStart ? pose.z() : parsed[3], parsed[4], parsed[5], parsed[6], pose.anchor(), editStart ? parsed[1] : pose.startX(), editStart ? parsed[2] : pose.startY(), editStart ? parsed[3] : pose.startZ());
			if (candidate.valid()) {
				pose = candidate;
				pending = true;
				for (EditBox f : fields)
					f.setTextColor(0xFFFFFF);
			} else {
				// An invalid candidate tints every box and leaves the pose unchanged. Text that
				// fails to parse changes neither the pose nor the colors.
				for (EditBox f : fields)
					f.setTextColor(0xFF7777);
			}
		} catch (NumberFormatException ignored) {
		}
	}

	private void refreshInputs() {
		if (!expanded)
			return;
		ItemStack base = menu.getSlot(1).getItem(), art = menu.getSlot(2).getItem();
		// Compares by item and components. Copies are kept so later changes to the slot stacks do
		// not alter the comparison.
		if (!ItemStack.isSameItemSameComponents(base, previousBase) || !ItemStack.isSameItemSameComponents(art, previousArt)) {
			previousBase = base.copy();
			previousArt = art.copy();
			pose = BeadDecoration.has(base) ? BeadDecoration.pose(base) : BeadDecoration.defaults(base);
			// A freshly loaded pose is not a user edit, so it is not sent back.
			pending = false;
			fillFields();
			// Armor, elytra and backpacks open in the worn view by default.
			wearView = base.getItem() instanceof ArmorItem || base.is(Items.ELYTRA) || BeadDecoration.backpack(base);
			updateViewLabel();
		}
		SmithingRecipeInput input = new SmithingRecipeInput(menu.getSlot(0).getItem(), base, art);
		ready = !BeadSmithingRecipe.cutting(input) && new BeadSmithingRecipe().matches(input, minecraft.level);
		// Boxes and the anchor button are locked while the recipe is not ready.
		for (EditBox f : fields)
			if (f != null)
				f.setEditable(ready);
		if (anchorButton != null)
			anchorButton.active = ready;
	}

	private void updateViewLabel() {
		if (viewButton != null)
			viewButton.setMessage(tr(wearView ? "view.worn" : "view.item"));
	}

	private void send() {
		if (pending && ready) {
			// Sent with the container id and a fingerprint of the menu contents, then pending is
			// cleared so the same pose is not sent again.
			PacketDistributor.sendToServer(new BeadDecorationPayload(menu.containerId, BeadDecoration.fingerprint(menu, minecraft.level.registryAccess()), pose));
			pending = false;
		}
	}

	@Override
	public void containerTick() {
		super.containerTick();
		if (wantsEditor() != expanded)
			rebuildWidgets();
		refreshInputs();
		// Every second client tick, so at the usual 20 ticks per second at most 10 packets go out
		// each second.
		if (++ticks % 2 == 0)
			send();
	}

	private ItemStack preview() {
		// Repositions an already decorated base, attaches new art when ready, and otherwise shows
		// the result slot or the bare base.
		SmithingRecipeInput input = new SmithingRecipeInput(menu.getSlot(0).getItem(), menu.getSlot(1).getItem(), menu.getSlot(2).getItem());
		if (ready && BeadSmithingRecipe.adjusting(input))
			return BeadDecoration.reposition(input.base(), pose);
		if (ready)
			return BeadDecoration.attach(input.base(), input.addition(), pose, input.template());
		return menu.getSlot(3).hasItem() ? menu.getSlot(3).getItem() : menu.getSlot(1).getItem();
	}

	private void equipStand(ItemStack stack) {
		for (EquipmentSlot slot : EquipmentSlot.values())
			stand.setItemSlot(slot, ItemStack.EMPTY);
		// Armor goes to its own slot, backpacks and elytra to the chest, and anything else to the
		// main hand.
		EquipmentSlot slot = stack.getItem() instanceof net.minecraft.world.item.ArmorItem armor ? armor.getEquipmentSlot() : BeadDecoration.backpack(stack) || stack.is(Items.ELYTRA) ? EquipmentSlot.CHEST : EquipmentSlot.MAINHAND;
		stand.setItemSlot(slot, stack);
		stand.yBodyRot = 180f;
		stand.setYRot(180f);
		stand.yHeadRot = stand.yHeadRotO = 180f;
	}

	@Override
	protected void renderBg(GuiGraphics g, float partial, int mx, int my) {
		if (!expanded) {
			super.renderBg(g, partial, mx, my);
			return;
		}
		// The vanilla background keeps its 176 by 166 size even though the expanded image is 224
		// tall.
		g.blit(BG, leftPos, topPos, 0, 0, 176, 166);
		this.renderErrorIcon(g, leftPos, topPos);
		int px = panelX(), pw = panelW();
		panel(g, px, topPos, pw, 224);
		g.drawString(font, tr("title"), px + 7, topPos + 7, 0x404040, false);
		g.fill(px + 6, topPos + 22, px + pw - 6, topPos + 106, 0xFF373737);
		g.fill(px + 7, topPos + 23, px + pw - 7, topPos + 105, 0xFF000000);
		g.drawString(font, tr("scale"), px + 7, topPos + 113, 0x404040, false);
		g.drawString(font, tr(editStart ? "start" : "position"), px + 7, topPos + 140, 0x404040, false);
		g.drawString(font, tr("rotation"), px + 7, topPos + 168, 0x404040, false);
		g.drawWordWrap(font, tr("gizmo.tip"), leftPos + 8, topPos + 198, 160, 0xDDDDDD);
		previewMatrix = null;
		gizmoOrigin = null;
		ItemStack stack = preview();
		if (!stack.isEmpty()) {
			// Flushing before the scissor keeps earlier draws from being clipped to the preview
			// box.
			g.flush();
			g.enableScissor(px + 7, topPos + 23, px + pw - 7, topPos + 105);
			float cx = px + pw * 0.5f + panX, cy = topPos + 66 + panY;
			// The hook receives the matrix the decoration renderer uses, which the gizmo needs.
			// The finally block clears it so later renders do not overwrite previewMatrix.
			BeadDecorationRendering.previewTransform = matrix -> previewMatrix = matrix;
			try {
				if (wearView) {
					equipStand(stack);
					Quaternionf rotation = new Quaternionf().rotationZ((float) Math.PI).rotateX((float) Math.toRadians(pitch)).rotateY((float) Math.toRadians(yaw));
					InventoryScreen.renderEntityInInventory(g, cx, cy + 36 * zoom, 39 * zoom, new Vector3f(), rotation, null, stand);
				} else {
					g.pose().pushPose();
					g.pose().translate(cx, cy, 180);
					// Negative Y scale turns model up into screen up, since GUI y grows downward.
					g.pose().scale(56 * zoom, -56 * zoom, 56 * zoom);
					g.pose().mulPose(new Quaternionf().rotationXYZ((float) Math.toRadians(pitch), (float) Math.toRadians(yaw), 0));
					com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
					Lighting.setupFor3DItems();
					if (BeadDecoration.backpack(stack))
						g.pose().mulPose(new Quaternionf().rotationY((float) Math.PI));
					minecraft.getItemRenderer().renderStatic(stack, BeadDecoration.backpack(stack) ? ItemDisplayContext.FIXED : ItemDisplayContext.NONE, 15728880, OverlayTexture.NO_OVERLAY, g.pose(), g.bufferSource(), minecraft.level, 0);
					g.flush();
					g.pose().popPose();
				}
			} finally {
				BeadDecorationRendering.previewTransform = null;
			}
			// Flushed again so the gizmo lines are drawn over the finished item, still inside the
			// scissor.
			g.flush();
			renderGizmo(g, mx, my);
			g.flush();
			g.disableScissor();
			Lighting.setupFor3DItems();
		}
		if (!ready)
			g.drawWordWrap(font, tr(BeadSmithingRecipe.cutting(new SmithingRecipeInput(menu.getSlot(0).getItem(), menu.getSlot(1).getItem(), menu.getSlot(2).getItem())) ? "cutting" : "waiting"), px + 10, topPos + 28, pw - 20, 0xFFFFFF);
	}

	private static void panel(GuiGraphics g, int x, int y, int w, int h) {
		g.fill(x, y, x + w, y + h, 0xFF373737);
		g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFFC6C6C6);
		g.fill(x + 2, y + 2, x + w - 3, y + 4, -1);
		g.fill(x + 2, y + 2, x + 4, y + h - 3, -1);
		g.fill(x + 3, y + h - 4, x + w - 2, y + h - 2, 0xFF555555);
		g.fill(x + w - 4, y + 3, x + w - 2, y + h - 2, 0xFF555555);
	}

	private boolean inPreview(double x, double y) {
		return expanded && x >= panelX() + 7 && x < panelX() + panelW() - 7 && y >= topPos + 23 && y < topPos + 105;
	}

	@Override
	public void render(GuiGraphics g, int mx, int my, float partial) {
		super.render(g, mx, my, partial);
	}

	@Override
	public boolean mouseClicked(double x, double y, int button) {
		refreshInputs();
		send();
		// A left click near a gizmo axis starts an axis drag, only when ready and nothing is
		// carried.
		if (button == 0 && ready && inPreview(x, y) && menu.getCarried().isEmpty()) {
			axisDrag = hitAxis(x, y);
			if (axisDrag >= 0) {
				setFocused(null);
				return true;
			}
		}
		// Any other click inside the preview starts a camera drag with that button, so it never
		// reaches the slots.
		if (inPreview(x, y) && menu.getCarried().isEmpty()) {
			drag = button;
			setFocused(null);
			return true;
		}
		return super.mouseClicked(x, y, button);
	}

	@Override
	public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
		if (axisDrag >= 0) {
			moveAxis((float) dx, (float) dy);
			return true;
		}
		if (drag >= 0) {
			if (drag == 0) {
				yaw += (float) dx;
				// Pitch is clamped to ±85 degrees, while yaw is left unbounded.
				pitch = Mth.clamp(pitch + (float) dy, -85f, 85f);
			} else {
				panX += (float) dx;
				panY += (float) dy;
			}
			return true;
		}
		return super.mouseDragged(x, y, button, dx, dy);
	}

	@Override
	public boolean mouseReleased(double x, double y, int button) {
		if (axisDrag >= 0) {
			axisDrag = -1;
			send();
			return true;
		}
		if (drag >= 0) {
			drag = -1;
			return true;
		}
		return super.mouseReleased(x, y, button);
	}

	@Override
	public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
		if (inPreview(x, y)) {
			// Each scroll notch multiplies zoom by 1.12, e.g. two notches from 1 give about 1.254,
			// kept within 0.25 to 4.
			zoom = Mth.clamp(zoom * (float) Math.pow(1.12, vertical), 0.25f, 4f);
			return true;
		}
		return super.mouseScrolled(x, y, horizontal, vertical);
	}

	@Override
	public boolean keyPressed(int key, int scan, int modifiers) {
		for (EditBox field : fields) {
			if (field != null && field.isFocused()) {
				// Escape skips the focused box and falls through to the default handling.
				if (key == GLFW.GLFW_KEY_ESCAPE)
					continue;
				if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
					// Enter sends the pending pose right away and drops focus.
					send();
					setFocused(null);
					return true;
				}
				// Other keys stay with the focused box whenever it can take input, so they never
				// reach the screen's own key handling.
				return field.keyPressed(key, scan, modifiers) || field.canConsumeInput();
			}
		}
		return super.keyPressed(key, scan, modifiers);
	}

	private void renderGizmo(GuiGraphics g, int mx, int my) {
		if (!ready || previewMatrix == null)
			return;
		// The pose position is divided by 16 to map into the preview's model space.
		Vector3f origin = new Vector3f(editStart ? pose.startX() : pose.x(), editStart ? pose.startY() : pose.y(), editStart ? pose.startZ() : pose.z()).div(16f);
		gizmoOrigin = previewMatrix.transformPosition(origin, new Vector3f());
		int[] colors = { 0xFFFF5555, 0xFF55FF55, 0xFF5599FF };
		for (int i = 0; i < 3; i++) {
			Vector3f step = new Vector3f();
			step.setComponent(i, 1f / 16f);
			Vector3f unit = previewMatrix.transformDirection(step, new Vector3f());
			// Dropping depth makes length() the on-screen length of one pose unit.
			unit.z = 0;
			axisUnits[i] = unit;
			float size = unit.length();
			// Each end point sits 24 pixels from the origin. An axis that is almost zero gets no
			// offset, which avoids dividing by a near-zero length.
			axisEnds[i] = new Vector3f(gizmoOrigin).add(new Vector3f(unit).mul(size < 0.01f ? 0 : 24 / size));
		}
		int hover = hitAxis(mx, my);
		g.pose().pushPose();
		// Raised to depth 400 so the gizmo draws above the rendered item.
		g.pose().translate(0, 0, 400);
		for (int i = 0; i < 3; i++) {
			// Axes shorter than 0.2 pixels per unit point nearly at the viewer and are skipped.
			// hitAxis uses the same rule.
			if (axisUnits[i].length() < 0.2f)
				continue;
			Vector3f end = axisEnds[i];
			int color = axisDrag == i || hover == i ? 0xFFFFFF55 : colors[i];
			// Each axis is drawn as 25 small squares stepped from the origin to the end.
			for (int s = 0; s <= 24; s++) {
				int x = Math.round(Mth.lerp(s / 24f, gizmoOrigin.x, end.x));
				int y = Math.round(Mth.lerp(s / 24f, gizmoOrigin.y, end.y));
				g.fill(x - 1, y - 1, x + 1, y + 1, color);
			}
			g.fill((int) end.x - 2, (int) end.y - 2, (int) end.x + 3, (int) end.y + 3, color);
			g.drawString(font, "XYZ".substring(i, i + 1), (int) end.x + 3, (int) end.y - 4, color, false);
		}
		g.fill((int) gizmoOrigin.x - 2, (int) gizmoOrigin.y - 2, (int) gizmoOrigin.x + 3, (int) gizmoOrigin.y + 3, -1);
		g.pose().popPose();
	}

	private int hitAxis(double x, double y) {
		if (gizmoOrigin == null)
			return -1;
		int best = -1;
		// The threshold 36 is a squared distance, so a hit must be within 6 pixels of an axis.
		double distance = 36;
		for (int i = 0; i < 3; i++) {
			if (axisUnits[i] == null || axisUnits[i].length() < 0.2f)
				continue;
			Vector3f end = axisEnds[i];
			double dx = end.x - gizmoOrigin.x, dy = end.y - gizmoOrigin.y;
			// Projects the cursor onto the axis segment. The lower clamp of 0.18 means clicks
			// right at the origin measure against a point about 4 pixels out, not the shared
			// origin.
			double t = Mth.clamp(((x - gizmoOrigin.x) * dx + (y - gizmoOrigin.y) * dy) / (dx * dx + dy * dy), 0.18, 1);
			double d = Math.pow(x - gizmoOrigin.x - t * dx, 2) + Math.pow(y - gizmoOrigin.y - t * dy, 2);
			if (d < distance) {
				distance = d;
				best = i;
			}
		}
		return best;
	}

	private void moveAxis(float dx, float dy) {
		Vector3f unit = axisUnits[axisDrag];
		if (unit == null || unit.lengthSquared() < 0.04f)
			return;
		// Projects the mouse delta onto the axis and converts it to pose units, e.g. unit (4, 0)
		// and dx = 8 give 8 * 4 / 16 = 2.
		float pixels = (dx * unit.x + dy * unit.y) / unit.lengthSquared();
		float[] pos = { editStart ? pose.startX() : pose.x(), editStart ? pose.startY() : pose.y(), editStart ? pose.startZ() : pose.z() };
		float[] rot = { pose.rx(), pose.ry(), pose.rz() };
		float scale = pose.scale();
		// Move clamps position to ±32. Rotate turns 5 degrees per unit and wraps. Scale changes by
		// 0.02 per unit within 0.05 to 2.
		if (gizmoMode == 0)
			pos[axisDrag] = Mth.clamp(pos[axisDrag] + pixels, -32, 32);
		else if (gizmoMode == 1)
			rot[axisDrag] = Mth.wrapDegrees(rot[axisDrag] + pixels * 5f);
		else
			scale = Mth.clamp(scale + pixels * 0.02f, 0.05f, 2f);
		pose = new Pose(scale, editStart ? pose.x() : pos[0], editStart ? pose.y() : pos[1], editStart ? pose.z() : pos[2], rot[0], rot[1], rot[2], pose.anchor(), editStart ? pos[0] : pose.startX(), editStart ? pos[1] : pose.startY(), editStart ? pos[2] : pose.startZ());
		// fillFields runs with updating set, so the boxes change without readFields rebuilding the
		// pose from the rounded text.
		fillFields();
		pending = true;
	}
}

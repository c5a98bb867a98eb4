/*
 * Extends the vanilla sign editing screen with a pencil canvas, which appears once an Open payload
 * arrives for this sign's position and face. A button switches between text and pencil modes. In
 * pencil mode, typed characters and the sign's text-editing keys are kept away from the text. The
 * preview paints the canvas image during a session and the sign's stored drawing otherwise. When
 * the screen is removed it sends a Finish payload with the session token, the new image only if
 * Done was accepted and the image changed, and whether the lines changed.
 */
package com.soldarel.mixin;

import com.soldarel.client.pencil.SignDrawingCanvas;
import com.soldarel.client.pencil.SignDrawingEditor;
import com.soldarel.content.pencil.SignDrawing;
import com.soldarel.network.SignDrawingPayloads;

import java.util.Arrays;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractSignEditScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractSignEditScreen.class)
public abstract class PencilSignScreenMixin extends Screen implements SignDrawingEditor {
    @Shadow @Final private SignBlockEntity sign;
    @Shadow @Final private boolean isFrontText;
    @Shadow @Final private String[] messages;
    @Shadow private boolean isValid() {
        throw new AssertionError();
    }

    @Unique private SignDrawingPayloads.Open soldarel$open;
    @Unique private SignDrawingCanvas soldarel$canvas;
    /**
     * Snapshot of the lines from the first init, compared on removal to decide whether the text
     * changed.
     */
    @Unique private String[] soldarel$originalLines;
    /**
     * Set only by onClose; once true, a later onDone is not counted as confirmed.
     */
    @Unique private boolean soldarel$discard;
    @Unique private boolean soldarel$done;

    protected PencilSignScreenMixin(Component title) {
        super(title);
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void soldarel$initDrawing(CallbackInfo ci) {
        // The null check keeps the first snapshot when init runs again for the same screen, so
        // lines edited earlier still count as changes.
        if (soldarel$originalLines == null) {
            soldarel$originalLines = Arrays.copyOf(this.messages, this.messages.length);
        }
        // A canvas that already exists gets its widgets added again whenever init rebuilds the
        // screen.
        if (soldarel$canvas != null) soldarel$addDrawingControls();
    }

    @Override
    public void soldarel$startDrawing(SignDrawingPayloads.Open open) {
        // Ignores a second Open for the same screen and any Open for another position or the other
        // face.
        if (soldarel$open != null || !open.pos().equals(this.sign.getBlockPos()) || open.front() != this.isFrontText) {
            return;
        }

        soldarel$open = open;
        // The canvas starts from the image the server sent, which is also the baseline for the
        // change check on removal.
        soldarel$canvas = new SignDrawingCanvas(open.original());
        soldarel$addDrawingControls();
    }

    @Unique
    private void soldarel$addDrawingControls() {
        this.addWidget(soldarel$canvas);
        // The mode button spans centre minus 100 to minus 2, and the eraser spans centre plus 2 to
        // plus 100, leaving a 4-pixel gap between them.
        int y = this.height / 4 + 120;
        Button eraser = soldarel$canvas.createEraserButton(this.width / 2 + 2, y, 98);
        // The eraser's visibility follows the canvas, both when created here and on every toggle
        // below.
        eraser.visible = soldarel$canvas.visible;
        this.addRenderableWidget(Button.builder(
                soldarel$modeLabel(),
                button -> {
                    soldarel$canvas.visible = !soldarel$canvas.visible;
                    eraser.visible = soldarel$canvas.visible;
                    button.setMessage(soldarel$modeLabel());
                }
            ).bounds(this.width / 2 - 100, y, 98, 20).build()
        );
        this.addRenderableWidget(eraser);
    }

    @Unique
    private Component soldarel$modeLabel() {
        // The label names the mode the button switches to: while the canvas is visible it reads
        // Text.
        return soldarel$canvas.visible
                ? Component.translatableWithFallback("gui.soldarel.sign.text", "Text")
                : Component.translatableWithFallback("gui.soldarel.sign.pencil", "Pencil");
    }

    @Inject(method = "renderSignText", at = @At("TAIL"))
    private void soldarel$paint(GuiGraphics graphics, CallbackInfo ci) {
        int width = this.sign.getMaxTextLineWidth();
        int height = 4 * this.sign.getTextLineHeight();
        // The canvas is fitted to the preview before painting, so its image and input line up with
        // the area drawn this frame.
        if (soldarel$canvas != null) soldarel$canvas.fitToPreview(graphics, width, height);

        SignDrawing image = soldarel$canvas == null
                ? SignDrawing.get(this.sign, this.isFrontText)
                : soldarel$canvas.image();
        SignDrawingCanvas.paint(graphics, image, width, height);
    }

    @Inject(method = "charTyped", at = @At("HEAD"), cancellable = true)
    private void soldarel$ignoreTyping(char key, int modifiers, CallbackInfoReturnable<Boolean> cir) {
        // Returning true marks the character as handled, so it never reaches the sign text.
        if (soldarel$canvas != null && soldarel$canvas.visible) cir.setReturnValue(true);
    }

    @Inject(method = "render", at = @At("TAIL"))
    private void soldarel$drawCursor(GuiGraphics graphics, int mouseX, int mouseY, float tick, CallbackInfo ci) {
        if (soldarel$canvas != null) soldarel$canvas.render(graphics, mouseX, mouseY, tick);
    }

    @Inject(method = "keyPressed", at = @At("HEAD"), cancellable = true)
    private void soldarel$drawingKeys(int key, int scan, int modifiers, CallbackInfoReturnable<Boolean> cir) {
        // While drawing, skip the sign's text editing keys and fall back to the plain screen handling.
        if (soldarel$canvas != null && soldarel$canvas.visible) {
            // Keys that Screen itself handles, such as Escape, still work while drawing.
            cir.setReturnValue(super.keyPressed(key, scan, modifiers));
        }
    }

    @Inject(method = "onClose", at = @At("HEAD"))
    private void soldarel$discardOnEscape(CallbackInfo ci) { soldarel$discard = true; }

    @Inject(method = "onDone", at = @At("HEAD"))
    private void soldarel$confirm(CallbackInfo ci) { soldarel$done = !soldarel$discard && this.isValid(); }

    @Inject(method = "removed", at = @At("HEAD"), cancellable = true)
    private void soldarel$finishDrawing(CallbackInfo ci) {
        var connection = this.minecraft.getConnection();
        // Without a session or a connection, vanilla removal runs unchanged and no Finish is sent.
        if (soldarel$open == null || connection == null) return;

        boolean textChanged = !Arrays.equals(soldarel$originalLines, this.messages);
        SignDrawing image = soldarel$canvas.image();
        // An empty Optional means "no drawing change": it is sent when Done was not accepted or
        // when the image equals the server's original.
        Optional<SignDrawing> changed = soldarel$done && !image.equals(soldarel$open.original())
                ? Optional.of(image)
                : Optional.empty();
        PacketDistributor.sendToServer(new SignDrawingPayloads.Finish(
                this.sign.getBlockPos(),
                soldarel$open.token(),
                changed,
                textChanged
        ));
        // When the lines match the snapshot, the rest of vanilla removal is skipped; it runs only
        // when the text changed.
        if (!textChanged) ci.cancel();
    }
}

/*
 * Runs the client side of playing the melodica, with all state held in static fields shared by the
 * render, input and tick hooks. Horizontal mouse movement slides the instrument across ten holes,
 * mouse buttons choose blow or draw, and number and function keys pick notes directly. Each client
 * tick turns the held input into a MIDI note, drives a local continuous tone and sends the note to
 * the server. It also draws the first-person instrument and hands and a HUD range bar. When a
 * performance ends, it stops all sounds after a short delay and restarts the persistent ones.
 */
package com.soldarel.client;

import com.soldarel.Soldarel;
import com.soldarel.mixin.SoundEngineAccessor;
import com.soldarel.mixin.SoundManagerAccessor;
import com.soldarel.network.SoldarelNetwork;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

public final class MelodicaClientEffects {
    private static final float MAX_SLIDE_DISTANCE = 0.42f;
    private static final float DEFAULT_SLIDE_SENSITIVITY = 0.0035f;
    private static final ResourceLocation MELODICA_NOTE_MARKER = Soldarel.id("textures/gui/melodica_note.png");
    private static final int EXPERIENCE_BAR_WIDTH = 182;
    private static final int RANGE_BAR_HEIGHT = 8;
    /**
     * Packed ARGB colors indexed by hole minus one, so index 0 colors hole 1 and index 9 colors
     * hole 10.
     */
    private static final int[] HOLE_COLORS = {
            -9218651, -11567165, -12868447, -9392556, -3819454,
            -2061767, -2598064, -4828285, -7709507, -11105072
    };

    /**
     * Horizontal instrument offset, kept within plus or minus MAX_SLIDE_DISTANCE; currentHole
     * derives the selected hole from it.
     */
    private static float slideOffset;
    /**
     * Set by exitPlaying so isPlaying turns false at once, before the server clears the singing
     * component; clientTick resets it once the item is no longer singing.
     */
    private static boolean locallyExited;
    /**
     * The three nonces are pre-incremented before each packet, so every payload of a kind carries
     * a new value.
     */
    private static int exitNonce;
    private static int noteNonce;
    private static int pastCompletionNonce;
    private static int lastBroadcastMidiNote = Integer.MIN_VALUE;
    private static boolean toneBroadcastActive;
    /**
     * Only its parity is read; it alternates the vibrato phase on each tick while vibrato is
     * active.
     */
    private static int vibratoStep;
    private static boolean blowHeld;
    private static boolean drawHeld;
    /**
     * -1 when no breath button is held, 0 for blow (button 0), 1 for draw (button 1).
     */
    private static int mostRecentInput = -1;
    /**
     * Integer.MIN_VALUE means no shortcut key is sounding a note.
     */
    private static int shortcutMidiNote = Integer.MIN_VALUE;
    /**
     * Blocks onToggleRequested from starting a new performance until clientTick sees the item stop
     * singing after an exit.
     */
    private static boolean awaitingExitSync;
    private static boolean noteGuideVisible = true;
    private static MelodicaToneEngine continuousTone;
    private static final int AUDIO_RECOVERY_DELAY_TICKS = 4;
    /**
     * Ticks left before performAudioRecovery runs; -1 means no recovery is pending.
     */
    private static int audioRecoveryTicks = -1;
    /**
     * isPlaying from the previous clientTick, used to detect the tick on which a performance ends.
     */
    private static boolean performanceWasActive;
    private static final SoundEvent HARMONICA_ATTACK = SoundEvent.createVariableRangeEvent(Soldarel.id("melodica_harmonica"));

    private MelodicaClientEffects() {
    }

    /**
     * While playing, both vanilla hand renders are cancelled: the off-hand event draws nothing,
     * and the main-hand event draws the melodica and both arms in one shared pose.
     */
    public static void renderHand(RenderHandEvent event) {
        if (!isPlaying()) {
            return;
        }
        if (event.getHand() == InteractionHand.OFF_HAND) {
            event.setCanceled(true);
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.player.isInvisible()) {
            event.setCanceled(true);
            return;
        }

        AbstractClientPlayer player = minecraft.player;
        PlayerRenderer renderer = (PlayerRenderer) (Object) minecraft.getEntityRenderDispatcher().getRenderer(player);
        PoseStack poseStack = event.getPoseStack();
        poseStack.pushPose();
        MelodicaItemRenderer.INSTANCE.renderPlayingFirstPerson(
                event.getItemStack(), poseStack, event.getMultiBufferSource(), event.getPackedLight(), slideOffset
        );
        renderPlayingHand(poseStack, event, renderer, player, HumanoidArm.RIGHT);
        renderPlayingHand(poseStack, event, renderer, player, HumanoidArm.LEFT);
        poseStack.popPose();
        event.setCanceled(true);
    }

    /**
     * The push/pop pair keeps each arm's transforms separate, so the left arm starts from the same
     * outer pose as the right. Translating by slideOffset first makes the hands follow the
     * instrument, and side mirrors the Z rotation and X offset for the left arm.
     */
    private static void renderPlayingHand(
            PoseStack poseStack,
            RenderHandEvent event,
            PlayerRenderer renderer,
            AbstractClientPlayer player,
            HumanoidArm arm
    ) {
        poseStack.pushPose();
        float side = arm == HumanoidArm.RIGHT ? 1.0f : -1.0f;
        poseStack.translate(slideOffset, -0.18f, -0.72f);
        poseStack.mulPose(Axis.YP.rotationDegrees(90.0f));
        poseStack.mulPose(Axis.YP.rotationDegrees(92.0f));
        poseStack.mulPose(Axis.XP.rotationDegrees(45.0f));
        poseStack.mulPose(Axis.ZP.rotationDegrees(side * -41.0f));
        poseStack.translate(side * 0.30f, -1.10f, 0.045f);
        if (arm == HumanoidArm.RIGHT) {
            renderer.renderRightHand(poseStack, event.getMultiBufferSource(), event.getPackedLight(), player);
        } else {
            renderer.renderLeftHand(poseStack, event.getMultiBufferSource(), event.getPackedLight(), player);
        }
        poseStack.popPose();
    }

    /**
     * True only while the main-hand item is the melodica, its singing component is exactly TRUE
     * and the player has not exited locally. A missing component counts as not singing.
     */
    public static boolean isPlaying() {
        Minecraft minecraft = Minecraft.getInstance();
        return !locallyExited
                && minecraft.player != null
                && minecraft.player.getMainHandItem().is(Soldarel.MELODICA.get())
                && Boolean.TRUE.equals(minecraft.player.getMainHandItem()
                .get(Soldarel.MELODICA_SINGING.get()));
    }

    /**
     * Movement is ignored outside a performance. The result is clamped, so pushing past either end
     * keeps the offset there.
     */
    public static void consumeMouseMovement(double deltaX) {
        if (isPlaying()) {
            slideOffset = Mth.clamp(
                    slideOffset + (float) deltaX * slideSensitivity(),
                    -MAX_SLIDE_DISTANCE,
                    MAX_SLIDE_DISTANCE
            );
        }
    }

    /**
     * Scales the slide speed with the mouse sensitivity option by a cubic curve. At 0.5,
     * (0.5*0.6+0.2)^3*8 = 1, giving 0.00175 per unit, so one hole width of 0.084 takes 48 units.
     * At 1.0, 0.8^3*8 = 4.096, giving about 0.00717.
     */
    private static float slideSensitivity() {
        double sensitivity = Minecraft.getInstance().options.sensitivity().get();
        double vanillaFactor = sensitivity * 0.6 + 0.2;
        double normalizedTurnSpeed = Math.pow(vanillaFactor, 3.0) * 8.0;
        // The vanilla 50% value gives a turn speed factor of exactly 1.
        return 0.00175f * (float) normalizedTurnSpeed;
    }

    /**
     * Clears input, which sends a tone-stop packet if a note was broadcast. It then arms audio
     * recovery and asks the server to stop.
     */
    public static void exitPlaying() {
        if (!isPlaying()) {
            return;
        }
        locallyExited = true;
        awaitingExitSync = true;
        slideOffset = 0.0F;
        clearNoteInput();
        requestAudioRecovery();
        PacketDistributor.sendToServer(new SoldarelNetwork.ServerboundStopMelodicaPayload(++exitNonce));
    }

    /**
     * A recovery that is still pending runs now, so its stop-all and restart happens before the
     * new performance starts rather than during it.
     */
    public static void onToggleRequested() {
        if (!awaitingExitSync && !isPlaying()) {
            if (audioRecoveryTicks >= 0) {
                performAudioRecovery(Minecraft.getInstance());
            }
            locallyExited = false;
            slideOffset = 0.0F;
            clearNoteInput();
            MusicSheetVisuals.beginPlayback();
        }
    }

    public static void toggleNoteGuide() {
        noteGuideVisible = !noteGuideVisible;
    }

    /**
     * Cancels any pending recovery and hands the tone engine its reload path in place of stop();
     * the engine is then dropped, and the next note creates a new one.
     */
    public static void onSoundEngineReload() {
        audioRecoveryTicks = -1;
        if (continuousTone != null) {
            continuousTone.abandonAfterSoundReload();
            continuousTone = null;
        }
    }

    /**
     * Steps run in order: detect a performance ending, advance recovery, reset everything if the
     * melodica is not held or not singing, and silence input while a screen is open. Only then is
     * the note computed and sent.
     */
    public static void clientTick() {
        Minecraft minecraft = Minecraft.getInstance();
        boolean playingNow = isPlaying();
        // Fires only on the tick isPlaying goes from true to false, whether from an exit, an item
        // swap or the server clearing the component.
        if (performanceWasActive && !playingNow && minecraft.player != null) {
            requestAudioRecovery();
        }
        performanceWasActive = playingNow;
        tickAudioRecovery(minecraft);
        if (minecraft.player == null
                || !minecraft.player.getMainHandItem().is(Soldarel.MELODICA.get())) {
            locallyExited = false;
            awaitingExitSync = false;
            slideOffset = 0.0F;
            clearNoteInput();
            return;
        }
        // Returning to the not-singing state is also what clears awaitingExitSync after an exit.
        if (!Boolean.TRUE.equals(minecraft.player.getMainHandItem()
                .get(Soldarel.MELODICA_SINGING.get()))) {
            locallyExited = false;
            awaitingExitSync = false;
            slideOffset = 0.0F;
            clearNoteInput();
            return;
        }
        if (minecraft.screen != null) {
            clearNoteInput();
            return;
        }

        int breath = activeBreath();
        // A held shortcut key overrides the slide-selected hole.
        int midiNote = shortcutMidiNote != Integer.MIN_VALUE
                ? shortcutMidiNote
                : currentMidiNote(breath);
        // isPlaying is checked again because locallyExited can be set while the item still reports
        // singing.
        if (!isPlaying() || breath == 0 && shortcutMidiNote == Integer.MIN_VALUE) {
            return;
        }

        boolean vibrato = isRunningInput(minecraft);
        // vibratoStep advances only during vibrato, so the phase goes high, low, high... starting
        // from an even step. Without vibrato the phase is always false.
        boolean highVibratoPhase = vibrato && (vibratoStep++ & 1) == 0;
        updateContinuousTone(minecraft, midiNote, vibrato, highVibratoPhase);
        sendCurrentNote(midiNote, vibrato, highVibratoPhase);
        lastBroadcastMidiNote = midiNote;
    }

    /**
     * Only buttons 0 (blow) and 1 (draw) are handled. A press cancels any shortcut note and plays
     * an attack at the current hole's note. Releasing the most recent button falls back to the
     * other one if it is still held.
     */
    public static void setBreathInput(int button, boolean pressed) {
        if (!isPlaying() || button != 0 && button != 1) {
            return;
        }
        if (button == 0) {
            blowHeld = pressed;
        } else {
            drawHeld = pressed;
        }
        if (pressed) {
            shortcutMidiNote = Integer.MIN_VALUE;
            mostRecentInput = button;
            int note = currentMidiNote(button == 0 ? 1 : -1);
            if (MusicSheetVisuals.onNotePlayed(note)) {
                notifyPastMelodyCompleted();
            }
            playHarmonicaAttack(Minecraft.getInstance(), note);
        } else if (mostRecentInput == button) {
            mostRecentInput = drawHeld ? 1 : blowHeld ? 0 : -1;
        }
        // Once nothing sounds, the continuous tone stops at once instead of waiting for the next
        // tick.
        if (activeBreath() == 0 && shortcutMidiNote == Integer.MIN_VALUE) {
            lastBroadcastMidiNote = Integer.MIN_VALUE;
            stopContinuousTone();
        }
    }

    /**
     * Accepts notes 48 to 96 only while playing. A press clears both breath buttons and moves the
     * slide to the hole nearest the note. A release clears the shortcut only if it is the sounding
     * note, so releasing an older key does not cut a newer one. Returns true whenever the note was
     * in range and the melodica was playing.
     */
    public static boolean setShortcutInput(int midiNote, boolean pressed) {
        if (!isPlaying() || midiNote < 48 || midiNote > 96) {
            return false;
        }
        if (pressed) {
            blowHeld = false;
            drawHeld = false;
            mostRecentInput = -1;
            shortcutMidiNote = midiNote;
            slideOffset = slideOffsetForMidiNote(midiNote);
            vibratoStep = 0;
            if (MusicSheetVisuals.onNotePlayed(midiNote)) {
                notifyPastMelodyCompleted();
            }
            playHarmonicaAttack(Minecraft.getInstance(), midiNote);
        } else if (shortcutMidiNote == midiNote) {
            shortcutMidiNote = Integer.MIN_VALUE;
            if (activeBreath() == 0) {
                lastBroadcastMidiNote = Integer.MIN_VALUE;
                stopContinuousTone();
            }
        }
        return true;
    }

    /**
     * True only when the key maps to a note and setShortcutInput accepted it.
     */
    public static boolean handleShortcutKey(int key, boolean pressed) {
        int midiNote = shortcutMidiForKeyboardKey(key);
        return midiNote != Integer.MIN_VALUE && setShortcutInput(midiNote, pressed);
    }

    public static boolean isShortcutKey(int key) {
        return shortcutMidiForKeyboardKey(key) != Integer.MIN_VALUE;
    }

    /**
     * The most recently pressed held button wins; otherwise any held button counts, with blow
     * checked first. Returns 1 for blow, -1 for draw, 0 for silence.
     */
    private static int activeBreath() {
        if (mostRecentInput == 0 && blowHeld) {
            return 1;
        }
        if (mostRecentInput == 1 && drawHeld) {
            return -1;
        }
        return blowHeld ? 1 : drawHeld ? -1 : 0;
    }

    private static boolean isRunningInput(Minecraft minecraft) {
        return minecraft.player != null && minecraft.player.isSprinting();
    }

    private static void sendCurrentNote(int midiNote, boolean vibrato, boolean highVibratoPhase) {
        // Sent on every tick that a note sounds; toneBroadcastActive lets sendToneStop know a stop
        // is owed.
        PacketDistributor.sendToServer(new SoldarelNetwork.ServerboundPlayMelodicaNotePayload(
                midiNote, vibrato, highVibratoPhase, ++noteNonce
        ));
        toneBroadcastActive = true;
    }

    private static void notifyPastMelodyCompleted() {
        PacketDistributor.sendToServer(new SoldarelNetwork.ServerboundCompletePastMelodyPayload(++pastCompletionNonce));
    }

    private static void sendToneStop() {
        if (!toneBroadcastActive) {
            return;
        }
        // A MIDI note of -1 signals the end of the tone, and it is sent at most once per broadcast
        // run.
        PacketDistributor.sendToServer(new SoldarelNetwork.ServerboundPlayMelodicaNotePayload(
                -1, false, false, ++noteNonce
        ));
        toneBroadcastActive = false;
    }

    private static void updateContinuousTone(Minecraft minecraft, int midiNote, boolean vibrato,
                                             boolean highVibratoPhase) {
        if (continuousTone == null) {
            continuousTone = new MelodicaToneEngine();
        }
        // Volume is the product of the PLAYERS and MASTER sliders, so either one at zero silences
        // the tone.
        continuousTone.updateTone(midiNote, vibrato, highVibratoPhase,
                minecraft.options.getSoundSourceVolume(SoundSource.PLAYERS)
                        * minecraft.options.getSoundSourceVolume(SoundSource.MASTER));
    }

    private static void playHarmonicaAttack(Minecraft minecraft, int midiNote) {
        // Pitch is 2^((note-60)/12), relative to middle C. 67 gives about 1.498, while 83 would
        // give about 3.78 and is clamped to 2.0, so only notes 48 to 72 get their exact pitch.
        float pitch = Mth.clamp((float) Math.pow(2.0, (midiNote - 60) / 12.0), 0.5f, 2.0f);
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(
                HARMONICA_ATTACK, pitch, 0.38f
        ));
    }

    private static int currentHole() {
        // (offset+0.42)/0.84*10 splits the slide into ten equal bands. An offset of 0 gives 5, so
        // raw hole 6 and hole 5. Offset 0.42 gives 10, clamped to 9, so hole 1.
        int rawHole = Mth.clamp(
                (int) ((slideOffset + MAX_SLIDE_DISTANCE) / (MAX_SLIDE_DISTANCE * 2.0F) * 10.0F),
                0,
                9
        ) + 1;
        // Ten holes map linearly across the slide range; positive offsets select the low holes.
        return 11 - rawHole;
    }

    private static int currentMidiNote(int breath) {
        return midiNoteForHole(currentHole(), breath);
    }

    private static int midiNoteForHole(int hole, int breath) {
        // Each hole covers two diatonic steps, with hole 4 blow on middle C. Hole 4 blow gives
        // step 0 and note 60, hole 4 draw gives step 1 and note 62, and hole 1 blow gives step -6
        // and note 50.
        int diatonicStep = (hole - 4) * 2 + (breath < 0 ? 1 : 0);
        return 60 + cMajorSemitoneOffset(diatonicStep);
    }

    private static int shortcutMidiForKeyboardKey(int key) {
        return switch (key) {
            case GLFW.GLFW_KEY_MINUS -> 69;
            case GLFW.GLFW_KEY_0 -> 67;
            case GLFW.GLFW_KEY_1 -> 52;
            case GLFW.GLFW_KEY_2 -> 53;
            case GLFW.GLFW_KEY_3 -> 55;
            case GLFW.GLFW_KEY_4 -> 57;
            case GLFW.GLFW_KEY_5 -> 59;
            case GLFW.GLFW_KEY_6 -> 60;
            case GLFW.GLFW_KEY_7 -> 62;
            case GLFW.GLFW_KEY_8 -> 64;
            case GLFW.GLFW_KEY_9 -> 65;
            case GLFW.GLFW_KEY_EQUAL -> 71;
            case GLFW.GLFW_KEY_GRAVE_ACCENT -> 50;
            // F1 to F12 run up the C major scale from 72. F1 gives 72, and F12 gives step 11 and
            // note 91.
            default -> key >= GLFW.GLFW_KEY_F1 && key <= GLFW.GLFW_KEY_F12
                    ? 72 + cMajorSemitoneOffset(key - GLFW.GLFW_KEY_F1)
                    : Integer.MIN_VALUE;
        };
    }

    /**
     * Finds the C major step nearest the note across steps -8 to 22, which covers notes 47 to 98.
     * Ties keep the lower step because the comparison is strict. The step is converted to a hole,
     * clamped to 1 to 10, and then to the centre of that hole's slide band. For note 64, step 2
     * gives hole 5, raw 6 and offset 0.1*0.42 = 0.042.
     */
    private static float slideOffsetForMidiNote(int midiNote) {
        int closestStep = 0;
        int closestDistance = Integer.MAX_VALUE;
        for (int step = -8; step <= 22; step++) {
            int candidate = 60 + cMajorSemitoneOffset(step);
            int distance = Math.abs(candidate - midiNote);
            if (distance < closestDistance) {
                closestDistance = distance;
                closestStep = step;
            }
        }
        int targetHole = Mth.clamp(4 + Math.floorDiv(closestStep, 2), 1, 10);
        float rawHole = 11.0F - targetHole;
        return Mth.clamp(
                ((rawHole - 0.5F) / 10.0F * 2.0F - 1.0F) * MAX_SLIDE_DISTANCE,
                -MAX_SLIDE_DISTANCE,
                MAX_SLIDE_DISTANCE
        );
    }

    public static void renderNoteGuide(GuiGraphics guiGraphics) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!isPlaying() || minecraft.screen != null) {
            return;
        }
        // The held score is drawn even when the guide is hidden; only the range bar and text lines
        // depend on noteGuideVisible.
        MusicSheetVisuals.renderHeldScore(guiGraphics);
        if (!noteGuideVisible) {
            return;
        }
        renderExperienceRange(guiGraphics);
        String blow = "吹奏: " + noteName(currentMidiNote(1));
        String draw = "吸奏: " + noteName(currentMidiNote(-1));
        String controls = minecraft.options.keyShift.getTranslatedKeyMessage().getString()
                + ": 退出  " + SoldarelKeyMappings.TOGGLE_MELODICA_NOTE_GUIDE.getTranslatedKeyMessage()
                .getString() + ": 隐藏音域条";
        // Right-aligns three lines, 11 pixels apart, 6 pixels from the screen edge by the widest
        // line's width.
        int x = guiGraphics.guiWidth()
                - Math.max(Math.max(minecraft.font.width(blow), minecraft.font.width(draw)),
                minecraft.font.width(controls)) - 6;
        int y = guiGraphics.guiHeight() - 40;
        guiGraphics.drawString(minecraft.font, blow, x, y, -727631, true);
        guiGraphics.drawString(minecraft.font, draw, x, y + 11, -4597505, true);
        guiGraphics.drawString(minecraft.font, controls, x, y + 22, -2699584, true);
    }

    private static void renderExperienceRange(GuiGraphics guiGraphics) {
        // The bar matches the vanilla experience bar's 182-pixel width and sits halfway between
        // the screen centre and 54 pixels above the bottom.
        int barX = (guiGraphics.guiWidth() - EXPERIENCE_BAR_WIDTH) / 2;
        int lowerHudTop = guiGraphics.guiHeight() - 54;
        int barY = (guiGraphics.guiHeight() / 2 + lowerHudTop) / 2;
        int innerX = barX + 1;
        int innerWidth = EXPERIENCE_BAR_WIDTH - 2;
        int selectedHole = currentHole();
        int expectedMusicNote = MusicSheetVisuals.currentExpectedMidi();
        for (int hole = 1; hole <= 10; hole++) {
            // Integer division splits the 180-pixel interior into ten 18-pixel segments; hole 1
            // spans innerX to innerX+18.
            int segmentStart = innerX + (hole - 1) * innerWidth / 10;
            int segmentEnd = innerX + hole * innerWidth / 10;
            int segmentCenter = (segmentStart + segmentEnd) / 2;
            int color = HOLE_COLORS[hole - 1];
            // The selected hole is filled with -1 inside a one-pixel outline of its own color,
            // drawn first as a larger rectangle.
            if (hole == selectedHole) {
                color = -1;
                guiGraphics.fill(segmentStart, barY - 1, segmentEnd, barY + RANGE_BAR_HEIGHT + 1,
                        HOLE_COLORS[hole - 1]);
            }
            guiGraphics.fill(segmentStart, barY, segmentEnd, barY + RANGE_BAR_HEIGHT, color);
            String blow = noteName(midiNoteForHole(hole, 1));
            String draw = noteName(midiNoteForHole(hole, -1));
            Minecraft minecraft = Minecraft.getInstance();
            // Blow notes are labelled above the bar and draw notes below, each boxed when it
            // equals the score's expected note.
            renderRangeNoteLabel(guiGraphics, minecraft, blow, segmentCenter,
                    barY - 10, HOLE_COLORS[hole - 1], expectedMusicNote == midiNoteForHole(hole, 1));
            renderRangeNoteLabel(guiGraphics, minecraft, draw, segmentCenter,
                    barY + RANGE_BAR_HEIGHT + 2, HOLE_COLORS[hole - 1],
                    expectedMusicNote == midiNoteForHole(hole, -1));
        }
        // Centre of the selected segment: (sel-1)*18 + 9 pixels past innerX. The marker draws a
        // 10-by-10 region of a 12-by-12 texture.
        int markerCenter = innerX + ((selectedHole - 1) * innerWidth + innerWidth / 2) / 10;
        guiGraphics.blit(
                MELODICA_NOTE_MARKER,
                markerCenter - 5,
                barY - 3,
                0,
                0.0F,
                0.0F,
                10,
                10,
                12,
                12
        );
    }

    /**
     * Any positive direction moves one hole higher and any negative one moves one hole lower,
     * stopping at 1 and 10. The slide snaps to the target band's centre, using the same formula as
     * slideOffsetForMidiNote.
     */
    public static void nudgeHole(int direction) {
        if (!isPlaying() || direction == 0) {
            return;
        }
        int targetHole = Mth.clamp(currentHole() + Integer.signum(direction), 1, 10);
        int rawHole = 11 - targetHole;
        slideOffset = Mth.clamp(
                ((rawHole - 0.5F) / 10.0F * 2.0F - 1.0F) * MAX_SLIDE_DISTANCE,
                -MAX_SLIDE_DISTANCE,
                MAX_SLIDE_DISTANCE
        );
    }

    private static String noteName(int midiNote) {
        // floorMod and floorDiv keep the result correct for negative input. Octaves are numbered
        // so 60 gives C4, 59 gives B3 and 61 gives C#4.
        String note = switch (Math.floorMod(midiNote, 12)) {
            case 0 -> "C";
            case 1 -> "C#";
            case 2 -> "D";
            case 3 -> "D#";
            case 4 -> "E";
            case 5 -> "F";
            case 6 -> "F#";
            case 7 -> "G";
            case 8 -> "G#";
            case 9 -> "A";
            case 10 -> "A#";
            default -> "B";
        };
        return note + (Math.floorDiv(midiNote, 12) - 1);
    }

    private static void renderRangeNoteLabel(GuiGraphics guiGraphics, Minecraft minecraft,
                                             String text, int centerX, int y, int color,
                                             boolean highlighted) {
        int textX = centerX - minecraft.font.width(text) / 2;
        if (highlighted) {
            renderNoteBorder(guiGraphics, textX, y, minecraft.font.width(text), color);
        }
        guiGraphics.drawString(minecraft.font, text, textX, y, color, true);
    }

    /**
     * Four one-pixel lines, 2 pixels outside the text horizontally, from 2 pixels above y to 10
     * below it.
     */
    private static void renderNoteBorder(GuiGraphics guiGraphics, int x, int y,
                                         int width, int color) {
        int left = x - 2;
        int top = y - 2;
        int right = x + width + 2;
        int bottom = y + 10;
        guiGraphics.fill(left, top, right, top + 1, color);
        guiGraphics.fill(left, bottom - 1, right, bottom, color);
        guiGraphics.fill(left, top, left + 1, bottom, color);
        guiGraphics.fill(right - 1, top, right, bottom, color);
    }

    /**
     * Maps a C major scale step to semitones above C. Step 7 gives 12, step -1 gives octave -1 and
     * degree 6, so -12+11 = -1, and step 13 gives 12+11 = 23.
     */
    private static int cMajorSemitoneOffset(int diatonicStep) {
        int octave = Math.floorDiv(diatonicStep, 7);
        int degree = Math.floorMod(diatonicStep, 7);
        int majorOffset = switch (degree) {
            case 0 -> 0;
            case 1 -> 2;
            case 2 -> 4;
            case 3 -> 5;
            case 4 -> 7;
            case 5 -> 9;
            default -> 11;
        };
        return octave * 12 + majorOffset;
    }

    /**
     * Drops all breath and shortcut input and stops the tone, so the next tick sends nothing until
     * a new press.
     */
    private static void clearNoteInput() {
        lastBroadcastMidiNote = Integer.MIN_VALUE;
        vibratoStep = 0;
        blowHeld = false;
        drawHeld = false;
        mostRecentInput = -1;
        shortcutMidiNote = Integer.MIN_VALUE;
        stopContinuousTone();
    }

    /**
     * The stop packet goes first. The engine is then stopped and dropped, so the next note creates
     * a fresh one.
     */
    private static void stopContinuousTone() {
        sendToneStop();
        if (continuousTone != null) {
            continuousTone.stop();
            continuousTone = null;
        }
    }

    /**
     * Arms only when nothing is pending, so repeated requests do not push the recovery back.
     */
    private static void requestAudioRecovery() {
        if (audioRecoveryTicks < 0) {
            audioRecoveryTicks = AUDIO_RECOVERY_DELAY_TICKS;
        }
    }

    /**
     * The counter counts down by one per call and runs the recovery when it reaches zero, so a
     * request of 4 fires on the fourth call.
     */
    private static void tickAudioRecovery(Minecraft minecraft) {
        if (audioRecoveryTicks < 0) {
            return;
        }
        audioRecoveryTicks--;
        if (audioRecoveryTicks <= 0) {
            performAudioRecovery(minecraft);
        }
    }

    /**
     * Persistent sounds are copied into a separate list before stop(), so the same instances can
     * be replayed after everything is stopped. Each one is replayed only if canPlaySound still
     * allows it. Without a player or sound manager, the pending recovery is simply dropped.
     */
    private static void performAudioRecovery(Minecraft minecraft) {
        audioRecoveryTicks = -1;
        if (minecraft.player == null || minecraft.getSoundManager() == null) {
            return;
        }
        SoundEngine soundEngine = ((SoundManagerAccessor) minecraft.getSoundManager()).soldarel$getSoundEngine();
        List<SoundInstance> persistentSounds = new ArrayList<>();
        for (SoundInstance sound : ((SoundEngineAccessor) soundEngine).soldarel$getActiveSounds().keySet()) {
            if (shouldRestoreAfterRecovery(sound)) {
                persistentSounds.add(sound);
            }
        }
        minecraft.getSoundManager().stop();
        for (SoundInstance sound : persistentSounds) {
            if (sound.canPlaySound()) {
                minecraft.getSoundManager().play(sound);
            }
        }
    }

    /**
     * PLAYERS sounds and harmonica attacks are never restored. Otherwise only tickable, looping,
     * music, record, weather and ambient sounds come back, and other one-shot sounds stay stopped.
     */
    private static boolean shouldRestoreAfterRecovery(SoundInstance sound) {
        SoundSource source = sound.getSource();
        if (source == SoundSource.PLAYERS
                || sound.getLocation().equals(HARMONICA_ATTACK.getLocation())) {
            return false;
        }
        return sound instanceof TickableSoundInstance
                || sound.isLooping()
                || source == SoundSource.MUSIC
                || source == SoundSource.RECORDS
                || source == SoundSource.WEATHER
                || source == SoundSource.AMBIENT;
    }
}

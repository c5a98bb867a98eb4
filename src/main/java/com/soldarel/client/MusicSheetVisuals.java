/*
 * Tracks the score of a music sheet held in the off hand, using static state shared by every
 * caller. Each public method goes through heldScore, which rereads the sheet's pages on each call
 * and reparses them only when the joined text has changed. Progress is reset whenever the score is
 * reparsed and kept within range. onNotePlayed moves on only when the expected note is played, and
 * currentExpectedMidi and renderHeldScore read the same progress. Tokens that do not parse as a
 * note are skipped silently.
 */
package com.soldarel.client;

import com.soldarel.content.MusicSheetItem;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

/**
 * The score of the music sheet held in the off hand while playing the melodica: it is shown at the top of
 * the screen, the next note to play is highlighted (and marked on the note-guide bar), and playing that
 * note moves on. A wrong note is ignored. Finishing the last note completes the melody.
 */
public final class MusicSheetVisuals {
    // A note such as "A4", "C#5" or "Bb3"; trailing dashes only hold it longer
    private static final Pattern NOTE = Pattern.compile("([A-Ga-g])([#b]?)(-?\\d)-*");
    /**
     * Semitone offsets above C for the letters A to G, indexed by the letter minus 'A'.
     */
    private static final int[] SEMITONES = {9, 11, 0, 2, 4, 5, 7};
    private static final int SHOWN_NOTES = 9;

    /**
     * Starts as null, and a joined string never equals null, so the first call always parses.
     */
    private static String source;
    private static List<Note> score = List.of();
    private static int progress;

    private record Note(String name, int midi) {
    }

    private MusicSheetVisuals() {
    }

    public static void beginPlayback() {
        progress = 0;
    }

    /** Returns true when this note finished the whole score. */
    public static boolean onNotePlayed(int midi) {
        List<Note> notes = heldScore();
        // A wrong note leaves progress where it was. With no sheet or an empty score, every note
        // returns false.
        if (notes.isEmpty() || notes.get(progress).midi() != midi) {
            return false;
        }
        progress++;
        if (progress < notes.size()) {
            return false;
        }
        // On completion, progress goes back to 0 so that the score can be played again.
        progress = 0;
        return true;
    }

    public static int currentExpectedMidi() {
        List<Note> notes = heldScore();
        // Integer.MIN_VALUE means there is no note to expect.
        return notes.isEmpty() ? Integer.MIN_VALUE : notes.get(progress).midi();
    }

    public static void renderHeldScore(GuiGraphics graphics) {
        List<Note> notes = heldScore();
        if (notes.isEmpty()) {
            return;
        }
        Font font = Minecraft.getInstance().font;
        // The window starts two notes before the current one, so recent notes stay visible. With
        // progress 5 it shows indices 3 to 11, as the list length allows.
        int first = Math.max(0, progress - 2);
        int last = Math.min(notes.size(), first + SHOWN_NOTES);
        // The width is 8 pixels of left padding plus, for each shown note, its text width and an
        // 8-pixel gap.
        int width = 8;
        for (int i = first; i < last; i++) {
            width += font.width(notes.get(i).name()) + 8;
        }
        int x = (graphics.guiWidth() - width) / 2;
        int y = 6;
        graphics.fill(x, y, x + width, y + 16, 0xD0F3E9D2);
        // The counter is 1-based and drawn below the bar; progress 2 in a ten-note score shows
        // "3/10".
        graphics.drawString(font, (progress + 1) + "/" + notes.size(), x, y + 18, 0xFFE0D8C0, true);
        x += 8;
        for (int i = first; i < last; i++) {
            Note note = notes.get(i);
            // Played notes are grey, the current note is red and underlined, and later notes are
            // dark.
            int color = i < progress ? 0xFF9A9080 : i == progress ? 0xFFB02A2A : 0xFF3A3128;
            if (i == progress) {
                graphics.fill(x - 2, y + 13, x + font.width(note.name()) + 2, y + 14, color);
            }
            graphics.drawString(font, note.name(), x, y + 4, color, false);
            x += font.width(note.name()) + 8;
        }
    }

    private static List<Note> heldScore() {
        Minecraft minecraft = Minecraft.getInstance();
        ItemStack sheet = minecraft.player == null ? ItemStack.EMPTY : minecraft.player.getOffhandItem();
        if (!(sheet.getItem() instanceof MusicSheetItem)) {
            return List.of();
        }
        String text = String.join("\n", MusicSheetItem.pages(sheet));
        if (!text.equals(source)) {
            source = text;
            score = parse(text);
            progress = 0;
        }
        // Keeps progress a valid index whenever the score is not empty, and sets it to 0 when the
        // score is empty.
        if (progress >= score.size()) {
            progress = 0;
        }
        return score;
    }

    private static List<Note> parse(String text) {
        List<Note> notes = new ArrayList<>();
        // Empty text splits into a single empty token, which fails the match, so the result is an
        // empty score.
        for (String token : text.trim().split("\\s+")) {
            Matcher matcher = NOTE.matcher(token);
            if (!matcher.matches()) {
                continue;
            }
            // For example, "C#5" gives letter 2, offset 0, accidental +1 and octave 5, so
            // (5+1)*12+0+1 = 73. "A4" gives 5*12+9 = 69.
            int letter = Character.toUpperCase(matcher.group(1).charAt(0)) - 'A';
            int accidental = switch (matcher.group(2)) {
                case "#" -> 1;
                case "b" -> -1;
                default -> 0;
            };
            int octave = Integer.parseInt(matcher.group(3));
            // The display name uppercases the letter and drops any trailing dashes.
            notes.add(new Note(matcher.group(1).toUpperCase() + matcher.group(2) + octave,
                    (octave + 1) * 12 + SEMITONES[letter] + accidental));
        }
        // The returned list cannot be modified.
        return List.copyOf(notes);
    }
}

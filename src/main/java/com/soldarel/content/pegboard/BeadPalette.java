/*
 * Builds the bead palette once, when the class loads, from per-family colour rows. Each colour
 * gets an index, a printed code and an RGB value, and a map turns a code back into its index.
 * Lookups by index fall back to a default for out-of-range input, and lookups by code return -1. A
 * separate table maps colours saved in the older fixed-slot format to current indexes.
 */
package com.soldarel.content.pegboard;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The 291 bead colours. A colour is an index into this palette; its code is a letter family
 * followed by a number (A1..A26, B1..B32, ..., ZG1..ZG8), as printed on the bead bags.
 * Artwork pixels store index + 1, with 0 for an empty peg.
 */
public final class BeadPalette {
    /**
     * FAMILIES[f] names row f of FAMILY_RGB; the build loop pairs them by index, so a new family
     * needs its row in the same place.
     */
    private static final String[] FAMILIES = {"A", "B", "C", "D", "E", "F", "G", "H", "M", "P", "Q", "R", "T", "Y", "ZG"};
    /**
     * Appending to a row adds a code at its end, but inserting anywhere earlier shifts the index
     * of every later colour, and stored artwork pixels refer to those indexes.
     */
    private static final int[][] FAMILY_RGB = {
        {0xFAF5CD, 0xFCFED6, 0xFCFF92, 0xF7EC5C, 0xF0D83A, 0xFDA951, 0xFA8C4F, 0xFBDA4D, 0xF79D5F, 0xF47E38,
            0xFEDB99, 0xFDA276, 0xFEC667, 0xF75842, 0xFBF65E, 0xFEFF97, 0xFDE173, 0xFCBF80, 0xFD7E77, 0xF9D66E,
            0xFAE393, 0xEDF878, 0xE4C8BA, 0xF3F6A9, 0xFFD785, 0xFEC832},
        {0xDFF13B, 0x64F343, 0x9FF685, 0x5FDF34, 0x39E158, 0x64E0A4, 0x3FAE7C, 0x1D9B54, 0x2A5037, 0x9AD1BA,
            0x627032, 0x1A6E3D, 0xC8E87D, 0xABE84F, 0x305335, 0xC0ED9C, 0x9EB33E, 0xE6ED4F, 0x26B78E, 0xCAEDCF,
            0x176268, 0x0A4241, 0x343B1A, 0xE8FAA6, 0x4E846D, 0x907C35, 0xD0E0AF, 0x9EE5BB, 0xC6DF5F, 0xE3FBB1,
            0xB2E694, 0x92AD60},
        {0xF0FEE4, 0xABF8FE, 0xA2E0F7, 0x44CDFB, 0x06AADF, 0x54A7E9, 0x3977CA, 0x0F52BD, 0x3349C3, 0x3CBCE3,
            0x2ADED3, 0x1E334E, 0xCDE7FE, 0xD5FCF7, 0x21C5C4, 0x1858A2, 0x02D1F3, 0x213244, 0x18869D, 0x1A70A9,
            0xBCDDFC, 0x6BB1BB, 0xC8E2FD, 0x7EC5F9, 0xA9E8E0, 0x42ADD1, 0xD0DEF9, 0xBDCEE8, 0x364A89},
        {0xACB7EF, 0x868DD3, 0x3554AF, 0x162D7B, 0xB34EC6, 0xB37BDC, 0x8758A9, 0xE3D2FE, 0xD5B9F4, 0x301A49,
            0xBEB9E2, 0xDC99CE, 0xB5038F, 0x882893, 0x2F1F8C, 0xE2E4F0, 0xC7D3F9, 0x9A64B8, 0xD8C2D9, 0x9A35AD,
            0x940595, 0x38389A, 0xEADBF8, 0x768AE1, 0x4950C2, 0xD6C6EB},
        {0xF6D4CB, 0xFCC1DD, 0xF6BDE8, 0xE8649E, 0xF0569F, 0xEB4172, 0xC53674, 0xFDDBE9, 0xE376C7, 0xD13B95,
            0xF7DAD4, 0xF693BF, 0xB5026A, 0xFAD4BF, 0xF5C9CA, 0xFBF4EC, 0xF7E3EC, 0xF9C8DB, 0xF6BBD1, 0xD7C6CE,
            0xC09DA4, 0xB58B9F, 0x937D8A, 0xDEBEE5},
        {0xFF9280, 0xF73D48, 0xEF4D3E, 0xF92B40, 0xE30328, 0x913635, 0x911932, 0xBB0126, 0xE0677A, 0x874628,
            0x592323, 0xF3536B, 0xF45C45, 0xFCADB2, 0xD50527, 0xF8C0A9, 0xE89B7D, 0xD07F4A, 0xBE454A, 0xC69495,
            0xF2B8C6, 0xF7C3D0, 0xED806C, 0xE09DAF, 0xE84854},
        {0xFFE4D3, 0xFCC6AC, 0xF1C4A5, 0xDCB387, 0xE7B34E, 0xE3A014, 0x985C3A, 0x713D2F, 0xE4B685, 0xDA8C42,
            0xDAC898, 0xFEC993, 0xB2714B, 0x8B684C, 0xF6F8E3, 0xF2D8C1, 0x79544E, 0xFFE4D6, 0xDD7D41, 0xA5452F,
            0xB38561},
        {0xFFFFFF, 0xFFFFFF, 0xB4B4B4, 0x878787, 0x464648, 0x2C2C2C, 0x010101, 0xE7D6DC, 0xEFEDEE, 0xEBEBEB,
            0xCDCDCD, 0xFDF6EE, 0xF4EFD1, 0xCED7D4, 0x98A6A6, 0x1B1213, 0xF0EEEF, 0xFCFFF8, 0xF2EEE5, 0x96A09F,
            0xF8FBE6, 0xCACAD2, 0x9B9C94},
        {0xBBC6B6, 0x909994, 0x697E81, 0xE0D4BC, 0xD1CCAF, 0xB0AA86, 0xB0A796, 0xAE8082, 0xA68862, 0xC4B3BB,
            0x9D7693, 0x644B51, 0xC79266, 0xC37463, 0x747D7A},
        {0xFCF7F8, 0xB0A9AC, 0xAFDCAB, 0xFEA49F, 0xEE8C3E, 0x5FD0A7, 0xEB9270, 0xF0D958, 0xD9D9D9, 0xD9C7EA,
            0xF3ECC9, 0xE6EEF2, 0xAACBEF, 0x337680, 0x668575, 0xFEBF45, 0xFEA324, 0xFEB89F, 0xFFFEEC, 0xFEBECF,
            0xECBEBF, 0xE4A89F, 0xA56268},
        {0xF2A5E8, 0xE9EC91, 0xFFFF00, 0xFFEBFA, 0x76CEDE},
        {0xD50D21, 0xF92F83, 0xFD8324, 0xF8EC31, 0x35C75B, 0x238891, 0x19779D, 0x1A60C3, 0x9A56B4, 0xFFDB4C,
            0xFFEBFA, 0xD8D5CE, 0x55514C, 0x9FE4DF, 0x77CEE9, 0x3ECFCA, 0x4A867A, 0x7FCD9D, 0xCDE55D, 0xE8C7B4,
            0xAD6F3C, 0x6C372F, 0xFEB872, 0xF3C1C0, 0xC9675E, 0xD293BE, 0xEA8CB1, 0x9C87D6},
        {0xFFFFFF},
        {0xFD6FB4, 0xFEB481, 0xD7FAA0, 0x8BDBFA, 0xE987EA},
        {0xDAABB3, 0xD6AA87, 0xC1BD8D, 0x96869F, 0x8490A6, 0x94BFE2, 0xE2A9D2, 0xAB91C0}
    };
    /** The 24 fixed colours of the old bead box, by old slot; data before BeadDataVersion 2 stores these slots. */
    private static final String[] LEGACY_CODES = {
        "H7", "H1", "H4", "H3", "F5", "A10", "A4", "B5", "B8", "C4", "C8", "D4",
        "D5", "E4", "E2", "G7", "G8", "G3", "B2", "C15", "A1", "F6", "D6", "H5"
    };

    /**
     * CODES is index-aligned with RGB: CODES[i] and RGB[i] describe colour i.
     */
    public static final String[] CODES;
    private static final int[] RGB;
    private static final Map<String, Integer> BY_CODE = new HashMap<>();
    private static final int[] LEGACY;

    static {
        int size = 0;
        // The first pass sizes the arrays from the rows, so the total always follows the table.
        for (int[] family : FAMILY_RGB) size += family.length;
        CODES = new String[size];
        RGB = new int[size];
        int index = 0;
        for (int f = 0; f < FAMILIES.length; f++) {
            for (int n = 0; n < FAMILY_RGB[f].length; n++, index++) {
                // Codes are numbered from 1 within a family while the index keeps counting across
                // families: CODES[0] is A1, and B1 comes right after the last A code.
                CODES[index] = FAMILIES[f] + (n + 1);
                RGB[index] = FAMILY_RGB[f][n];
                BY_CODE.put(CODES[index], index);
            }
        }
        LEGACY = new int[LEGACY_CODES.length];
        // Each legacy code must name a built code, since get would return null and unboxing it
        // throws while the class initialises.
        for (int i = 0; i < LEGACY.length; i++) LEGACY[i] = BY_CODE.get(LEGACY_CODES[i]);
    }

    private BeadPalette() {
    }

    public static boolean valid(final int color) {
        // Colour indexes run from 0 to CODES.length - 1; an artwork pixel must have 1 subtracted
        // before it is checked.
        return color >= 0 && color < CODES.length;
    }

    /** 0xRRGGBB of a colour; white for an unknown one (an uncoloured bag). */
    public static int rgb(final int color) {
        return valid(color) ? RGB[color] : 0xFFFFFF;
    }

    /** The printed code of a colour, or "?" for an unknown one. */
    public static String code(final int color) {
        return valid(color) ? CODES[color] : "?";
    }

    /** The colour of a code, ignoring case and surrounding blanks; -1 if there is none. */
    public static int find(final String code) {
        if (code == null) return -1;
        // Locale.ROOT keeps the upper-casing independent of the system language, so " a1 " finds
        // A1 anywhere.
        return BY_CODE.getOrDefault(code.strip().toUpperCase(Locale.ROOT), -1);
    }

    /** The colour of an old 24-colour slot, or -1 outside it. */
    public static int legacyColor(final int legacyIndex) {
        // For example, slot 0 gives the index of H7, while -1 or any slot past the end of the
        // legacy table gives -1.
        return legacyIndex >= 0 && legacyIndex < LEGACY.length ? LEGACY[legacyIndex] : -1;
    }

    /** Old byte pixels (0 empty, else old slot + 1) as palette pixels (0 empty, else colour + 1). */
    public static int[] legacyPixels(final byte[] pixels) {
        final int[] converted = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            // Masking reads the byte as 0..255 instead of a negative number.
            final int legacy = pixels[i] & 0xFF;
            // Byte 1 becomes the index of H7 plus 1. A value whose slot lies outside the old table
            // gives -1 plus 1, that is 0, so it loads as an empty peg.
            converted[i] = legacy == 0 ? 0 : legacyColor(legacy - 1) + 1;
        }
        return converted;
    }
}

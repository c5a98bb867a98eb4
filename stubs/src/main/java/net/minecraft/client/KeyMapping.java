// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.network.chat.Component;

/** A named key: holds its key, whether it is down and the clicks not yet consumed. */
public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private final String name;
    private final InputConstants.Type type;
    private final int keyCode;
    private final InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.type = type;
        this.keyCode = keyCode;
        this.key = type.getOrCreate(keyCode);
        ALL.add(this);
    }

    /** Presses or releases every mapping bound to the key; a press counts one click. */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : ALL) {
            if (mapping.key == key) {
                if (down && !mapping.isDown) {
                    mapping.clickCount++;
                }
                mapping.setDown(down);
            }
        }
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        this.isDown = down;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public boolean matches(int keysym, int scancode) {
        return type == InputConstants.Type.KEYSYM && keyCode == keysym;
    }

    public boolean matchesMouse(int button) {
        return type == InputConstants.Type.MOUSE && keyCode == button;
    }

    public Component getTranslatedKeyMessage() {
        return Component.translatable(type == InputConstants.Type.MOUSE ? "key.mouse." + (keyCode + 1) : "key.keyboard." + keyCode);
    }
}

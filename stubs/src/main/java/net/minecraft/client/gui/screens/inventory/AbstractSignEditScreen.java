// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.SignBlockEntity;

/** Edits the text of one side of a sign. */
public abstract class AbstractSignEditScreen extends Screen {
    private final SignBlockEntity sign;
    private final boolean isFrontText;

    public AbstractSignEditScreen(SignBlockEntity sign, boolean isFrontText, boolean filtered) {
        super(Component.translatable("sign.edit"));
        this.sign = sign;
        this.isFrontText = isFrontText;
    }
}

// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.network.chat;

public class CommonComponents {
    public static final Component OPTION_ON = Component.translatable("options.on");
    public static final Component OPTION_OFF = Component.translatable("options.off");
    public static final Component GUI_DONE = Component.translatable("gui.done");
    public static final Component GUI_CANCEL = Component.translatable("gui.cancel");
    public static final Component GUI_CONTINUE = Component.translatable("gui.continue");

    public static MutableComponent optionStatus(Component caption, boolean value) {
        return Component.translatable("options.generic_value", caption, value ? OPTION_ON : OPTION_OFF);
    }
}

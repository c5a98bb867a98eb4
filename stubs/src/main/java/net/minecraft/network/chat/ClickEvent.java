// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.network.chat;

import java.util.Locale;

public class ClickEvent {
    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    public Action getAction() {
        return action;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ClickEvent event && event.action == action && event.value.equals(value);
    }

    @Override
    public int hashCode() {
        return 31 * action.hashCode() + value.hashCode();
    }

    /**
     * This holds only two of the game's actions; the game also has OPEN_URL, CHANGE_PAGE and
     * COPY_TO_CLIPBOARD.
     */
    public enum Action {
        RUN_COMMAND,
        SUGGEST_COMMAND;

        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}

// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;

/** Holds the queued toasts; shows none. */
public class ToastComponent {
    private final Minecraft minecraft;
    private final Deque<Toast> queued = new ArrayDeque<>();

    public ToastComponent(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void addToast(Toast toast) {
        queued.add(toast);
    }

    public Minecraft getMinecraft() {
        return minecraft;
    }

    public double getNotificationDisplayTimeMultiplier() {
        return 1.0D;
    }
}

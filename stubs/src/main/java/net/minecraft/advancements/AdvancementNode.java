// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.advancements;

import javax.annotation.Nullable;

/** An advancement's place in the tree. */
public class AdvancementNode {
    private final AdvancementHolder holder;

    public AdvancementNode(AdvancementHolder holder, @Nullable AdvancementNode parent) {
        this.holder = holder;
    }

    public AdvancementHolder holder() {
        return holder;
    }
}

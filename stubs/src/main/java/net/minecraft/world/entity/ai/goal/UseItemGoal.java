// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

public class UseItemGoal<T extends Mob> extends Goal {
    @Override
    public boolean canUse() {
        return false;
    }
}

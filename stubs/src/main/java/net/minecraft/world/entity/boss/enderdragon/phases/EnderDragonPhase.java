// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.entity.boss.enderdragon.phases;

/**
 * Only two of the game's phases exist here, with no lookup by id.
 */
public class EnderDragonPhase<T extends DragonPhaseInstance> {
    public static final EnderDragonPhase<DragonPhaseInstance> HOLDING_PATTERN = new EnderDragonPhase<>(0, "HoldingPattern");
    public static final EnderDragonPhase<DragonPhaseInstance> DYING = new EnderDragonPhase<>(9, "Dying");

    private final int id;
    private final String name;

    private EnderDragonPhase(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return name + " (#" + id + ")";
    }
}

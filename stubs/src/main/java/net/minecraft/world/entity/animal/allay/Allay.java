// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.entity.animal.allay;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/** An allay: the item it holds, its one-slot inventory and whether it dances. */
public class Allay extends PathfinderMob {
    private final SimpleContainer inventory = new SimpleContainer(1);
    private boolean dancing;
    @Nullable
    private BlockPos jukeboxPos;

    public Allay(EntityType<? extends Allay> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes().add(Attributes.MAX_HEALTH, 20.0).add(Attributes.FLYING_SPEED, 0.1)
                .add(Attributes.MOVEMENT_SPEED, 0.1).add(Attributes.ATTACK_DAMAGE, 2.0);
    }

    public SimpleContainer getInventory() {
        return inventory;
    }

    public boolean hasItemInHand() {
        return !getMainHandItem().isEmpty();
    }

    /** A jukebox nearby started or stopped playing: the allay dances while one plays. */
    public void setJukeboxPlaying(BlockPos jukebox, boolean playing) {
        if (playing) {
            this.jukeboxPos = jukebox;
            setDancing(true);
        } else if (jukebox.equals(this.jukeboxPos) || this.jukeboxPos == null) {
            this.jukeboxPos = null;
            setDancing(false);
        }
    }

    public boolean isDancing() {
        return dancing;
    }

    public void setDancing(boolean dancing) {
        this.dancing = dancing;
    }
}

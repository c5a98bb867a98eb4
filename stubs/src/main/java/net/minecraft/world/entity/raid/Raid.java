// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.entity.raid;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** A village raid: its waves and the raiders that joined them; running the raid is the game's machinery. */
public class Raid {
    private final int id;
    private final ServerLevel level;
    private final BlockPos center;
    private int groupsSpawned;
    private final List<Raider> raiders = new ArrayList<>();

    public Raid(int id, ServerLevel level, BlockPos center) {
        this.id = id;
        this.level = level;
        this.center = center;
    }

    public int getId() {
        return id;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public BlockPos getCenter() {
        return center;
    }

    public int getGroupsSpawned() {
        return groupsSpawned;
    }

    /** Adds the raider to the wave and, when asked, to the level. */
    public void joinRaid(int wave, Raider raider, @Nullable BlockPos pos, boolean isRecruited) {
        raiders.add(raider);
        raider.setCurrentRaid(this);
        raider.setWave(wave);
        raider.setCanJoinRaid(true);
        if (pos != null && !isRecruited) {
            raider.setPos(pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5);
            level.addFreshEntity(raider);
        }
    }

    public void updateBossbar() {
    }
}

// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;

public interface EntityGetter {
    List<Entity> getEntities(@Nullable Entity except, AABB area, Predicate<? super Entity> filter);

    <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB area, Predicate<? super T> filter);

    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> filter) {
        return getEntities(EntityTypeTest.forClass(type), area, filter);
    }

    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area) {
        return getEntitiesOfClass(type, area, entity -> !entity.isSpectator());
    }

    default List<Entity> getEntities(@Nullable Entity except, AABB area) {
        return getEntities(except, area, entity -> !entity.isSpectator());
    }

    List<? extends Player> players();

    @Nullable
    default Player getNearestPlayer(double x, double y, double z, double distance, @Nullable Predicate<Entity> filter) {
        Player nearest = null;
        double best = distance < 0.0 ? Double.MAX_VALUE : distance * distance;
        for (Player player : players()) {
            double squared = player.distanceToSqr(x, y, z);
            if ((filter == null || filter.test(player)) && squared < best) {
                best = squared;
                nearest = player;
            }
        }
        return nearest;
    }

    @Nullable
    default Player getNearestPlayer(Entity entity, double distance) {
        // Spectators count as candidates here, whereas the game's version of this overload skips
        // them.
        return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), distance, null);
    }

    @Nullable
    default Player getNearestPlayer(TargetingConditions conditions, LivingEntity target) {
        List<Player> candidates = new ArrayList<>();
        for (Player player : players()) {
            if (conditions.test(target, player)) {
                candidates.add(player);
            }
        }
        return candidates.stream().min((a, b) -> Double.compare(a.distanceToSqr(target), b.distanceToSqr(target))).orElse(null);
    }

    @Nullable
    default Player getPlayerByUUID(UUID uuid) {
        for (Player player : players()) {
            if (uuid.equals(player.getUUID())) {
                return player;
            }
        }
        return null;
    }
}

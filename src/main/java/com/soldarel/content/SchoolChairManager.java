/*
 * Lets a player sit on a chair block by mounting them on an Interaction entity placed at the chair
 * and tagged in its persistent data with a marker flag and the chair's packed block position. sit
 * finds or creates that seat. afterEntityTick pins the seat to its chair and discards it once the
 * chair block is gone or nobody rides it. removeSeats clears the seats of one position. Rider yaw
 * is held within VIEW_ARC degrees of the chair's facing through clampFacing, on both the client
 * and the server.
 */
package com.soldarel.content;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.Tag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class SchoolChairManager {
    private static final String SEAT_MARKER = "SoldarelSchoolChairSeat";
    private static final String SEAT_POSITION = "SoldarelSchoolChairPosition";
    /**
     * Largest yaw offset in degrees either way from the chair's facing, so a seated rider can look
     * across a 160-degree span.
     */
    private static final float VIEW_ARC = 80.0F;

    private SchoolChairManager() {
    }

    /**
     * Runs on the server only, and a player already riding something is ignored. Reusing a seat
     * that already exists stops repeated clicks from stacking entities. The player mounts only if
     * the seat is empty, and yaw is clamped at once rather than on the next tick.
     */
    public static void sit(Level level, BlockPos pos, BlockState state, Player player) {
        if (level.isClientSide() || player.isPassenger()) {
            return;
        }

        Interaction seat = findSeat(level, pos);
        if (seat == null) {
            seat = createSeat(level, pos, state.getValue(SchoolChairBlock.FACING));
        }

        if (seat.getPassengers().isEmpty() && player.startRiding(seat, true)) {
            clampFacing(player, state.getValue(SchoolChairBlock.FACING));
        }
    }

    /**
     * Any other entity returns at once. The chair position comes from the seat's stored tag, not
     * from where the seat is now, so a seat that drifted is moved back.
     */
    public static void afterEntityTick(Entity entity) {
        if (!(entity instanceof Interaction seat) || !isChairSeat(seat)) {
            return;
        }
        BlockPos chairPos = BlockPos.of(seat.getPersistentData().getLong(SEAT_POSITION));
        BlockState chairState = seat.level().getBlockState(chairPos);
        // An empty seat is discarded too, so seats live only while occupied; sit creates a new one
        // on the next use.
        if (!(chairState.getBlock() instanceof SchoolChairBlock) || seat.getPassengers().isEmpty()) {
            seat.ejectPassengers();
            seat.discard();
            return;
        }

        Direction facing = chairState.getValue(SchoolChairBlock.FACING);
        // Centres the seat on the chair at half a block above its base on every tick, and points
        // it along the facing.
        seat.setPos(chairPos.getX() + 0.5D, chairPos.getY() + 0.5D, chairPos.getZ() + 0.5D);
        seat.setYRot(facing.toYRot());
        seat.setYHeadRot(facing.toYRot());
        for (Entity passenger : seat.getPassengers()) {
            clampFacing(passenger, facing);
        }
    }

    public static void clampClientFacing(Player player) {
        Entity vehicle = player.getVehicle();
        if (!(vehicle instanceof Interaction)) {
            return;
        }
        BlockState state = vehicle.level().getBlockState(vehicle.blockPosition());
        if (state.getBlock() instanceof SchoolChairBlock) {
            clampFacing(player, state.getValue(SchoolChairBlock.FACING));
        }
    }

    /**
     * Returns null when the player rides nothing, rides something other than an Interaction, or
     * the block at the vehicle's floored position is not a chair. For example, a seat at y 64.5
     * floors to block y 64, the chair's own block.
     */
    public static BlockPos chairPosition(Player player) {
        Entity vehicle = player.getVehicle();
        if (vehicle instanceof Interaction
                && vehicle.level().getBlockState(vehicle.blockPosition()).getBlock() instanceof SchoolChairBlock) {
            return vehicle.blockPosition();
        }
        return null;
    }

    /**
     * chairPos must not be null; when the player is not seated, chairPosition gives null and the
     * result is false.
     */
    public static boolean isSeatedAt(Player player, BlockPos chairPos) {
        return chairPos.equals(chairPosition(player));
    }

    public static void clampServerFacing(Player player, Direction facing) {
        clampFacing(player, facing);
    }

    public static void removeSeats(Level level, BlockPos pos) {
        for (Interaction seat : seatsAt(level, pos)) {
            seat.ejectPassengers();
            seat.discard();
        }
    }

    /**
     * The seat is centred on the block and 0.25 below its base, and it is invulnerable,
     * gravity-free and silent so it stays put. The two persistent-data entries are what
     * isChairSeat and seatsAt look for.
     */
    private static Interaction createSeat(Level level, BlockPos pos, Direction facing) {
        Interaction seat = new Interaction(EntityType.INTERACTION, level);
        seat.setPos(pos.getX() + 0.5D, pos.getY() - 0.25D, pos.getZ() + 0.5D);
        seat.setInvulnerable(true);
        seat.setNoGravity(true);
        seat.setSilent(true);
        seat.setYRot(facing.toYRot());
        seat.setYHeadRot(facing.toYRot());
        seat.getPersistentData().putBoolean(SEAT_MARKER, true);
        seat.getPersistentData().putLong(SEAT_POSITION, pos.asLong());
        level.addFreshEntity(seat);
        return seat;
    }

    private static Interaction findSeat(Level level, BlockPos pos) {
        List<Interaction> seats = seatsAt(level, pos);
        return seats.isEmpty() ? null : seats.getFirst();
    }

    private static List<Interaction> seatsAt(Level level, BlockPos pos) {
        // For a chair at (10,64,10) the box spans x and z 9.65 to 11.35 and y 62.75 to 66.25,
        // which covers both the spawn height and the ticked height. The stored-position filter
        // then drops seats of nearby chairs that fall inside the box.
        AABB searchBox = new AABB(pos).inflate(0.35D, 1.25D, 0.35D);
        return level.getEntitiesOfClass(Interaction.class, searchBox, seat -> isChairSeat(seat)
                && BlockPos.of(seat.getPersistentData().getLong(SEAT_POSITION)).equals(pos));
    }

    /**
     * Both the flag and a long-typed position are required, so an Interaction with only one of
     * them is not treated as a seat.
     */
    private static boolean isChairSeat(Interaction seat) {
        return seat.getPersistentData().getBoolean(SEAT_MARKER)
                && seat.getPersistentData().contains(SEAT_POSITION, Tag.TAG_LONG);
    }

    /**
     * wrapDegrees turns the offset into the range -180 to 180 before clamping. With facing yaw 0,
     * a yaw of 170 gives 80, and a yaw of -200 wraps to 160 and also gives 80.
     */
    private static void clampFacing(Entity entity, Direction facing) {
        float baseYaw = facing.toYRot();
        float difference = Mth.wrapDegrees(entity.getYRot() - baseYaw);
        float limitedYaw = baseYaw + Mth.clamp(difference, -VIEW_ARC, VIEW_ARC);
        entity.setYRot(limitedYaw);
        entity.setYHeadRot(limitedYaw);
    }
}

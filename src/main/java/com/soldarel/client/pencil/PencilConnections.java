package com.soldarel.client.pencil;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** Which ports of a segment face an occupied neighbour. */
final class PencilConnections {

    /** The outward direction of a port. */
    static Direction direction(PencilMesh.Port port) {
        // Exhaustive switch, so a new Port constant does not compile until it gets a direction
        // here.
        return switch (port) {
            case EAST -> Direction.EAST;
            case SOUTH -> Direction.SOUTH;
            case WEST -> Direction.WEST;
            case NORTH -> Direction.NORTH;
            case TIP -> Direction.UP;
            case SOCKET -> Direction.DOWN;
        };
    }

    /**
     * Kept once, since values() returns a fresh copy on every call.
     */
    private static final PencilMesh.Port[] PORTS = PencilMesh.Port.values();

    /**
     * The bits of the ports whose neighbour is one of {@code occupied}. An empty set covers
     * nothing.
     */
    static int covered(BlockPos self, Set<BlockPos> occupied) {
        // Example: occupied neighbours east and above give EAST.bit | TIP.bit.
        int mask = 0;
        for (PencilMesh.Port port : PORTS) {
            if (occupied.contains(self.relative(direction(port)))) {
                mask |= port.bit;
            }
        }
        return mask;
    }

    private PencilConnections() {}
}

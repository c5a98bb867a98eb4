// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.network.protocol.game;

import java.util.Optional;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/** A map's changes as the server sends them (its decorations are left out here). */
public record ClientboundMapItemDataPacket(MapId mapId, byte scale, boolean locked, Optional<MapItemSavedData.MapPatch> colorPatch)
        implements Packet<ClientGamePacketListener> {
}

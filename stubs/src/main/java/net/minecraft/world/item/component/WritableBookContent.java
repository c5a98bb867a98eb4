// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.server.network.Filterable;

public record WritableBookContent(List<Filterable<String>> pages) {
}

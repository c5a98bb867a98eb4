// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.network.syncher;

/** The id of one synched value of an entity class, with the serializer of its type. */
public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}

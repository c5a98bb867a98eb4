// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.client.particle;

import javax.annotation.Nullable;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;

/** Spawns no particles. */
public class ParticleEngine {
    /**
     * Always null here; Minecraft creates, adds and returns the particle.
     */
    @Nullable
    public Particle createParticle(ParticleOptions options, double x, double y, double z, double xSpeed, double ySpeed,
                                   double zSpeed) {
        return null;
    }

    public void createTrackingEmitter(Entity entity, ParticleOptions options, int lifetime) {
    }

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }
}

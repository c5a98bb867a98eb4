// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.SimpleParticleType;

public class HeartParticle extends Particle {
    HeartParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
        this.lifetime = 16;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprite;

        public Provider(SpriteSet sprites) {
            this.sprite = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double xSpeed, double ySpeed, double zSpeed) {
            // No sprite is picked from the set here, unlike Minecraft.
            return new HeartParticle(level, x, y + 0.5, z);
        }
    }
}

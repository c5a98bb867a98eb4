/*
 * Reworks entity sounds for forgotten mobs. It looks at non-looping, non-relative sounds whose
 * path starts with "entity." and whose source is hostile, neutral or ambient, and pins each to the
 * nearest Mob near the sound position. Exhibit projections are muted. Realistic projections and
 * unfaded ordinary mobs are left alone. Other projections and faded mobs are replaced by a
 * quieter, higher Voice plus two fainter echoes 3 and 6 ticks later. Replacement voices are kept
 * in a weak set so they pass through unchanged when they come back.
 */
package com.soldarel.client;

import com.soldarel.client.projector.ProjectionClientState;
import com.soldarel.content.forgetting.ForgettingManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;

@EventBusSubscriber(modid = "soldarel", value = Dist.CLIENT)
public final class ForgottenMobSounds {
	/**
	 * Weak keys let finished voices drop out, and the set stops replacements from being echoed
	 * again.
	 */
	private static final Set<SoundInstance> OWN = Collections.newSetFromMap(new WeakHashMap<>());

	@SubscribeEvent
	public static void sound(PlaySoundEvent event) {
		SoundInstance sound = event.getSound();
		Minecraft mc = Minecraft.getInstance();
		if (sound == null || mc.level == null || sound.isRelative() || sound.isLooping() || OWN.contains(sound) ||
			!sound.getLocation().getPath().startsWith("entity.") ||
			sound.getSource() != SoundSource.HOSTILE && sound.getSource() != SoundSource.NEUTRAL && sound.getSource() != SoundSource.AMBIENT) {
			return;
		}

		Vec3 position = new Vec3(sound.getX(), sound.getY(), sound.getZ());
		// A zero-size box inflated by 1.2 gives a 2.4-block cube; the closest mob is chosen by
		// squared distance.
		Mob source = mc.level.getEntitiesOfClass(Mob.class, new AABB(position, position).inflate(1.2D)).stream()
			.min(Comparator.comparingDouble(mob -> mob.position().distanceToSqr(position)))
			.orElse(null);
		if (source == null) return;
		if (ProjectionClientState.isExhibit(source)) {
			event.setSound(null);
			return;
		}
		if (ProjectionClientState.isRealistic(source)) return;
		if (!ProjectionClientState.isProjection(source) && ForgettingManager.fade(source) <= 0) {
			return;
		}

		// If the sound does not resolve, the original plays untouched.
		WeighedSoundEvents resolved = sound.resolve(mc.getSoundManager());
		if (resolved == null) return;
		// Replace the sound with a quieter, higher voice followed by two fainter delayed echoes.
		Voice direct = new Voice(sound, 0.60F, 1.20F, resolved);
		Voice echo = new Voice(sound, 0.16F, 1.14F, resolved);
		Voice tail = new Voice(sound, 0.07F, 1.08F, resolved);
		OWN.add(direct);
		OWN.add(echo);
		OWN.add(tail);
		// The direct voice replaces the original in this event; the echoes are scheduled 3 and 6
		// ticks later.
		event.setSound(direct);
		mc.getSoundManager().playDelayed(echo, 3);
		mc.getSoundManager().playDelayed(tail, 6);
	}

	/**
	 * Wraps the base sound, scaling volume and pitch. It returns the already-resolved event and
	 * never loops.
	 */
	private static record Voice(SoundInstance base, float volume, float pitch, WeighedSoundEvents event) implements SoundInstance {
		@Override
		public ResourceLocation getLocation() {
			return base.getLocation();
		}

		@Override
		public WeighedSoundEvents resolve(SoundManager sounds) {
			return event;
		}

		@Override
		public Sound getSound() {
			return base.getSound();
		}

		@Override
		public SoundSource getSource() {
			return base.getSource();
		}

		@Override
		public boolean isLooping() {
			return false;
		}

		@Override
		public boolean isRelative() {
			return base.isRelative();
		}

		/**
		 * Always 0; the echo spacing comes from playDelayed instead.
		 */
		public int getDelay() {
			return 0;
		}

		@Override
		public float getVolume() {
			return base.getVolume() * volume;
		}

		@Override
		public float getPitch() {
			// Capped at 2: base pitch 1.8 × 1.2 = 2.16 becomes 2.
			return Math.min(2F, base.getPitch() * pitch);
		}

		@Override
		public double getX() {
			return base.getX();
		}

		@Override
		public double getY() {
			return base.getY();
		}

		@Override
		public double getZ() {
			return base.getZ();
		}

		@Override
		public Attenuation getAttenuation() {
			return base.getAttenuation();
		}

		@Override
		public boolean canPlaySound() {
			return base.canPlaySound();
		}
	}
}

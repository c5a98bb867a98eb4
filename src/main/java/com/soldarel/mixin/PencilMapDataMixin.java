/*
 * Stores a pencil drawing ("ink") on map saved data and merges it into what players receive. The
 * ink is saved under its own NBT key, decoded back on load, and copied to locked copies. It is
 * laid over the color patch of each update packet, so clients see ink colors while the stored map
 * pixels stay unchanged. Setting ink marks the map dirty so that a patch gets produced.
 */
package com.soldarel.mixin;

import com.soldarel.content.pencil.DrawingSurface;
import com.soldarel.content.pencil.PencilMapInk;
import com.soldarel.content.pencil.SignDrawing;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundMapItemDataPacket;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MapItemSavedData.class)
public abstract class PencilMapDataMixin implements PencilMapInk {
	@Unique private static final String INK_KEY = "soldarel:pencil_ink";
	/**
	 * Starts as the MAP surface's empty drawing; save and patch composing do nothing while it is
	 * empty.
	 */
	@Unique private SignDrawing soldarel$ink = DrawingSurface.MAP.empty;

	@Shadow private void setColorsDirty(int x, int y) { throw new AssertionError(); }

	@Override public SignDrawing soldarel$mapInk() { return soldarel$ink; }

	@Override
	public void soldarel$setMapInk(SignDrawing image) {
		soldarel$ink = image;
		// Mark the whole map dirty so the new ink is sent out.
		setColorsDirty(0, 0);
		setColorsDirty(127, 127);
	}

	@Inject(method = "save", at = @At("RETURN"))
	private void soldarel$save(CompoundTag tag, HolderLookup.Provider lookup, CallbackInfoReturnable<CompoundTag> cir) {
		if (!soldarel$ink.isEmpty()) {
			// Only non-empty ink is written, so maps without a drawing keep their vanilla data.
			cir.getReturnValue().putByteArray(INK_KEY, soldarel$ink.bytes());
		}
	}

	@Inject(method = "load", at = @At("RETURN"))
	private static void soldarel$load(CompoundTag tag, HolderLookup.Provider lookup, CallbackInfoReturnable<MapItemSavedData> cir) {
		if (tag.contains(INK_KEY)) {
			// A decode failure leaves result() empty and the ink stays empty. Success goes through
			// the setter, which also marks the map dirty.
			DrawingSurface.MAP.decodeResult(tag.getByteArray(INK_KEY)).result().ifPresent(
					image -> ((PencilMapInk) cir.getReturnValue()).soldarel$setMapInk(image));
		}
	}

	@Inject(method = "locked", at = @At("RETURN"))
	private void soldarel$copyLocked(CallbackInfoReturnable<MapItemSavedData> cir) {
		((PencilMapInk) cir.getReturnValue()).soldarel$setMapInk(soldarel$ink);
	}

	// Overlay the ink's map colors onto each outgoing color patch.
	@Inject(method = "getUpdatePacket", at = @At("RETURN"))
	private void soldarel$composePatch(MapId id, Player player, CallbackInfoReturnable<Packet<?>> cir) {
		// Only map data packets carrying a color patch are changed; other packets pass through
		// untouched.
		if (soldarel$ink.isEmpty() || !(cir.getReturnValue() instanceof ClientboundMapItemDataPacket packet)) return;
		if (!(packet.colorPatch().orElse(null) instanceof MapItemSavedData.MapPatch patch)) return;
		for (int y = 0; y < patch.height(); ++y) {
			for (int x = 0; x < patch.width(); ++x) {
				// Ink is looked up by whole-map coordinates. A patch starting at (10, 20) with
				// width 5 reads local (2, 1) at (12, 21) and writes array index 1 * 5 + 2 = 7; a
				// null ink keeps the vanilla color.
				final var ink = soldarel$ink.ink(patch.startX() + x, patch.startY() + y);
				if (ink != null) {
					patch.mapColors()[y * patch.width() + x] = ink.mapColor();
				}
			}
		}
	}
}

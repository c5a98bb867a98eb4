/*
 * Adds two per-face drawings and one pending edit session to every sign block entity, and exposes
 * them through SignDrawing.Storage. The drawings are written into the block entity's save tag
 * after the vanilla fields and read back after vanilla loading. Changing the sign's allowed editor
 * clears the session.
 */
package com.soldarel.mixin;

import com.soldarel.content.pencil.SignDrawing;
import com.soldarel.content.pencil.SignDrawingEdits;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.SignBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SignBlockEntity.class)
public abstract class PencilSignEntityMixin implements SignDrawing.Storage {
    @Unique private static final String FRONT = "soldarel:front_drawing";
    @Unique private static final String BACK = "soldarel:back_drawing";

    /**
     * Both faces start as EMPTY rather than null, so the accessors, the saver and the renderer can
     * call isEmpty without null checks.
     */
    @Unique private SignDrawing soldarel$front = SignDrawing.EMPTY;
    @Unique private SignDrawing soldarel$back = SignDrawing.EMPTY;
    /**
     * Null means no edit is in progress; only soldarel$setEdit and the editor hook below change
     * it.
     */
    @Unique private SignDrawingEdits.Edit soldarel$session;

    @Override
    public SignDrawing soldarel$drawing(boolean front) {
        return front ? soldarel$front : soldarel$back;
    }

    @Override
    public void soldarel$setDrawing(boolean front, SignDrawing drawing) {
        if (front) soldarel$front = drawing;
        else soldarel$back = drawing;
    }

    @Override
    public SignDrawingEdits.Edit soldarel$edit() {
        return soldarel$session;
    }

    @Override
    public void soldarel$setEdit(@Nullable SignDrawingEdits.Edit edit) {
        soldarel$session = edit;
    }

    /**
     * Runs at the head of every call, including one with a null player, so any change of editor
     * drops the current session.
     */
    @Inject(method = "setAllowedPlayerEditor", at = @At("HEAD"))
    private void soldarel$invalidateSession(@Nullable UUID player, CallbackInfo ci) {
        soldarel$session = null;
    }

    @Inject(method = "saveAdditional", at = @At("TAIL"))
    private void soldarel$saveDrawing(CompoundTag tag, HolderLookup.Provider registries, CallbackInfo ci) {
        // An empty face writes no key at all; on load the missing key comes back as a zero-length
        // array and so as EMPTY again.
        if (!soldarel$front.isEmpty()) tag.putByteArray(FRONT, soldarel$front.bytes());
        if (!soldarel$back.isEmpty()) tag.putByteArray(BACK, soldarel$back.bytes());
    }

    @Inject(method = "loadAdditional", at = @At("TAIL"))
    private void soldarel$loadDrawing(CompoundTag tag, HolderLookup.Provider registries, CallbackInfo ci) {
        // Both faces are overwritten on every load, so a tag without the keys resets a drawing
        // held from before to EMPTY.
        soldarel$front = soldarel$readFace(tag, FRONT);
        soldarel$back = soldarel$readFace(tag, BACK);
    }

    @Unique
    private static SignDrawing soldarel$readFace(CompoundTag tag, String key) {
        // CompoundTag returns an empty array when the key is absent, which the next line maps to
        // EMPTY.
        byte[] data = tag.getByteArray(key);
        if (data.length == 0) return SignDrawing.EMPTY;

        try {
            return SignDrawing.fromBytes(data);
        } catch (IllegalArgumentException ignored) {
            return SignDrawing.EMPTY;
        }
    }
}

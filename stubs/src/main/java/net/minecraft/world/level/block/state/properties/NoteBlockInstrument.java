// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.StringRepresentable;

public enum NoteBlockInstrument implements StringRepresentable {
    /**
     * Only HARP exists here, but Minecraft defines many more instruments, some not tunable.
     */
    HARP("harp", "block.note_block.harp");

    private final String name;
    private final Holder<SoundEvent> soundEvent;

    NoteBlockInstrument(String name, String sound) {
        this.name = name;
        this.soundEvent = Holder.direct(SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace(sound)));
    }

    public Holder<SoundEvent> getSoundEvent() {
        return soundEvent;
    }

    public boolean isTunable() {
        return true;
    }

    public boolean worksAboveNoteBlock() {
        return false;
    }

    @Override
    public String getSerializedName() {
        return name;
    }
}

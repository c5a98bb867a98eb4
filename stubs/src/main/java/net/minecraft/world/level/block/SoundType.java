// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SoundType {
    public static final SoundType WOOD = of("wood");
    public static final SoundType CROP = new SoundType(1.0F, 1.0F, event("block.crop.break"), event("block.grass.step"),
            event("item.crop.plant"), event("block.grass.hit"), event("block.grass.fall"));
    public static final SoundType STONE = of("stone");
    public static final SoundType METAL = new SoundType(1.0F, 1.5F, event("block.metal.break"), event("block.metal.step"),
            event("block.metal.place"), event("block.metal.hit"), event("block.metal.fall"));
    public static final SoundType GLASS = of("glass");
    public static final SoundType WOOL = of("wool");
    public static final SoundType CHAIN = of("chain");
    public final float volume;
    public final float pitch;
    private final SoundEvent breakSound;
    /**
     * Step, place and fall sounds are stored, but unlike the game's SoundType this stub has no
     * getter for them.
     */
    private final SoundEvent stepSound;
    private final SoundEvent placeSound;
    private final SoundEvent hitSound;
    private final SoundEvent fallSound;

    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound, SoundEvent placeSound,
            SoundEvent hitSound, SoundEvent fallSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.breakSound = breakSound;
        this.stepSound = stepSound;
        this.placeSound = placeSound;
        this.hitSound = hitSound;
        this.fallSound = fallSound;
    }

    private static SoundType of(String material) {
        String prefix = "block." + material + ".";
        return new SoundType(1.0F, 1.0F, event(prefix + "break"), event(prefix + "step"), event(prefix + "place"),
                event(prefix + "hit"), event(prefix + "fall"));
    }

    private static SoundEvent event(String id) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace(id));
    }

    public float getVolume() {
        return volume;
    }

    public float getPitch() {
        return pitch;
    }

    public SoundEvent getBreakSound() {
        return breakSound;
    }

    public SoundEvent getHitSound() {
        return hitSound;
    }
}

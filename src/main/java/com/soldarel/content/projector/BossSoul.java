/*
 * Groups the checks and visuals for boss entities. A type counts as a boss if it is the Wither,
 * the Ender Dragon, tagged as a boss, or one of two mod entities. A stored preview tag is checked
 * through its "id". Bosses take double cast time.
 */
package com.soldarel.content.projector;

import com.soldarel.Soldarel;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.neoforged.neoforge.common.Tags;

import org.joml.Vector3f;

public final class BossSoul{
    private BossSoul(){}

    /**
     * Same colour as color(), written as 0xRRGGBB.
     */
    public static final int COLOR=0xFF6B97;
    /**
     * A single bit with value 8.
     */
    public static final int FLAG=1<<3;

    public static boolean isBoss(EntityType<?> type){
        var id=BuiltInRegistries.ENTITY_TYPE.getKey(type);
        return type==EntityType.WITHER
                ||type==EntityType.ENDER_DRAGON
                ||type.is(Tags.EntityTypes.BOSSES)
                ||id.equals(Soldarel.id("jade_rabbit"))
                ||id.equals(Soldarel.id("giant_mooncake"));
    }

    /**
     * An empty, malformed or unregistered id gives false. The containsKey check keeps a missing
     * key from reaching the registry lookup.
     */
    public static boolean isBoss(CompoundTag preview){
        var key=ResourceLocation.tryParse(preview.getString("id"));
        return key!=null&&BuiltInRegistries.ENTITY_TYPE.containsKey(key)&&isBoss(BuiltInRegistries.ENTITY_TYPE.get(key));
    }

    /**
     * Example: normal 40 gives 80 for a boss and 40 otherwise.
     */
    public static int castTicks(CompoundTag preview,int normal){
        return isBoss(preview)?normal*2:normal;
    }

    public static Vector3f color(){
        // Each channel is COLOR's byte divided by 255. Red 0xFF is exactly 1.
        return new Vector3f(1f,0x6B/255f,0x97/255f);
    }

    public static DustParticleOptions dust(){
        return new DustParticleOptions(color(),0.8f);
    }
}

// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.entity.npc;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public class VillagerData {
    private final VillagerProfession profession;
    private final int level;

    public VillagerData(VillagerProfession profession, int level) {
        this.profession = profession;
        this.level = Math.max(1, level);
    }

    public VillagerProfession getProfession() {
        return profession;
    }

    public int getLevel() {
        return level;
    }

    /** Stand-in: kept as the profession's registry id and the level, as villagers save it. */
    public CompoundTag save() {
        // This stub saves no villager type. The game's villager data also stores a "type" field.
        CompoundTag tag = new CompoundTag();
        tag.putString("profession", String.valueOf(BuiltInRegistries.VILLAGER_PROFESSION.getKey(profession)));
        tag.putInt("level", level);
        return tag;
    }

    public static VillagerData load(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("profession"));
        VillagerProfession profession = id == null ? null : BuiltInRegistries.VILLAGER_PROFESSION.get(id);
        return new VillagerData(profession == null ? VillagerProfession.NONE : profession, tag.getInt("level"));
    }
}

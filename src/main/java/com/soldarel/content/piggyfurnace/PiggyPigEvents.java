/*
 * Gives vanilla pigs a furnace tempt behaviour and reports their deaths to the family data of the
 * dimension recorded on them. On joining a server level, a pig whose type is exactly the vanilla
 * pig gets one PiggyFurnaceTemptGoal. On death, the "SoldarelFurnaceMate" tag in its persistent
 * data supplies a UUID, a dimension id and a packed position. These are passed to that level's
 * PiggyFamilyData.
 */
package com.soldarel.content.piggyfurnace;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

@EventBusSubscriber(modid="soldarel")
public final class PiggyPigEvents{
    @SubscribeEvent
    public static void join(EntityJoinLevelEvent e){
        // The exact type check skips other entity types that extend Pig.
        if(e.getLevel().isClientSide() || !(e.getEntity() instanceof Pig p) || p.getType() != EntityType.PIG)
            return;
        // Pigs join a level again, for example when their chunk reloads, so the goal is added only
        // if none is present yet.
        if(p.goalSelector.getAvailableGoals().stream().noneMatch(g -> g.getGoal() instanceof PiggyFurnaceTemptGoal))
            p.goalSelector.addGoal(2,new PiggyFurnaceTemptGoal(p));
    }

    /**
     * The lowest priority makes this run after other handlers for the same death.
     */
    @SubscribeEvent(priority=EventPriority.LOWEST)
    public static void death(LivingDeathEvent e){
        if(!(e.getEntity() instanceof Pig p) || !(p.level() instanceof ServerLevel s))
            return;
        // getCompound yields an empty tag when the key is missing, so pigs without a mate leave at
        // the UUID check below.
        CompoundTag t=p.getPersistentData().getCompound("SoldarelFurnaceMate");
        if(!t.hasUUID("Id"))
            return;
        ResourceLocation dimension=ResourceLocation.tryParse(t.getString("Dimension"));
        // A missing or malformed id parses to null, and the death is dropped.
        if(dimension==null)
            return;
        var d=ResourceKey.create(Registries.DIMENSION,dimension);
        var l=s.getServer().getLevel(d);
        // A dimension the server has no level for is skipped without notifying.
        if(l!=null)
            PiggyFamilyData.get(l).notifyDeath(l,t.getUUID("Id"),BlockPos.of(t.getLong("Pos")));
    }
}

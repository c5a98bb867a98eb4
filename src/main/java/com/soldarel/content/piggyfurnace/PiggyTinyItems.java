/*
 * Runs the timer kept in the TINY item component. A negative value means the timer has not
 * started. start replaces it with the game time plus 20 ticks and plays the takeout sound. Once
 * that time is reached, start removes the component. The timer is driven by items in a player's
 * hands, by a sweep of the player inventory, and by dropped item entities.
 */
package com.soldarel.content.piggyfurnace;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid="soldarel")
public final class PiggyTinyItems{
    public static void start(ItemStack stack,ServerLevel level,double x,double y,double z){
        Long ready=stack.get(PiggyFurnaceContent.TINY.get());
        if(ready==null)
            return;
        // Example: TINY is -1 at game time 1000. It becomes 1020, and the component is removed on
        // the first call at 1020 or later.
        if(ready<0){
            stack.set(PiggyFurnaceContent.TINY.get(),level.getGameTime()+20);
            level.playSound(null,x,y,z,PiggyFurnaceContent.TAKEOUT.get(),SoundSource.PLAYERS,.8f,1f);
        }else if(level.getGameTime()>=ready)
            stack.remove(PiggyFurnaceContent.TINY.get());
    }

    @SubscribeEvent
    public static void player(PlayerTickEvent.Post e){
        if(!(e.getEntity().level() instanceof ServerLevel l))
            return;
        var p=e.getEntity();
        // Hand items start or expire only while no container screen is open.
        if(p.containerMenu==p.inventoryMenu){
            start(p.getMainHandItem(),l,p.getX(),p.getY(),p.getZ());
            start(p.getOffhandItem(),l,p.getX(),p.getY(),p.getZ());
        }
        // Once per second, stacks in the inventory list whose timer has already started are
        // expired, even when they are not held. Unstarted stacks are left alone.
        if(p.tickCount%20==0)
            for(var s:p.getInventory().items){
                Long t=s.get(PiggyFurnaceContent.TINY.get());
                if(t!=null&&t>=0&&l.getGameTime()>=t)
                    s.remove(PiggyFurnaceContent.TINY.get());
            }
    }

    @SubscribeEvent
    public static void item(EntityTickEvent.Post e){
        if(!(e.getEntity() instanceof ItemEntity i)||!(i.level() instanceof ServerLevel l)||!i.getItem().has(PiggyFurnaceContent.TINY.get()))
            return;
        // The change is made on a copy and written back with setItem only when start altered it,
        // so an unchanged stack is never reassigned.
        ItemStack copy=i.getItem().copy();
        start(copy,l,i.getX(),i.getY(),i.getZ());
        if(!ItemStack.isSameItemSameComponents(copy,i.getItem()))
            i.setItem(copy);
    }
}

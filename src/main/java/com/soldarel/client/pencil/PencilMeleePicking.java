package com.soldarel.client.pencil;

import com.soldarel.content.pencil.PencilCombat;
import com.soldarel.content.pencil.RocketPencil;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;

/**
 * When attacking with a pencil that can write, retargets a block or miss hit to the closest
 * living entity within reach (no farther than the hit block); on a plain miss, shows the miss
 * feedback instead.
 */
@EventBusSubscriber(modid = "soldarel", value = Dist.CLIENT)
public final class PencilMeleePicking {

    @SubscribeEvent
    public static void widenAttack(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.getInstance();
        // A null hit result is checked before its type is read. Entity hits are left alone, so
        // only block and miss results are widened.
        if (!event.isAttack() || mc.player == null || mc.screen != null
                || mc.hitResult == null || mc.hitResult.getType() == HitResult.Type.ENTITY
                || !RocketPencil.canWrite(mc.player.getMainHandItem())) {
            return;
        }

        double reach = mc.player.entityInteractionRange();
        if (mc.hitResult.getType() == HitResult.Type.BLOCK) {
            // Capping reach at the hit block keeps the pick from reaching an entity behind that
            // block.
            reach = Math.min(reach,
                    mc.player.getEyePosition().distanceTo(mc.hitResult.getLocation()));
        }
        LivingEntity target = PencilCombat.closest(mc.player, reach);
        if (target != null) {
            // Overwrites the client's current hit result with the picked entity.
            mc.hitResult = new EntityHitResult(target);
        } else if (mc.hitResult.getType() == HitResult.Type.MISS) {
            PencilCombat.showMiss(mc.player, reach);
        }
    }

    private PencilMeleePicking() {}
}

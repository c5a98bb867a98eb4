/*
 * Tests the energy content: a drink bought from wandering traders and throwable crystal cans. The
 * drink is sipped through finishUsingItem, with the stack's damage counting the sips. Each can is
 * thrown by a use followed by a release, and server ticks run until a zombie near the player is
 * hit.
 */
package com.soldarel.content.energy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarel.TestBoot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.village.WandererTradesEvent;
import org.junit.jupiter.api.Test;

class EnergyTest {
    private static final ServerLevel LEVEL = TestBoot.level();

    @Test
    void wanderingTradersSellTheDrinkWhoseThreeSipsEnergiseAndLeaveACan() {
        List<VillagerTrades.ItemListing> generic = new ArrayList<>();
        NeoForge.EVENT_BUS.post(new WandererTradesEvent(generic, new ArrayList<>()));
        // getOffer is called with a null trader. Listings that give null or another item are
        // filtered out, and orElseThrow fails if none sells the drink.
        var offer = generic.stream().map(listing -> listing.getOffer(null, LEVEL.random))
                .filter(each -> each != null && each.getResult().is(EnergyContent.DRINK.get())).findFirst().orElseThrow();
        assertTrue(offer.getCostA().is(Items.EMERALD) && offer.getCostA().getCount() == 3);

        ServerPlayer player = TestBoot.player(TestBoot.area());
        ItemStack drink = offer.getResult().copy();
        // Each of the first two sips returns the drink with damage 1, then 2, instead of using it
        // up.
        for (int sip = 1; sip <= 2; sip++) {
            drink = drink.getItem().finishUsingItem(drink, LEVEL, player);
            assertEquals(sip, drink.getDamageValue());
        }
        // Amplifier 1 means strength level two, given together with speed and haste.
        assertEquals(1, player.getEffect(MobEffects.DAMAGE_BOOST).getAmplifier());
        assertTrue(player.hasEffect(MobEffects.MOVEMENT_SPEED) && player.hasEffect(MobEffects.DIG_SPEED));
        // The third sip returns an empty can.
        assertTrue(drink.getItem().finishUsingItem(drink, LEVEL, player).is(EnergyContent.EMPTY_CAN.get()));
    }

    @Test
    void thrownCrystalCansBurstIntoShardsAndTheFieryOneSetsAlight() {
        BlockPos pos = TestBoot.area();
        for (boolean fiery : new boolean[] {false, true}) {
            // The fiery run is placed 20 blocks along x, so its zombie and shards stay apart from
            // the first run's within the 6-block search box.
            BlockPos at = pos.offset(fiery ? 20 : 0, 0, 0);
            Zombie zombie = EntityType.ZOMBIE.create(LEVEL);
            zombie.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 3.5, 0, 0);
            LEVEL.addFreshEntity(zombie);
            ServerPlayer player = TestBoot.player(at);
            ItemStack can = new ItemStack(fiery ? EnergyContent.FIRE.get() : EnergyContent.CRYSTAL.get(), 2);
            player.setItemInHand(InteractionHand.MAIN_HAND, can);
            can.getItem().use(LEVEL, player, InteractionHand.MAIN_HAND);
            // Releasing with the use duration minus 20 as the remaining ticks means the can was
            // held for 20 ticks before release.
            can.getItem().releaseUsing(can, LEVEL, player, can.getItem().getUseDuration(can, player) - 20);
            // The throw takes one can from the stack of two.
            assertEquals(1, can.getCount());
            // Runs at most 20 ticks and stops as soon as the zombie has lost any health.
            for (int tick = 0; tick < 20 && zombie.getHealth() == zombie.getMaxHealth(); tick++) {
                TestBoot.mod().runTicks(1);
            }
            // The crystal can deals 5 damage and the fiery one 8, checked to within 1e-4. Only the
            // fiery one leaves the zombie burning.
            assertEquals(zombie.getMaxHealth() - (fiery ? 8.0F : 5.0F), zombie.getHealth(), 1e-4);
            assertEquals(fiery, zombie.getRemainingFireTicks() > 0);
            // The burst leaves 16 shard entities within 6 blocks.
            assertEquals(16, LEVEL.getEntitiesOfClass(EnergyShard.class, new AABB(at).inflate(6)).size());
        }
    }
}

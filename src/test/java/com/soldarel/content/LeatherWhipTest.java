/*
 * Tests the server side of whip and belt swings. Each test starts with a player at pos facing east
 * after five ticks of attack charge. spawn places mobs relative to the centre of pos. Swings are
 * delivered by feeding a ServerboundSwingLeatherWhipPayload through the shared receive helper. The
 * checks read mob health, motion and effects, whip durability, custom model data and the
 * topification packet sent back to the player.
 */
package com.soldarel.content;

import static com.soldarel.content.BinocularsTest.receive;
import static com.soldarel.content.CamouflageTest.sent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarel.Soldarel;
import com.soldarel.TestBoot;
import com.soldarel.network.SoldarelNetwork.ClientboundTopificationPayload;
import com.soldarel.network.SoldarelNetwork.ServerboundSwingLeatherWhipPayload;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

class LeatherWhipTest {
    private final ServerLevel level = TestBoot.level();
    private final BlockPos pos = TestBoot.area();
    private final ServerPlayer player = TestBoot.player(pos);

    LeatherWhipTest() {
        // A yaw of -90 faces +X, so east is straight ahead and west is behind.
        player.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, -90.0F, 0.0F);
        TestBoot.mod().runTicks(5); // a full attack charge at the base attack speed
    }

    /**
     * east adds to X and south adds to Z, both measured from the centre of pos.
     */
    private <T extends Mob> T spawn(EntityType<T> type, double east, double south) {
        T mob = type.create(level);
        mob.moveTo(pos.getX() + 0.5 + east, pos.getY(), pos.getZ() + 0.5 + south, 0, 0);
        level.addFreshEntity(mob);
        return mob;
    }

    private ItemStack hold(ItemStack whip) {
        player.setItemInHand(InteractionHand.MAIN_HAND, whip);
        return whip;
    }

    @Test
    void aSwingLashesWhatIsInTheConeAndCostsOneDurability() {
        ItemStack whip = hold(new ItemStack(Soldarel.LEATHER_WHIP.get()));
        // Ahead sits 2 east and 0.5 south, about 14 degrees off the facing. Aside sits 0.5 east
        // and 2.5 south, about 79 degrees off, beyond the 35-degree half-width of a 70-degree fan.
        Mob ahead = spawn(EntityType.ZOMBIE, 2.0, 0.5);
        Mob behind = spawn(EntityType.ZOMBIE, -2.0, 0.0);
        Mob aside = spawn(EntityType.ZOMBIE, 0.5, 2.5);
        receive(player, new ServerboundSwingLeatherWhipPayload(0));
        // A charged leather whip deals 4 damage; the copper belt test below expects 5.
        assertEquals(ahead.getMaxHealth() - 4.0F, ahead.getHealth());
        assertEquals(behind.getMaxHealth(), behind.getHealth());
        assertEquals(aside.getMaxHealth(), aside.getHealth(), "outside the 70 degree fan");
        assertEquals(1, whip.getDamageValue());
        // Right after the swing the whip carries an animation model value.
        assertEquals(905242, whip.get(DataComponents.CUSTOM_MODEL_DATA).value());

        TestBoot.mod().runTicks(2);
        // Two ticks later the value has moved on while the whip is still held, and three ticks
        // after that it is removed.
        assertEquals(905244, whip.get(DataComponents.CUSTOM_MODEL_DATA).value(), "the attack animation steps while held");
        TestBoot.mod().runTicks(3);
        assertNull(whip.get(DataComponents.CUSTOM_MODEL_DATA));
    }

    @Test
    void aSwingBeforeTheWhipRechargesOnlyPushes() {
        hold(new ItemStack(Soldarel.LEATHER_WHIP.get()));
        // The first swing spends the charge. The zombie is spawned only afterwards, so it is only
        // in reach of the second, uncharged swing.
        receive(player, new ServerboundSwingLeatherWhipPayload(0));
        Mob ahead = spawn(EntityType.ZOMBIE, 2.0, 0.5);
        receive(player, new ServerboundSwingLeatherWhipPayload(0));
        assertEquals(ahead.getMaxHealth(), ahead.getHealth());
        // Positive X velocity means the uncharged swing pushed the zombie east, away from the
        // player, without hurting it.
        assertTrue(ahead.getDeltaMovement().x > 0.0);
    }

    @Test
    void ownPetsOnlyGetACalmingFlickAndBlockHitsSweepToo() {
        ItemStack whip = hold(new ItemStack(Soldarel.LEATHER_WHIP.get()));
        Wolf wolf = spawn(EntityType.WOLF, 2.0, 0.0);
        CompoundTag owner = new CompoundTag();
        // Ownership is set through the same Owner tag the wolf reads from its save data.
        owner.putUUID("Owner", player.getUUID());
        wolf.readAdditionalSaveData(owner);
        Mob zombie = spawn(EntityType.ZOMBIE, 6.0, 0.0);
        wolf.setTarget((Mob) zombie);
        // A left-click on the block east of the player and one up, hit on its west face, is enough
        // to start a swing; the wolf in that direction is then lashed.
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos.relative(Direction.EAST).above(), Direction.WEST,
                PlayerInteractEvent.LeftClickBlock.Action.START));
        // An owned pet takes only 1 damage, gains speed, and has both its target and its last
        // attacker cleared, so it neither keeps chasing the zombie nor turns on the player.
        assertEquals(wolf.getMaxHealth() - 1.0F, wolf.getHealth());
        assertTrue(wolf.hasEffect(MobEffects.MOVEMENT_SPEED));
        assertNull(wolf.getTarget());
        assertNull(wolf.getLastHurtByMob());
        assertEquals(1, whip.getDamageValue());
    }

    @Test
    void copperBeltHitsHarderAndTopifiesBabiesWhenEnchanted() {
        ItemStack belt = hold(new ItemStack(Soldarel.COPPER_BELT.get()));
        Pig baby = spawn(EntityType.PIG, 2.0, 0.0);
        baby.setBaby(true);
        receive(player, new ServerboundSwingLeatherWhipPayload(0));
        // The copper belt deals 5 damage to the baby pig, one more than the leather whip's 4.
        assertEquals(baby.getMaxHealth() - 5.0F, baby.getHealth());

        belt.enchant(AdvancedComposterTest.enchantment(level, Soldarel.TOPIFICATION_ENCHANTMENT), 1);
        // The new pig is spawned before the old baby is discarded, so the enchanted swing finds
        // only the second baby.
        Pig other = spawn(EntityType.PIG, 2.0, 0.0);
        baby.discard();
        other.setBaby(true);
        receive(player, new ServerboundSwingLeatherWhipPayload(0));
        // With Topification the baby is left unharmed and a topification payload is sent for it
        // instead.
        assertEquals(other.getMaxHealth(), other.getHealth());
        ClientboundTopificationPayload topified = sent(player, ClientboundTopificationPayload.class).getLast();
        assertEquals(other.getId(), topified.entityId());
        assertTrue(topified.active());
    }
}

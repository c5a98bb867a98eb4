/*
 * Runs a Projectionist through one cast and its death in the shared test level. A rune captured
 * from a zombie goes in its offhand, and it casts at a player. The test then checks the
 * projection's type and distance, the wear on the caster's main-hand item, the cap on the
 * projection's max health, and the filled rune it drops.
 */
package com.soldarel.content.projector.illager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarel.TestBoot;
import com.soldarel.content.projector.ProjectorContent;
import com.soldarel.content.projector.RuneData;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import org.junit.jupiter.api.Test;

class ProjectionistTest {
    private final ServerLevel level = TestBoot.level();
    private final BlockPos area = TestBoot.area();

    @Test
    void aProjectionistCastsItsRuneMobAtItsTargetCapsItAndDropsItsRuneOnDeath() {
        ServerPlayer target = TestBoot.player(area);
        Zombie model = EntityType.ZOMBIE.create(level);
        level.addFreshEntity(model);
        Projectionist caster = ProjectionistContent.ENTITY.get().create(level);
        CompoundTag saved = new CompoundTag();
        CompoundTag own = new CompoundTag();
        own.putBoolean("LoadoutInitialized", true);
        saved.put("Projectionist", own);
        caster.load(saved);
        caster.moveTo(area.getX() + 0.5, area.getY(), area.getZ() + 8.5, 0, 0);
        // The rune is captured while the zombie is still in the level, and the zombie is discarded
        // right after, so the projection asserted below comes from the rune's data and not from a
        // live zombie.
        caster.setItemSlot(EquipmentSlot.OFFHAND, RuneData.capture(model));
        model.discard();
        level.addFreshEntity(caster);
        caster.setTarget(target);

        // One tick more than CAST_TICKS gives the cast room to finish before the projection is
        // read.
        TestBoot.mod().runTicks(Projectionist.CAST_TICKS + 1);
        Mob projection = caster.projection();
        assertEquals(EntityType.ZOMBIE, projection.getType());
        // 6 * 6 * 3 = 108 is a squared distance, so the projection must land within about 10.4
        // blocks of the target.
        assertTrue(projection.distanceToSqr(target) < 6 * 6 * 3);
        assertEquals(1, caster.getMainHandItem().getDamageValue());

        projection.getAttribute(Attributes.MAX_HEALTH).addPermanentModifier(new AttributeModifier(
                ResourceLocation.parse("soldarel:test_boost"), 100, AttributeModifier.Operation.ADD_VALUE));
        // A +100 max-health modifier is added, then one entity tick event is posted by hand; the
        // assertion shows that a handler of that event brings max health back to 40 or less.
        NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(projection));
        assertTrue(projection.getMaxHealth() <= 40);

        // Finds the smallest seed whose first nextFloat is below 0.1 (seed 0 is tried first, then
        // 1, 2 and so on); reseeding the caster's random with it just before death keeps the rune
        // drop checked below from depending on chance.
        long seed = 0;
        while (RandomSource.create(seed).nextFloat() >= 0.1F) {
            seed++;
        }
        caster.getRandom().setSeed(seed);
        caster.die(level.damageSources().playerAttack(target));
        assertTrue(projection.isRemoved());
        assertNull(caster.projection());
        assertTrue(level.getEntitiesOfClass(ItemEntity.class, new AABB(caster.blockPosition()).inflate(2)).stream()
                .anyMatch(drop -> drop.getItem().is(ProjectorContent.RUNE.get()) && RuneData.isFilled(drop.getItem())));
    }
}

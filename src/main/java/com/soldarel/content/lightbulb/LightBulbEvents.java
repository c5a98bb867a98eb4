/*
 * Handles entities that wear a bulb on the server. Each tick counts down a honey timer kept in the
 * bulb's data and unlocks the bulb when it ends; every fourth tick it recomputes power, records
 * lit and power in the tag, and keeps a mouth light block at the head level with the power. The
 * tag is read once, changed in place and saved only when a dirty flag was set. Item-use events
 * stop eating and drinking except honey, a finished honey bottle is passed to LightBulbItem, chat
 * from a wearer is rewritten, and broken plays glass effects and deals shard damage.
 */
package com.soldarel.content.lightbulb;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/** Worn-bulb ticking, blocked eating and drinking, honey, chat speech and shard breakage. */
@EventBusSubscriber(modid = "soldarel")
public final class LightBulbEvents {

    @SubscribeEvent
    public static void tick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity entity)
                || !(entity.level() instanceof ServerLevel level)
                || !entity.isAlive()
                || !LightBulbItem.worn(entity)) return;

        LightBulbItem.bind(entity);
        ItemStack bulb = entity.getItemBySlot(EquipmentSlot.HEAD);
        CompoundTag tag = LightBulbItem.data(bulb);
        boolean dirty = false;

        // A missing key reads as 0 and does nothing; at 1 the key is removed and the bulb
        // unlocked, so a value of 3 unlocks on the third tick.
        int honey = tag.getInt("BulbHoneyTicks");
        if (honey > 0) {
            dirty = true;
            if (honey == 1) {
                tag.remove("BulbHoneyTicks");
                LightBulbItem.unlock(bulb);
            } else {
                tag.putInt("BulbHoneyTicks", honey - 1);
            }
        }

        // Every fourth tick: advancements, power and the mouth light.
        if (entity.tickCount % 4 == 0) {
            LightBulbAdvancements.worn(entity);
            boolean social = false;
            int power;
            // The social scan runs here only when the player's advancements need it, and its
            // result is handed to power to avoid a second scan; other entities take power(entity),
            // which still scans for players.
            if (entity instanceof ServerPlayer sp
                    && LightBulbAdvancements.needsSocial(sp)) {
                social = LightBulbPower.nearbyPairAhead(sp);
                power = LightBulbPower.power(entity, social);
                LightBulbAdvancements.social(sp, social);
            } else {
                power = LightBulbPower.power(entity);
            }
            boolean lit = power > 0;
            // Values are written only when they change, so the item is saved only on a real
            // change.
            if (lit != tag.getBoolean("BulbLit")) {
                tag.putBoolean("BulbLit", lit);
                dirty = true;
            }
            if (power != tag.getInt("BulbPower")) {
                tag.putInt("BulbPower", power);
                dirty = true;
            }
            if (lit) {
                // lightPosition returns null when the head block and its six neighbours are all
                // occupied, and then no light is placed.
                BlockPos pos = LightBulbPower.lightPosition(entity);
                if (pos != null) {
                    BlockState old = level.getBlockState(pos);
                    // The block is set only when it is not already a mouth light at this power;
                    // flag 2 sends the change to clients without neighbour updates.
                    if (!old.is(LightBulbContent.MOUTH_LIGHT.get()) || old.getValue(LightBulbBlock.LEVEL) != power) {
                        level.setBlock(pos, LightBulbContent.MOUTH_LIGHT.get().defaultBlockState().setValue(LightBulbBlock.LEVEL, power), 2);
                    }
                    // The worn bulb is handed to the light's block entity on each update,
                    // including when the block was already in place.
                    if (level.getBlockEntity(pos) instanceof LightBulbBlockEntity be) {
                        be.store(bulb);
                    }
                }
            }
        }
        if (dirty) LightBulbItem.save(bulb, tag);
    }

    /**
     * Honey bottles are always allowed; anything with an eat or drink animation or with food
     * properties for this entity is blocked while a bulb is worn.
     */
    public static boolean blocked(LivingEntity entity, ItemStack stack) {
        return LightBulbItem.worn(entity)
                && !stack.is(Items.HONEY_BOTTLE)
                && (stack.getUseAnimation() == UseAnim.EAT
                || stack.getUseAnimation() == UseAnim.DRINK
                || stack.getFoodProperties(entity) != null);
    }

    /**
     * Cancelling both at start and on every use tick also stops a use that began before the bulb
     * was put on.
     */
    @SubscribeEvent
    public static void start(LivingEntityUseItemEvent.Start event) {
        if (blocked(event.getEntity(), event.getItem())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void using(LivingEntityUseItemEvent.Tick event) {
        if (blocked(event.getEntity(), event.getItem())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void finish(LivingEntityUseItemEvent.Finish event) {
        if (event.getItem().is(Items.HONEY_BOTTLE)) LightBulbItem.honeyFinished(event.getEntity());
    }

    /**
     * HIGHEST priority rewrites the message before other chat handlers see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void chat(ServerChatEvent event) {
        if (LightBulbItem.worn(event.getPlayer())) {
            event.setMessage(BulbSpeechCommands.message(event.getRawText()));
        }
    }

    /**
     * Server only: a glass break sound at eye height with pitch 1.5, 24 glass particles just below
     * the eyes, then 6 damage of the SHARDS type, looked up with OrThrow calls that throw if it is
     * not registered.
     */
    public static void broken(LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        level.playSound(null, entity.getX(), entity.getEyeY(), entity.getZ(),
                SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 1.0F, 1.5F);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.GLASS.defaultBlockState()),
                entity.getX(), entity.getEyeY() - 0.15, entity.getZ(), 24, 0.15, 0.10, 0.15, 0.08);
        entity.hurt(new DamageSource(level.registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(LightBulbContent.SHARDS)), 6);
    }

    private LightBulbEvents() {
    }
}

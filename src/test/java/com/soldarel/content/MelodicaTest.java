/*
 * Tests the melodica, the music sheets and the record bread by calling item methods and handing
 * network payloads to their registered server handlers. singer gives a player a melodica that is
 * already singing, with a sheet in the offhand. Singing state lives in data components on the
 * melodica stack, and completed forgotten melodies are kept in the player's persistent data. The
 * tests check advancements, entity AI state, the jukebox contents and the tone packets sent to a
 * player.
 */
package com.soldarel.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarel.Soldarel;
import com.soldarel.TestBoot;
import com.soldarel.network.SoldarelNetwork;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.Test;

class MelodicaTest {
    private static final ServerLevel LEVEL = TestBoot.level();
    private static final MelodicaItem MELODICA = Soldarel.MELODICA.get();

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void receive(T payload, ServerPlayer player) {
        PayloadRegistrar.Registration<T> registration = (PayloadRegistrar.Registration<T>) PayloadRegistrar.registrations().stream()
                .filter(each -> each.type().id().equals(payload.type().id())).findFirst().orElseThrow();
        registration.handler().handle(payload, () -> player);
    }

    /** A player at pos playing a melodica in the main hand, with the sheet in the other. */
    private static ServerPlayer singer(BlockPos pos, ItemStack sheet) {
        ServerPlayer player = TestBoot.player(pos);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(MELODICA));
        // use switches singing on. The sheet goes into the offhand only afterwards, so starting to
        // sing never sees it.
        MELODICA.use(LEVEL, player, InteractionHand.MAIN_HAND);
        player.setItemInHand(InteractionHand.OFF_HAND, sheet);
        return player;
    }

    private static Zombie zombie(BlockPos pos) {
        Zombie zombie = EntityType.ZOMBIE.create(LEVEL);
        zombie.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
        LEVEL.addFreshEntity(zombie);
        return zombie;
    }

    @Test
    void useTogglesSingingAndPuttingItAwayStopsIt() {
        ServerPlayer player = singer(TestBoot.area(), ItemStack.EMPTY);
        ItemStack melodica = player.getMainHandItem();
        assertEquals(Boolean.TRUE, melodica.get(Soldarel.MELODICA_SINGING.get()));
        // One tick with the melodica selected counts the sing animation down by one from
        // SING_ANIMATION_TICKS.
        MELODICA.inventoryTick(melodica, LEVEL, player, 0, true);
        assertEquals(MelodicaItem.SING_ANIMATION_TICKS - 1, melodica.get(Soldarel.MELODICA_ANIMATION_TICKS.get()));
        MELODICA.use(LEVEL, player, InteractionHand.MAIN_HAND);
        assertNull(melodica.get(Soldarel.MELODICA_SINGING.get()));
        // Singing is switched on again, and then a tick with selected false, as if the melodica
        // were put away, must switch it off.
        MELODICA.use(LEVEL, player, InteractionHand.MAIN_HAND);
        MELODICA.inventoryTick(melodica, LEVEL, player, 0, false);
        assertNull(melodica.get(Soldarel.MELODICA_SINGING.get()));
    }

    @Test
    void everyForgottenMelodyPlayedEarnsTheAdvancementAndTheRecordOutlivesDeath() {
        ItemStack blank = new ItemStack(Soldarel.FORGOTTEN_MUSIC_SHEET.get());
        ServerPlayer player = singer(TestBoot.area(), blank);
        // Slot 40 is the offhand slot index. Ticking a blank forgotten sheet there writes exactly
        // one page: the melody for the variant stored on it.
        Soldarel.FORGOTTEN_MUSIC_SHEET.get().inventoryTick(blank, LEVEL, player, 40, false);
        assertEquals(List.of(MusicSheetItem.forgottenMelody(MusicSheetItem.forgottenVariant(blank))), MusicSheetItem.pages(blank));
        var advancement = player.server.getAdvancements().get(Soldarel.FORGOTTEN_MELODY_ADVANCEMENT);
        for (int variant = 0; variant < MusicSheetItem.FORGOTTEN_MELODY_COUNT; variant++) {
            // The advancement must still be open before each variant is completed, so it is done
            // only after the last of FORGOTTEN_MELODY_COUNT.
            assertFalse(player.getAdvancements().getOrStartProgress(advancement).isDone());
            // Each completion payload is sent with the matching variant's sheet in the offhand.
            player.setItemInHand(InteractionHand.OFF_HAND, MusicSheetItem.createForgottenMelody(variant));
            receive(new SoldarelNetwork.ServerboundCompletePastMelodyPayload(variant), player);
        }
        assertTrue(player.getAdvancements().getOrStartProgress(advancement).isDone());
        ServerPlayer respawned = TestBoot.player(player.blockPosition().offset(5, 0, 0));
        // Cloning with the death flag set must carry the completed melody record over to the new
        // player.
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(respawned, player, true));
        assertEquals(15, respawned.getPersistentData().getInt("SoldarelCompletedForgottenMelodies"));
    }

    @Test
    void aPastSheetMakesNearbyMobsPonderOncePerSessionUntilTimeOrHarmReleasesThem() {
        BlockPos pos = TestBoot.area();
        ItemStack sheet = MusicSheetItem.createForgottenMelody(1);
        // The Past enchantment on the sheet is what makes a completed melody affect nearby mobs.
        sheet.enchant(LEVEL.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Soldarel.PAST_ENCHANTMENT), 1);
        ServerPlayer player = singer(pos, sheet);
        Zombie near = zombie(pos.offset(4, 0, 0));
        Zombie hurt = zombie(pos.offset(-4, 0, 0));
        // Near and hurt are 4 blocks from the singer and far is 30, which is out of range.
        Zombie far = zombie(pos.offset(30, 0, 0));
        receive(new SoldarelNetwork.ServerboundCompletePastMelodyPayload(1), player);
        // A pondering mob has its AI switched off and its pitch set to 35.
        assertTrue(near.isNoAi() && near.getXRot() == 35.0F);
        assertFalse(far.isNoAi());
        // Damage posted through the incoming-damage event releases the hurt mob at once.
        NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(hurt, LEVEL.damageSources().generic(), 1.0F));
        assertFalse(hurt.isNoAi());
        Zombie late = zombie(pos.offset(0, 0, -4));
        // A second completion in the same singing session affects no new mobs, even one that is in
        // range.
        receive(new SoldarelNetwork.ServerboundCompletePastMelodyPayload(1), player);
        assertFalse(late.isNoAi(), "once per singing session");
        // Stopping and restarting the melodica begins a new session, so the next completion
        // affects late.
        MELODICA.use(LEVEL, player, InteractionHand.MAIN_HAND);
        MELODICA.use(LEVEL, player, InteractionHand.MAIN_HAND);
        receive(new SoldarelNetwork.ServerboundCompletePastMelodyPayload(1), player);
        assertTrue(late.isNoAi());
        // After 61 ticks both mobs are released and the pitch is reset to 0.
        TestBoot.mod().runTicks(61);
        assertFalse(near.isNoAi() || late.isNoAi());
        assertEquals(0.0F, near.getXRot());
    }

    @Test
    void aJukeboxRecordsNearbyMelodicasIntoBreadThatPlaysBackWhenEaten() {
        BlockPos pos = TestBoot.area();
        LEVEL.setBlock(pos, Blocks.JUKEBOX.defaultBlockState(), 3);
        ServerPlayer player = singer(pos.offset(2, 0, 0), ItemStack.EMPTY);
        ItemStack recorded = new ItemStack(Soldarel.RECORD_BREAD.get());
        // This loaf gets a recording with no notes, so it counts as already recorded; the loop
        // then tries it and a blank stack of two on the jukebox.
        RecordBreadItem.setRecording(recorded, new int[0], 0);
        for (ItemStack bread : List.of(recorded, new ItemStack(Soldarel.RECORD_BREAD.get(), 2))) {
            player.setItemInHand(InteractionHand.OFF_HAND, bread);
            bread.getItem().useOn(new UseOnContext(player, InteractionHand.OFF_HAND, new BlockHitResult(pos.getCenter(), Direction.UP, pos, false)));
        }
        JukeboxBlockEntity jukebox = (JukeboxBlockEntity) LEVEL.getBlockEntity(pos);
        // The jukebox ends up holding a blank loaf. One of the two blanks remains in the offhand,
        // so only one loaf was taken.
        assertTrue(jukebox.getTheItem().is(Soldarel.RECORD_BREAD.get()) && !RecordBreadItem.isRecorded(jukebox.getTheItem()));
        assertEquals(1, player.getOffhandItem().getCount());

        // A second singer 40 blocks away plays note 70 over the same time. The playback check
        // later expects only note 60, so this singer is out of recording range.
        ServerPlayer far = singer(pos.offset(40, 0, 0), ItemStack.EMPTY);
        receive(new SoldarelNetwork.ServerboundPlayMelodicaNotePayload(60, false, false, 1), player);
        receive(new SoldarelNetwork.ServerboundPlayMelodicaNotePayload(70, false, false, 1), far);
        TestBoot.mod().runTicks(10);
        receive(new SoldarelNetwork.ServerboundStopMelodicaPayload(2), player);
        // After the stop payload and 600 ticks, the jukebox has ejected the bread as a dropped
        // item holding one track.
        TestBoot.mod().runTicks(600);
        assertTrue(jukebox.getTheItem().isEmpty());
        ItemStack bread = LEVEL.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(2)).getFirst().getItem();
        assertTrue(RecordBreadItem.isRecorded(bread) && RecordBreadItem.getTrackCount(bread) == 1);

        ServerPlayer eater = TestBoot.player(pos.offset(-3, 0, 0));
        // Eating the loaf starts playback that follows the eater; two ticks let the first tone
        // packets go out.
        bread.getItem().finishUsingItem(bread, LEVEL, eater);
        TestBoot.mod().runTicks(2);
        // Keeps only custom payload packets that are melodica tones following the eater, so other
        // packets sent to that connection are ignored.
        List<SoldarelNetwork.ClientboundMelodicaTonePayload> tones = eater.connection.sentPackets().stream()
                .filter(packet -> packet instanceof ClientboundCustomPayloadPacket custom
                        && custom.payload() instanceof SoldarelNetwork.ClientboundMelodicaTonePayload tone && tone.followEntityId() == eater.getId())
                .map(packet -> (SoldarelNetwork.ClientboundMelodicaTonePayload) ((ClientboundCustomPayloadPacket) packet).payload()).toList();
        assertTrue(!tones.isEmpty() && tones.stream().allMatch(tone -> tone.active() && tone.midiNote() == 60));
        TestBoot.mod().runTicks(600);
        // After 600 more ticks the last packet sent must not be an active tone, which means
        // playback has stopped.
        assertFalse(eater.connection.sentPackets().getLast() instanceof ClientboundCustomPayloadPacket custom
                && custom.payload() instanceof SoldarelNetwork.ClientboundMelodicaTonePayload tone && tone.active(), "the tune ends");
    }
}

/*
 * Tests the chalk box end to end on a live server level: drawing on block faces, sending draws
 * while the use key is held, fading and washing of drawings, throwing chalk, and a mob hit by
 * chalk. Each test gets fresh fields in which one player stands at the test area facing east with
 * a chalk box in the main hand. Serverbound payloads go in through BinocularsTest.receive, and
 * clientbound payloads are read back through CamouflageTest.sent. Drawings are checked through the
 * saved data as an 8-by-8 grid of cells, where 0 means blank and any other value is the colour
 * index plus one.
 */
package com.soldarel.content;

import static com.soldarel.content.BinocularsTest.receive;
import static com.soldarel.content.CamouflageTest.sent;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarel.Soldarel;
import com.soldarel.TestBoot;
import com.soldarel.client.ChalkClientEffects;
import com.soldarel.network.SoldarelNetwork.ClientboundChalkDrawingPayload;
import com.soldarel.network.SoldarelNetwork.ClientboundChalkEntityMarkPayload;
import com.soldarel.network.SoldarelNetwork.ServerboundChalkDrawPayload;
import com.soldarel.network.SoldarelNetwork.ServerboundChalkSelectPayload;
import com.soldarel.network.SoldarelNetwork.ServerboundThrowChalkPayload;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import org.junit.jupiter.api.Test;

class ChalkTest {
    /**
     * Level, area and player come from TestBoot, so game rules and blocks changed here outlive the
     * test unless they are restored, as the rule tests do in finally blocks.
     */
    private final ServerLevel level = TestBoot.level();
    private final BlockPos pos = TestBoot.area();
    private final ServerPlayer player = TestBoot.player(pos);
    /**
     * The same stack is held by the player and inspected by the assertions, so the chalk counts
     * read here are the ones the server changed.
     */
    private final ItemStack box = new ItemStack(Soldarel.CHALK_BOX.get());

    ChalkTest() {
        // A yaw of -90 faces +X (east), which aims the look ray and throws at the walls placed
        // east of the area.
        player.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, -90.0F, 0.0F);
        player.setItemInHand(InteractionHand.MAIN_HAND, box);
    }

    private byte[] face(BlockPos wall, Direction face) {
        // Reads the stored cells for one face of one block, keyed by the packed block position.
        return ChalkDrawingSavedData.get(level).pixels(wall.asLong(), face);
    }

    /**
     * Counts the cells that hold any colour, no matter which one.
     */
    private static long drawn(byte[] pixels) {
        int count = 0;
        for (byte pixel : pixels) {
            count += pixel != 0 ? 1 : 0;
        }
        return count;
    }

    @Test
    void chalkBoxDrawsJoinedStrokesOnABlockFaceAndTheDrawingIsSyncedAndCleaned() {
        BlockPos wall = pos.relative(Direction.EAST).above();
        level.setBlock(wall, Blocks.STONE.defaultBlockState(), 3);
        // With an 8-cell grid, 0.3 up gives row floor(0.3*8)=2 and 0.6 along z gives column
        // floor(0.6*8)=4, which is the index 2*8+4 checked below.
        Vec3 hit = new Vec3(wall.getX(), wall.getY() + 0.3, wall.getZ() + 0.6);
        box.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, new BlockHitResult(hit, Direction.WEST, wall, false)));
        assertEquals(1, face(wall, Direction.WEST)[2 * 8 + 4], "white is colour 0, stored as 1");
        // One use of the item costs one unit of the colour.
        assertEquals(ChalkBoxItem.MAX_CHALK_PER_COLOR - 1, ChalkBoxItem.chalk(box, 0));
        assertArrayEquals(face(wall, Direction.WEST), sent(player, ClientboundChalkDrawingPayload.class).getLast().pixels());

        // The server traces the player's own look rather than using the payload's cell. The eye
        // sits about 0.62 into the raised wall, so the row is floor(0.62*8)=4, and z 0.5 gives
        // column 4. The stroke then joins back to the previous cell (4, 2) by filling (4, 3), and
        // the whole stroke costs a single unit.
        receive(player, new ServerboundChalkDrawPayload(wall, Direction.WEST.get3DDataValue(), 0, 0));
        byte[] pixels = face(wall, Direction.WEST);
        assertEquals(3, drawn(pixels), "the look ray hits cell (4, 4) and the stroke is joined down to (4, 2)");
        assertEquals(1, pixels[4 * 8 + 4]);
        assertEquals(1, pixels[3 * 8 + 4]);
        assertEquals(ChalkBoxItem.MAX_CHALK_PER_COLOR - 2, ChalkBoxItem.chalk(box, 0));

        ServerPlayer late = TestBoot.player(pos.relative(Direction.NORTH, 3));
        // Firing the chunk-watch event stands in for a player who starts tracking the chunk later,
        // and they should receive the whole current drawing.
        NeoForge.EVENT_BUS.post(new ChunkWatchEvent.Sent(late, level.getChunkAt(wall), level));
        assertArrayEquals(pixels, sent(late, ClientboundChalkDrawingPayload.class).getLast().pixels());

        // Breaking the block wipes its drawing and pushes an empty grid to players already
        // watching.
        NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, wall, level.getBlockState(wall), player));
        assertEquals(0, drawn(face(wall, Direction.WEST)));
        assertEquals(0, drawn(sent(late, ClientboundChalkDrawingPayload.class).getLast().pixels()));
    }

    @Test
    void holdingUseWithTheChalkBoxSendsDrawsEveryOtherTick() {
        Minecraft minecraft = Minecraft.getInstance();
        // The test reads what the client code sends through this listener's sent() list.
        ClientPacketListener connection = new ClientPacketListener(level.getServer().registryAccess());
        minecraft.player = new LocalPlayer(minecraft, new ClientLevel(connection, Level.OVERWORLD), connection, player.getGameProfile());
        minecraft.player.setItemInHand(InteractionHand.MAIN_HAND, box);
        // The client aims at the top face of the area block, so each tick where the draw fires
        // produces a draw payload.
        minecraft.hitResult = new BlockHitResult(pos.getCenter(), Direction.UP, pos, false);
        minecraft.options.keyUse.setDown(true);
        try {
            for (int tick = 0; tick < 6; tick++) {
                ChalkClientEffects.clientTick();
            }
            // Six ticks with use held give three payloads, one every other tick.
            assertEquals(3, connection.sent().stream().filter(ServerboundChalkDrawPayload.class::isInstance).count());
        } finally {
            // Minecraft is a singleton, so key state, hit result and player are reset even when
            // the assertion fails.
            minecraft.options.keyUse.setDown(false);
            minecraft.hitResult = null;
            minecraft.player = null;
        }
    }

    @Test
    void drawingsFadeAfterTheDecayRuleAndWhereWaterTouchesThem() {
        GameRules.IntegerValue decay = level.getGameRules().getRule(Soldarel.RULE_CHALK_WRITING_DECAY_TICKS);
        int before = decay.get();
        BlockPos wall = pos.relative(Direction.EAST).above();
        // Two blocks south keeps the water placed next to this wall away from the dry wall.
        BlockPos wet = wall.relative(Direction.SOUTH, 2);
        try {
            // A 100-tick lifetime lets the fade be seen within the test run.
            decay.set(100, level.getServer());
            for (BlockPos block : List.of(wall, wet)) {
                level.setBlock(block, Blocks.STONE.defaultBlockState(), 3);
                box.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                        new BlockHitResult(new Vec3(block.getX(), block.getY() + 0.5, block.getZ() + 0.5), Direction.WEST, block, false)));
            }
            // The water sits on the west side of the block, directly against the drawn face.
            level.setBlock(wet.relative(Direction.WEST), Blocks.WATER.defaultBlockState(), 3);
            TestBoot.mod().runTicks(20);
            assertEquals(0, drawn(face(wet, Direction.WEST)));
            // After 20 ticks only the wet drawing is gone, so washing works well before the decay
            // time runs out.
            assertEquals(1, drawn(face(wall, Direction.WEST)));
            TestBoot.mod().runTicks(100);
            assertEquals(0, drawn(face(wall, Direction.WEST)));
        } finally {
            decay.set(before, level.getServer());
        }
    }

    @Test
    void thrownChalkUsesUpTheSelectedColourAndSplatsWhereItLands() {
        BlockPos wall = pos.relative(Direction.EAST, 4).above();
        level.setBlock(wall, Blocks.STONE.defaultBlockState(), 3);
        // Selecting colour 3 makes throws spend that colour instead of white.
        receive(player, new ServerboundChalkSelectPayload(3));
        assertEquals(3, ChalkBoxItem.selectedColor(box));
        receive(player, new ServerboundThrowChalkPayload(0));
        // One throw empties the selected colour completely and leaves white full.
        assertEquals(0, ChalkBoxItem.chalk(box, 3));
        assertEquals(ChalkBoxItem.MAX_CHALK_PER_COLOR, ChalkBoxItem.chalk(box, 0));
        List<ThrownChalk> thrown = level.getEntitiesOfClass(ThrownChalk.class, new AABB(pos).inflate(3));
        assertEquals(1, thrown.size());
        receive(player, new ServerboundThrowChalkPayload(1));
        // The stored colour 3 is now empty, so no second entity is spawned.
        assertEquals(1, level.getEntitiesOfClass(ThrownChalk.class, new AABB(pos).inflate(3)).size(), "an empty colour cannot be thrown");

        // The wall is four blocks east in the throw direction, so the chalk lands and is removed
        // within five ticks.
        TestBoot.mod().runTicks(5);
        assertTrue(thrown.getFirst().isRemoved());
        byte[] pixels = face(wall, Direction.WEST);
        assertEquals(5, drawn(pixels), "a plus-shaped splat");
        for (byte pixel : pixels) {
            // Every splat cell holds 4, which is colour 3 stored as 3 + 1.
            assertTrue(pixel == 0 || pixel == 4);
        }
    }

    @Test
    void aChalkToTheHeadHurtsStunsAndMarksAMobUntilTheStunPassesAndWaterWashesTheMark() {
        Zombie zombie = EntityType.ZOMBIE.create(level);
        // The zombie stands 3 blocks east in the throw path, with yaw 90 so that it faces the
        // player.
        zombie.moveTo(pos.getX() + 3.5, pos.getY(), pos.getZ() + 0.5, 90.0F, 0.0F);
        level.addFreshEntity(zombie);
        receive(player, new ServerboundThrowChalkPayload(0));
        TestBoot.mod().runTicks(4);
        // The hit deals exactly 2 health of damage.
        assertEquals(zombie.getMaxHealth() - 2.0F, zombie.getHealth());
        assertTrue(zombie.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
        assertTrue(zombie.isNoAi());
        assertTrue(zombie.getPersistentData().getBoolean("SoldarelChalkMarked"));
        assertTrue(sent(player, ClientboundChalkEntityMarkPayload.class).getLast().active());

        // Once the stun passes, AI returns but the mark stays until water reaches the mob.
        TestBoot.mod().runTicks(10);
        assertFalse(zombie.isNoAi());
        level.setBlock(zombie.blockPosition(), Blocks.WATER.defaultBlockState(), 3);
        // A single tick in water is enough to clear the mark and send an inactive mark payload.
        TestBoot.mod().runTicks(1);
        assertFalse(zombie.getPersistentData().getBoolean("SoldarelChalkMarked"));
        assertFalse(sent(player, ClientboundChalkEntityMarkPayload.class).getLast().active());
    }
}

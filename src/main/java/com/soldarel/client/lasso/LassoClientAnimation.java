/*
 * Keeps client-side lasso animation state and answers pose queries for renderers. tick() rescans
 * thrown lassos, picks the local player's lasso hand, chooses between spinning, reeling and
 * untying, and sends bare-hand untie input to the server. Other players' untie state arrives
 * through acceptUntie, and the query methods read all of it to place the lasso hand. State is
 * static and tied to one level; a level change or clear() resets it.
 */
package com.soldarel.client.lasso;

import com.soldarel.content.lasso.LassoContent;
import com.soldarel.content.lasso.LassoPayloads;
import com.soldarel.content.lasso.ThrownLasso;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class LassoClientAnimation {
    public enum Action { IDLE, SPIN, REEL, UNTIE }
    /**
     * Owner entity id to that owner's thrown lasso, rebuilt from scratch every 5 ticks.
     */
    private static final Map<Integer, ThrownLasso> PROJECTILES = new HashMap<>();
    private static ClientLevel world;
    private static int scanDelay;
    private static int untieTarget = -1;
    private static int untieTicks;
    private static boolean untieLatched;
    private static boolean useWasDown;
    private static Action localAction = Action.IDLE;
    private static InteractionHand localHand = InteractionHand.MAIN_HAND;
    private static ItemStack localStack = ItemStack.EMPTY;
    private static int localSlot = -1;
    private static boolean bareSent;
    private static final Map<Integer, LassoPayloads.UntieVisual> UNTYING = new HashMap<>();
    private LassoClientAnimation() {}
    public static boolean isLasso(ItemStack stack) { return LassoContent.isLasso(stack); }
    public static int color(ItemStack stack) { return LassoContent.color(stack); }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (world != mc.level) { clear(); world = mc.level; }
        if (world == null || mc.player == null) return;
        // scanDelay counts down; clear() sets it to 0, so the first tick in a new level rescans at
        // once.
        if (--scanDelay <= 0) {
            scanDelay = 5;
            PROJECTILES.clear();
            for (Entity e : world.entitiesForRendering())
                if (e instanceof ThrownLasso loop && !loop.isRemoved() && loop.getOwner() != null) {
                    int owner = loop.getOwner().getId();
                    ThrownLasso previous = PROJECTILES.get(owner);
                    // When one owner has several loops, the one with the lowest entity id is kept.
                    if (previous == null || loop.getId() < previous.getId()) PROJECTILES.put(owner, loop);
                }
        }
        boolean use = mc.screen == null && mc.options.keyUse.isDown() &&
                !LassoClientBindings.isBound(mc.player);
        // The hand actively using a lasso wins; otherwise the off hand is chosen when the main
        // hand holds something other than a lasso, else the main hand. A sword in the main hand
        // thus selects the off hand.
        InteractionHand hand = mc.player.isUsingItem() && isLasso(mc.player.getUseItem())
                ? mc.player.getUsedItemHand()
                : (!isLasso(mc.player.getMainHandItem()) && !mc.player.getMainHandItem().isEmpty())
                ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        ItemStack stack = mc.player.getItemInHand(hand);
        boolean bareHand = stack.isEmpty() && !mc.player.isUsingItem();
        // Untie progress is dropped when use is released, the hand holds neither a lasso nor
        // nothing, or the stack instance, selected slot or hand differs from last tick.
        if (!use || (!isLasso(stack) && !bareHand) || (!localStack.isEmpty() && localStack != stack) ||
                (localSlot != -1 && localSlot != mc.player.getInventory().selected) ||
                localHand != hand) { untieTarget = -1; untieTicks = 0; untieLatched = false; }
        localHand = hand;
        localSlot = mc.player.getInventory().selected;
        localStack = stack;
        localAction = Action.IDLE;
        if (use && (bareHand || (isLasso(stack) && !mc.player.getCooldowns().isOnCooldown(stack.getItem())))) {
            // A new untie target is taken only on the tick use is first pressed, with the
            // crosshair on a bound living mob within 4 blocks (16 is 4 squared); untieLatched then
            // keeps this press from falling back to spinning.
            if (!useWasDown && mc.hitResult instanceof EntityHitResult hit &&
                    hit.getEntity() instanceof LivingEntity target && LassoClientBindings.isBound(target) &&
                    mc.player.distanceToSqr(target) <= 16D) { untieTarget = target.getId(); untieTicks = 0; untieLatched = true; }
            Entity tied = untieTarget < 0 ? null : world.getEntity(untieTarget);
            // Untying continues while the target stays bound, within 4.5 blocks (20.25 squared
            // distance) and in sight, with untieTicks capped at 40.
            if (tied != null && LassoClientBindings.isBound(tied) &&
                    mc.player.distanceToSqr(tied) <= 20.25D && mc.player.hasLineOfSight(tied))
            { untieTicks = Math.min(40, untieTicks + 1); localAction = Action.UNTIE; }
            else if (!untieLatched && isLasso(stack)) {
                untieTarget = -1; untieTicks = 0;
                // SPIN while none of this player's loops is out, REEL once one is.
                localAction = projectile(mc.player) == null ? Action.SPIN : Action.REEL;
            }
        }
        // Only bare-hand untying is sent: on its first tick, then whenever tickCount is a multiple
        // of 5, and one stop message with target -1 once it ends.
        boolean shouldSend = bareHand && localAction == Action.UNTIE;
        if (shouldSend && (!bareSent || mc.player.tickCount % 5 == 0))
            PacketDistributor.sendToServer(new LassoPayloads.UntieInput(untieTarget, hand, true));
        else if (!shouldSend && bareSent)
            PacketDistributor.sendToServer(new LassoPayloads.UntieInput(-1, localHand, false));
        bareSent = shouldSend;
        useWasDown = use;
    }

    public static void acceptUntie(LassoPayloads.UntieVisual p) {
        if (p.targetId() < 0) UNTYING.remove(p.actorId());
        else UNTYING.put(p.actorId(), p);
    }

    public static ThrownLasso projectile(LivingEntity owner) {
        if (owner == null || owner.level() != world) return null;
        ThrownLasso loop = PROJECTILES.get(owner.getId());
        return loop != null && !loop.isRemoved() && loop.level() == world && loop.getOwner() == owner
                ? loop : null;
    }

    /**
     * Bound entities are always IDLE, the local player uses this tick's result, a remote actor
     * with an untie visual is UNTIE, and otherwise a lasso in use means SPIN or REEL.
     */
    public static Action action(LivingEntity entity) {
        if (LassoClientBindings.isBound(entity)) return Action.IDLE;
        if (entity == Minecraft.getInstance().player) return localAction;
        if (UNTYING.containsKey(entity.getId())) return Action.UNTIE;
        if (!entity.isUsingItem() || !isLasso(entity.getUseItem())) return Action.IDLE;
        return projectile(entity) == null ? Action.SPIN : Action.REEL;
    }

    public static InteractionHand hand(LivingEntity entity) {
        if (entity == Minecraft.getInstance().player && localAction != Action.IDLE) return localHand;
        LassoPayloads.UntieVisual visual = UNTYING.get(entity.getId());
        if (visual != null) return visual.hand();
        if (entity.isUsingItem() && isLasso(entity.getUseItem())) return entity.getUsedItemHand();
        return isLasso(entity.getMainHandItem()) ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
    }

    public static HumanoidArm arm(LivingEntity entity, InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? entity.getMainArm() : entity.getMainArm().getOpposite();
    }

    public static float untieProgress(float partial) {
        // With untieTicks 21 and partial 0.5, progress is (21 - 1 + 0.5) / 40 = 0.5125; it reaches
        // 1 at the 40-tick cap with partial 1.
        return localAction == Action.UNTIE ? Mth.clamp((untieTicks - 1 + partial) / 40F, 0F, 1F) : 0F;
    }

    /** View-relative grip offset of the lasso hand, mirrored on the x axis for the left arm. */
    public static Vec3 grip(LivingEntity owner, float partial) {
        int side = arm(owner, hand(owner)) == HumanoidArm.RIGHT ? 1 : -1;
        float t = owner.tickCount + partial;
        Action action = action(owner);
        // coil swings between 0 and 1 while reeling; at 1 the grip is (side * 0.27, -0.23, -0.49),
        // pulled in and up from the rest grip (side * 0.34, -0.30, -0.64).
        double coil = action == Action.REEL ? (Math.sin(t * 0.55D) + 1D) * 0.5D : 0D;
        double untie = action == Action.UNTIE ? Math.sin(t * 0.85D) : 0D;
        double spin = action == Action.SPIN ? Math.sin(t * 0.55D) * 0.028D : 0D;
        return new Vec3(side * (0.34D - coil * 0.07D + untie * 0.025D), -0.30D + coil * 0.07D + untie * 0.025D + spin,
                -0.64D + coil * 0.15D);
    }

    /** World-space position of the hand holding the lasso; uses the camera in first person, the body otherwise. */
    public static Vec3 handPosition(LivingEntity owner, float partial) {
        Minecraft mc = Minecraft.getInstance();
        if (owner == mc.player && mc.options.getCameraType().isFirstPerson()) {
            Vec3 grip = grip(owner, partial);
            Camera.NearPlane plane = mc.gameRenderer.getMainCamera().getNearPlane();
            // The near plane gives a camera basis: its centre sets the forward direction and its
            // edges the right and up unit vectors; grip.z is negative, so -grip.z moves the hand
            // forward.
            Vec3 origin = plane.getPointOnPlane(0F, 0F);
            Vec3 right = plane.getPointOnPlane(1F, 0F).subtract(origin).normalize();
            Vec3 up = plane.getPointOnPlane(0F, 1F).subtract(origin).normalize();
            return mc.gameRenderer.getMainCamera().getPosition()
                    .add(origin.normalize().scale(-grip.z)).add(right.scale(grip.x)).add(up.scale(grip.y));
        }
        int side = arm(owner, hand(owner)) == HumanoidArm.RIGHT ? 1 : -1;
        float yaw = Mth.rotLerp(partial, owner.yBodyRotO, owner.yBodyRot) * Mth.DEG_TO_RAD;
        double scale = owner.getScale();
        Action action = action(owner);
        // Hand height is 1.25, 1.10 or 1.00 times scale for SPIN, REEL or anything else, offset
        // 0.34 to the hand's side and 0.5 along z, then turned by the interpolated body yaw.
        double height = action == Action.SPIN ? 1.25D : action == Action.REEL ? 1.10D : 1.00D;
        Vec3 offset = new Vec3(-side * 0.34D * scale, height * scale, 0.50D * scale).yRot(-yaw);
        return owner.getPosition(partial).add(offset);
    }

    public static void removed(Entity entity) {
        UNTYING.remove(entity.getId());
        // Drops cached loops that are the removed entity or belong to it, and stops untying it.
        PROJECTILES.values().removeIf(loop -> loop == entity || loop.getOwner() == entity);
        if (entity.getId() == untieTarget) { untieTarget = -1; untieTicks = 0; }
    }

    public static void clear() {
        PROJECTILES.clear(); world = null; scanDelay = 0;
        untieTarget = -1; untieTicks = 0; untieLatched = false; useWasDown = false;
        localAction = Action.IDLE; localHand = InteractionHand.MAIN_HAND; localStack = ItemStack.EMPTY;
        localSlot = -1; bareSent = false; UNTYING.clear();
    }
}

/*
 * Lasso poses overwrite the arm and leg rotations of a humanoid model for an entity that is bound
 * or performing a lasso action, after first recording the rotations they replace. Saved rotations
 * are kept in a map keyed by model. restore must run after the model is drawn, so that the next
 * entity sharing that model starts from its own pose; clear restores every entry at once. Player
 * models also have their sleeve and trouser layers saved and realigned to the posed limbs.
 */
package com.soldarel.client.lasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

/**
 * Temporary humanoid-model pose overrides for lasso actions. The original rotations are saved
 * weakly per model so they can be restored later.
 */
public final class LassoHumanoidPoses {
    /**
     * Snapshot of one part's three rotation angles. The one-argument constructor captures the
     * current angles, and restore writes them back.
     */
    private record Rotation(ModelPart part, float x, float y, float z) {
        Rotation(ModelPart part) { this(part, part.xRot, part.yRot, part.zRot); }
        void restore() { part.xRot = x; part.yRot = y; part.zRot = z; }
    }
    /**
     * Weak keys let an entry disappear once its model is no longer reachable. Each value holds
     * four limb snapshots, or eight for a player model.
     */
    private static final Map<EntityModel<?>, List<Rotation>> SAVED = new WeakHashMap<>();
    private LassoHumanoidPoses() {}

    public static void apply(EntityModel<?> model, LivingEntity entity, float partialTick) {
        if (!(model instanceof HumanoidModel<?> human)) return;
        boolean bound = LassoClientBindings.isBound(entity);
        LassoClientAnimation.Action action = LassoClientAnimation.action(entity);
        if (!bound && action == LassoClientAnimation.Action.IDLE) return;

        // Restoring first undoes any pose left from an earlier call that was never restored, so
        // the snapshot below records the model's own rotations rather than lasso ones.
        restore(model);
        List<Rotation> saved = new ArrayList<>(8);
        saved.add(new Rotation(human.rightArm));
        saved.add(new Rotation(human.leftArm));
        saved.add(new Rotation(human.rightLeg));
        saved.add(new Rotation(human.leftLeg));
        if (model instanceof PlayerModel<?> player) {
            saved.add(new Rotation(player.rightSleeve));
            saved.add(new Rotation(player.leftSleeve));
            saved.add(new Rotation(player.rightPants));
            saved.add(new Rotation(player.leftPants));
        }
        SAVED.put(model, saved);

        // Time in ticks, including the partial frame. At a rate of 0.55, one full sine cycle takes
        // about 11.4 ticks.
        float time = entity.tickCount + partialTick;
        if (bound) {
            // Bound pose: arms drawn in towards the body, legs pressed together.
            set(human.rightArm, -0.42F, -0.12F, -0.30F);
            set(human.leftArm, -0.42F, 0.12F, 0.30F);
            set(human.rightLeg, 0.0F, 0.0F, 0.035F);
            set(human.leftLeg, 0.0F, 0.0F, -0.035F);
        } else {
            HumanoidArm arm = LassoClientAnimation.arm(entity, LassoClientAnimation.hand(entity));
            ModelPart active = arm == HumanoidArm.RIGHT ? human.rightArm : human.leftArm;
            ModelPart support = arm == HumanoidArm.RIGHT ? human.leftArm : human.rightArm;
            // Mirrors the y and z angles for a left-handed action. For example, SPIN at time 0 on
            // the right arm gives x -1.65, y 0.26 and z -0.23; on the left arm, y and z become
            // -0.26 and 0.23.
            int side = arm == HumanoidArm.RIGHT ? 1 : -1;
            switch (action) {
                case SPIN -> set(active, -1.65F + Mth.sin(time * 0.55F) * 0.15F, side * (0.10F + Mth.cos(time * 0.55F) * 0.16F), side * -0.23F);
                case REEL -> {
                    // The active and support arms move in opposite phase, each swinging 0.28
                    // radians either way around -1.23.
                    float pull = Mth.sin(time * 0.55F);
                    set(active, -1.23F + pull * 0.28F, side * -0.16F, side * -0.12F);
                    set(support, -1.23F - pull * 0.28F, side * 0.22F, side * 0.15F);
                }
                case UNTIE -> {
                    float work = Mth.sin(time * 0.85F);
                    set(active, -1.35F + work * 0.11F, side * -0.30F, side * -0.10F);
                    set(support, -1.35F - work * 0.11F, side * 0.30F, side * 0.10F);
                }
                default -> {
                    // IDLE cannot reach here for unbound entities because of the guard above.
                }
            }
        }
        // Player outer layers are separate ModelParts; copying the already-posed base limbs keeps
        // sleeves/trousers aligned with the limbs.
        if (model instanceof PlayerModel<?> player) {
            player.rightSleeve.copyFrom(human.rightArm);
            player.leftSleeve.copyFrom(human.leftArm);
            player.rightPants.copyFrom(human.rightLeg);
            player.leftPants.copyFrom(human.leftLeg);
        }
    }

    /**
     * Overwrites all three angles at once; parts that are never set keep whatever rotation the
     * model already had.
     */
    private static void set(ModelPart part, float x, float y, float z) { part.xRot = x; part.yRot = y; part.zRot = z; }

    public static void restore(EntityModel<?> model) {
        List<Rotation> saved = SAVED.remove(model);
        // With no entry, nothing was posed, so the call does nothing.
        if (saved != null) saved.forEach(Rotation::restore);
    }

    /** Restores and forgets every saved pose. */
    public static void clear() {
        SAVED.values().forEach(parts -> parts.forEach(Rotation::restore));
        SAVED.clear();
    }
}

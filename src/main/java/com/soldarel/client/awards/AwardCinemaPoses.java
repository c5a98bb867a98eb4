/*
 * Reposes entity models for an award scene by writing their ModelPart fields directly. The giver,
 * the receiver and clapping bystanders get scripted arm, leg, head and bow motion driven by the
 * scene age in ticks. Before each change, the model's current part transforms are copied into a
 * per-model Snapshot, so callers must follow every apply with restore or restoreAll once drawing
 * is done. Without that, the altered pose leaks into other renders of that model. Humanoid models
 * are reset to a neutral stance and driven with absolute angles, while other models only have
 * their head pitch added to. Player models also copy the final poses onto their overlay parts.
 */
package com.soldarel.client.awards;

import com.soldarel.mixin.QuadrupedModelAccessor;
import com.soldarel.mixin.WolfModelAccessor;
import com.soldarel.network.AwardPayloads;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HeadedModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

/**
 * Animates already-posed models by mutating their ModelPart fields. The original
 * values are saved per model and put back by {@link #restore} / {@link #restoreAll}.
 */
public final class AwardCinemaPoses {
    /**
     * Weak keys let a snapshot go once its model is unreachable. While the model lives, its
     * snapshot is reused across frames instead of being rebuilt.
     */
    private static final Map<EntityModel<?>, Snapshot> SAVED = new WeakHashMap<>();

    private AwardCinemaPoses() {
    }

    public static void apply(EntityModel<?> rawModel, LivingEntity entity, float partialTick) {
        AwardCinema.SceneState scene = AwardCinema.scene(entity);
        if (scene == null) {
            return;
        }
        AwardPayloads.Scene packet = scene.packet();
        boolean giver = entity.getId() == packet.giver();
        boolean receiver = entity.getId() == packet.receiver();
        // Bystanders are posed only inside the scene's clapping window; the giver and receiver
        // always continue.
        boolean clapping = !giver && !receiver && scene.clapping(partialTick);
        if (!giver && !receiver && !clapping) {
            return;
        }
        Snapshot snapshot = SAVED.computeIfAbsent(rawModel, Snapshot::new);
        // Capture runs on every apply, so the saved values are this frame's pose from the renderer
        // and not an older one.
        snapshot.capture();
        float time = scene.age(partialTick);

        if (rawModel instanceof HumanoidModel<?> model) {
            neutral(model);
            if (clapping) {
                // The envelope multiplies a rise keyed to (t-130)/5 by one minus a fall keyed to
                // (t-165)/5. Both windows are 5 ticks wide.
                float clap = AwardCinema.smooth((time - 130F) / 5F)
                        * (1F - AwardCinema.smooth((time - 165F) / 5F));
                // The cosine repeats every 8 ticks and is shifted and halved into the 0..1 range;
                // at t = 130 it is 1, so the hands start wide apart.
                float wave = (Mth.cos((time - 130F) * (float) Math.PI / 4F) + 1F) * 0.5F;
                arms(model, -1.30F * clap, (0.22F + 0.48F * wave) * clap, 0.08F * clap);
                model.head.xRot = 0.04F + Mth.sin(time * 0.8F) * 0.045F;
            } else if (giver) {
                // With phase 0 the giver's arms stay fully raised. Otherwise e falls as
                // smooth((t-90)/20) grows, lowering the arms across ticks 90 to 110.
                float e = packet.phase() == 0 ? 1F : 1F - AwardCinema.smooth((time - 90F) / 20F);
                arms(model, -1.28F * e, 0.22F * e, 0.08F * e);
            } else if (time < 30F) {
                float e = AwardCinema.smooth(time / 6F)
                        * (1F - AwardCinema.smooth((time - 22F) / 8F));
                ModelPart arm = entity.getMainArm() == HumanoidArm.RIGHT
                        ? model.rightArm : model.leftArm;
                arm.xRot = -2.25F * e;
                // The yRot and zRot signs flip with the main arm, so a left-handed entity reaches
                // in mirror image.
                arm.yRot = (entity.getMainArm() == HumanoidArm.RIGHT ? -0.55F : 0.55F) * e;
                arm.zRot = (entity.getMainArm() == HumanoidArm.RIGHT ? 0.20F : -0.20F) * e;
                model.head.xRot = -0.10F * e;
            } else if (time < 70F) {
                float e = AwardCinema.smooth((time - 30F) / 5F)
                        * (1F - AwardCinema.smooth((time - 65F) / 5F));
                // The legs swing in opposite directions by up to 0.60 radians, and the arms
                // counter-swing at 0.65 of that amount.
                float stride = Mth.sin((time - 30F) * 0.65F) * 0.60F * e;
                model.rightLeg.xRot = stride;
                model.leftLeg.xRot = -stride;
                model.rightArm.xRot = -stride * 0.65F;
                model.leftArm.xRot = stride * 0.65F;
            } else {
                float raise = AwardCinema.smooth((time - 70F) / 20F);
                arms(model, -1.28F * raise, 0.22F * raise, 0.08F * raise);
                float bow = time < 130F
                        ? AwardCinema.smooth((time - 110F) / 20F)
                        : 1F - AwardCinema.smooth((time - 130F) / 20F);
                // The bow peaks at 0.72 radians; bow() writes its offsets on top of the arm angles
                // just set.
                bow(model, bow * 0.72F);
            }
            // The hat and the player overlay parts copy the finished base poses, so they don't
            // stay at the pose the renderer gave them.
            model.hat.copyFrom(model.head);
            if (model instanceof PlayerModel<?> player) {
                player.rightSleeve.copyFrom(model.rightArm);
                player.leftSleeve.copyFrom(model.leftArm);
                player.jacket.copyFrom(model.body);
                player.rightPants.copyFrom(model.rightLeg);
                player.leftPants.copyFrom(model.leftLeg);
            }
            return;
        }

        // A model without a findable head is left as it is, though its snapshot was already
        // captured.
        ModelPart head = head(rawModel);
        if (head == null) {
            return;
        }
        if (clapping) {
            // 非人形旁观者以点头代替鼓掌。
            head.xRot += Mth.sin((time - 130F) * 0.8F) * 0.13F;
        } else if (receiver && packet.phase() == 1) {
            float nod = time < 130F
                    ? AwardCinema.smooth((time - 110F) / 20F)
                    : 1F - AwardCinema.smooth((time - 130F) / 20F);
            head.xRot += nod * 0.35F;
        }
    }

    /**
     * Zeroes the rotation and z offset of the six main parts and resets their y pivots to fixed
     * values. This makes the scripted angles start from the same stance whatever walk or look
     * animation the renderer applied.
     */
    private static void neutral(HumanoidModel<?> model) {
        neutralPart(model.head);
        neutralPart(model.body);
        neutralPart(model.rightArm);
        neutralPart(model.leftArm);
        neutralPart(model.rightLeg);
        neutralPart(model.leftLeg);
        model.head.y = model.body.y = 0F;
        model.rightArm.y = model.leftArm.y = 2F;
        model.rightLeg.y = model.leftLeg.y = 12F;
    }

    private static void neutralPart(ModelPart part) {
        part.xRot = part.yRot = part.zRot = 0F;
        part.z = 0F;
    }

    /**
     * Mirrors yRot and zRot between the arms so both fold inward evenly; for example, inward 0.22
     * sets right yRot to -0.22 and left yRot to 0.22.
     */
    private static void arms(HumanoidModel<?> model, float forward, float inward, float roll) {
        model.rightArm.xRot = model.leftArm.xRot = forward;
        model.rightArm.yRot = -inward;
        model.leftArm.yRot = inward;
        model.rightArm.zRot = roll;
        model.leftArm.zRot = -roll;
    }

    // 身体绕髋部前倾，头和手臂随之移动。
    private static void bow(HumanoidModel<?> model, float angle) {
        // The body pivot swings around a point 12 units down. For angle 0.72, s ≈ 0.659 and c ≈
        // 0.752, giving body.y ≈ 2.98 and body.z ≈ -7.91. The head follows that pivot and pitches
        // 1.08 × angle. The arms use radius 10 and add angle to the pitch they already have.
        float s = Mth.sin(angle), c = Mth.cos(angle);
        model.body.xRot = angle;
        model.body.y = 12F - 12F * c;
        model.body.z = -12F * s;
        model.head.y = model.body.y;
        model.head.z = model.body.z;
        model.head.xRot = angle + 0.08F * angle;
        model.rightArm.y = model.leftArm.y = 12F - 10F * c;
        model.rightArm.z = model.leftArm.z = -10F * s;
        model.rightArm.xRot += angle;
        model.leftArm.xRot += angle;
    }

    /**
     * Does nothing for a model that was never posed, or whose snapshot was already restored.
     */
    public static void restore(EntityModel<?> model) {
        Snapshot snapshot = SAVED.get(model);
        if (snapshot != null) {
            snapshot.restore();
        }
    }

    /**
     * Reverts every captured model and then empties the map, so later apply calls build fresh
     * snapshots.
     */
    public static void restoreAll() {
        SAVED.values().forEach(Snapshot::restore);
        SAVED.clear();
    }

    /**
     * The lookup tries HeadedModel first, then the two accessor interfaces, in that order.
     */
    private static ModelPart head(EntityModel<?> model) {
        if (model instanceof HeadedModel headed) {
            return headed.getHead();
        }
        if (model instanceof QuadrupedModelAccessor quadruped) {
            return quadruped.soldarel$getHead();
        }
        if (model instanceof WolfModelAccessor wolf) {
            return wolf.soldarel$getHead();
        }
        return null;
    }

    private static final class Snapshot {
        private final ModelPart[] parts;
        private final float[] values;
        private boolean active;

        /**
         * The part list is chosen once, from the model type seen on first use, and stays fixed for
         * the snapshot's life. Models with no head get an empty list.
         */
        Snapshot(EntityModel<?> model) {
            if (model instanceof PlayerModel<?> p) {
                parts = new ModelPart[]{p.head, p.hat, p.body, p.rightArm, p.leftArm,
                        p.rightLeg, p.leftLeg, p.rightSleeve, p.leftSleeve,
                        p.jacket, p.rightPants, p.leftPants};
            } else if (model instanceof HumanoidModel<?> h) {
                parts = new ModelPart[]{h.head, h.hat, h.body, h.rightArm, h.leftArm,
                        h.rightLeg, h.leftLeg};
            } else if (head(model) != null) {
                parts = new ModelPart[]{head(model)};
            } else {
                parts = new ModelPart[0];
            }
            // Each part takes nine floats: position x, y and z, then rotation, then scale.
            values = new float[parts.length * 9];
        }

        void capture() {
            for (int i = 0; i < parts.length; i++) {
                ModelPart p = parts[i];
                int n = i * 9;
                values[n] = p.x;
                values[n + 1] = p.y;
                values[n + 2] = p.z;
                values[n + 3] = p.xRot;
                values[n + 4] = p.yRot;
                values[n + 5] = p.zRot;
                values[n + 6] = p.xScale;
                values[n + 7] = p.yScale;
                values[n + 8] = p.zScale;
            }
            active = true;
        }

        void restore() {
            // The active flag stops restore from writing values twice, or before any capture has
            // filled the array.
            if (!active) {
                return;
            }
            for (int i = 0; i < parts.length; i++) {
                ModelPart p = parts[i];
                int n = i * 9;
                p.x = values[n];
                p.y = values[n + 1];
                p.z = values[n + 2];
                p.xRot = values[n + 3];
                p.yRot = values[n + 4];
                p.zRot = values[n + 5];
                p.xScale = values[n + 6];
                p.yScale = values[n + 7];
                p.zScale = values[n + 8];
            }
            active = false;
        }
    }
}

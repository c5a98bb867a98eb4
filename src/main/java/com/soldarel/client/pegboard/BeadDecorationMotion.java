/*
 * Drives the swing of bead decorations from the motion of the entities carrying them. Each
 * unpaused client tick finds velocity and acceleration for every tracked entity from its position
 * and body yaw, then advances the pendulum of each attachment. Rendering calls sample every frame,
 * which creates attachments and keeps them alive, and attachments not sampled for more than 60
 * ticks are dropped. Renderers push and pop the entity being drawn so held-item rendering can find
 * its owner. All state is static and is cleared whenever the client level instance changes.
 */
package com.soldarel.client.pegboard;

import com.soldarel.content.pegboard.BeadDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(value = Dist.CLIENT, modid = "soldarel")
public final class BeadDecorationMotion {
  /**
   * Velocity is in blocks per second and acceleration in blocks per second squared. Discontinuity
   * marks a tick where motion was zeroed: the first tick an entity is seen, a non-finite step, or
   * a step above 160 blocks per second.
   */
  public record Movement(Vec3 velocity, Vec3 acceleration, boolean discontinuity) {
    public double speed() {
      return velocity.length();
    }

    public double horizontalSpeed() {
      return velocity.horizontalDistance();
    }
  }

  private static final Movement STILL = new Movement(Vec3.ZERO, Vec3.ZERO, false);
  /**
   * Weak keys stop this map from keeping entities reachable; tick also removes removed or
   * foreign-level entities itself.
   */
  private static final WeakHashMap<LivingEntity, Owner> OWNERS = new WeakHashMap<>();
  /**
   * Used as a stack: pushes and pops must be paired by the caller around rendering, and a pop on
   * an empty stack is ignored.
   */
  private static final List<LivingEntity> RENDER_OWNERS = new ArrayList<>();
  /**
   * Compared by identity with the client level, so any change, including to null, resets all
   * tracking.
   */
  private static Object world;
  /**
   * Counts unpaused ticks in the current level; attachment seen stamps are compared against it to
   * expire them.
   */
  private static int ticks;

  private static final class Owner {
    Vec3 position;
    Vec3 velocity = Vec3.ZERO;
    float yaw;
    boolean initialized;
    Movement movement = STILL;
    final Map<String, Attachment> attachments = new HashMap<>();
  }

  private static final class Attachment {
    Item item;
    BeadDecoration.Pose mounting;
    final BeadPendulum pendulum = new BeadPendulum();
    int seen;
    double length;
    double radius;
  }

  public static Movement selfMovement() {
    return movement(Minecraft.getInstance().player);
  }

  public static Movement movement(LivingEntity entity) {
    if (entity == null) {
      return STILL;
    }
    // Asking about an entity starts tracking it, but its motion stays STILL until the next tick
    // measures it.
    return OWNERS.computeIfAbsent(entity, ignored -> new Owner()).movement;
  }

  public static void pushRenderOwner(LivingEntity owner) {
    RENDER_OWNERS.add(owner);
  }

  public static void popRenderOwner() {
    if (!RENDER_OWNERS.isEmpty()) {
      RENDER_OWNERS.remove(RENDER_OWNERS.size() - 1);
    }
  }

  static LivingEntity renderOwner() {
    return RENDER_OWNERS.isEmpty() ? null : RENDER_OWNERS.get(RENDER_OWNERS.size() - 1);
  }

  /**
   * Returns null, so nothing swings, when there is no entity or level, when the entity is not the
   * exact instance the level holds under its id, or while a preview transform is set. A different
   * item or mounting in the same slot resets the pendulum, so a new decoration starts at rest.
   * Length and radius are stored for the next tick.
   */
  static BeadPendulum sample(LivingEntity entity, String slot, ItemStack stack, BeadDecoration.Pose mounting, double length, double radius) {
    Minecraft mc = Minecraft.getInstance();
    if (entity == null || mc.level == null || mc.level.getEntity(entity.getId()) != entity || BeadDecorationRendering.previewTransform != null) {
      return null;
    }
    Owner owner = OWNERS.computeIfAbsent(entity, ignored -> new Owner());
    Attachment attachment = owner.attachments.computeIfAbsent(slot, ignored -> new Attachment());
    if (attachment.item != stack.getItem() || !mounting.equals(attachment.mounting)) {
      attachment.pendulum.reset();
    }
    attachment.item = stack.getItem();
    attachment.mounting = mounting;
    attachment.seen = ticks;
    attachment.length = length;
    attachment.radius = radius;
    return attachment.pendulum;
  }

  @SubscribeEvent
  public static void tick(ClientTickEvent.Post event) {
    Minecraft mc = Minecraft.getInstance();
    if (world != mc.level) {
      world = mc.level;
      OWNERS.clear();
      RENDER_OWNERS.clear();
      ticks = 0;
    }
    // While paused, ticks does not advance, so attachments do not expire and pendulums hold still.
    if (mc.level == null || mc.isPaused()) {
      return;
    }
    ticks++;
    if (mc.player != null) {
      // The local player is always tracked, and exempt from removal below, so selfMovement has
      // data even with no decorations.
      OWNERS.computeIfAbsent(mc.player, ignored -> new Owner());
    }
    for (var iterator = OWNERS.entrySet().iterator(); iterator.hasNext(); ) {
      var entry = iterator.next();
      LivingEntity entity = entry.getKey();
      Owner owner = entry.getValue();
      if (entity.isRemoved() || entity.level() != mc.level) {
        iterator.remove();
        continue;
      }
      Vec3 position = entity.position();
      // Per-tick displacement times 20 gives blocks per second: moving 0.1 blocks in one tick
      // gives a velocity of 2.0.
      Vec3 velocity = owner.initialized ? position.subtract(owner.position).scale(20.0D) : Vec3.ZERO;
      // Squared speed is compared with 160 squared to avoid a square root; past that the step
      // counts as a jump.
      boolean jump = !owner.initialized || !Double.isFinite(velocity.lengthSqr()) || velocity.lengthSqr() > 160.0D * 160.0D;
      Vec3 acceleration = jump ? Vec3.ZERO : velocity.subtract(owner.velocity).scale(20.0D);
      owner.movement = jump ? new Movement(Vec3.ZERO, Vec3.ZERO, true) : new Movement(velocity, acceleration, false);
      float yaw = entity.yBodyRot;
      double angle = Math.toRadians(yaw);
      // wrapDegrees keeps a turn across the ±180 seam small: yaw going from 179 to -179 gives 2
      // degrees, times 20 is 40 degrees per second.
      double angularVelocity = owner.initialized ? Mth.wrapDegrees(yaw - owner.yaw) * 20.0F : 0.0D;
      owner.position = position;
      owner.velocity = jump ? Vec3.ZERO : velocity;
      owner.yaw = yaw;
      owner.initialized = true;
      // Attachments not sampled in the last 60 ticks have stopped rendering and are dropped.
      owner.attachments.values().removeIf(attachment -> ticks - attachment.seen > 60);
      for (Attachment attachment : owner.attachments.values()) {
        if (jump) {
          attachment.pendulum.reset();
          continue;
        }
        // Turns horizontal acceleration into the body's frame, adding turning rate in radians per
        // second times 0.6 to the sideways part. At yaw 0, sideways is acceleration.x and forward
        // is acceleration.z.
        double sideways = acceleration.x * Math.cos(angle) + acceleration.z * Math.sin(angle) + Math.toRadians(angularVelocity) * 0.6D;
        double forward = -acceleration.x * Math.sin(angle) + acceleration.z * Math.cos(angle);
        // On the ground, a walking sway follows a sine of tickCount times 0.9 and scales with
        // horizontal speed capped at 6, so its amplitude is at most 4.2.
        double walking = entity.onGround() ? Math.sin(entity.tickCount * 0.9D) * Math.min(owner.movement.horizontalSpeed(), 6.0D) * 0.7D : 0.0D;
        attachment.pendulum.tick(sideways, forward + walking, acceleration.y, attachment.length, attachment.radius);
      }
      // An entity left with no attachments stops being tracked; the next sample adds it again.
      if (owner.attachments.isEmpty() && entity != mc.player) {
        iterator.remove();
      }
    }
  }

  private BeadDecorationMotion() {
  }
}

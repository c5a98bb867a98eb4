/*
 * Tracks, on the client, which living entities are headless or having their head pulled off, and
 * holds the per-render state that model hooks consult. Server payloads reach accept, which client
 * setup installs as the payload receiver, and are stored by UUID together with the client tick of
 * arrival. Around each model draw a renderer calls an enter method, then queries hide, lift,
 * elongation and takeNeck per part, then exit. These queries read the top of a per-thread stack,
 * so every enter needs exactly one exit.
 */
package com.soldarel.client.outlawallay;

import com.soldarel.content.outlawallay.OutlawAllayHeadlessPayload;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HeadedModel;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

@EventBusSubscriber(modid = "soldarel", value = Dist.CLIENT)
public final class OutlawAllayHeadlessClient {
    /**
     * Length of the pull animation in ticks; progress reaches 1 this many ticks after the pull
     * started.
     */
    private static final int TAKE_TICKS = 40;
    /**
     * Ticks a pull state stays valid after its last payload; past this it reads as no pull and the
     * tick handler drops it.
     */
    private static final int REARM_GAP = 15;

    private record Received(OutlawAllayHeadlessPayload.State state, long arrived) {}

    /**
     * Lookups also require the stored network id and dimension to match the entity, so a stale
     * entry for a UUID is ignored.
     */
    private static final Map<UUID, Received> STATES = new HashMap<>();
    /**
     * Per-thread stack so nested model renders each see their own scope.
     */
    private static final ThreadLocal<Deque<RenderScope>> RENDERS = ThreadLocal.withInitial(ArrayDeque::new);

    private static final class RenderScope {
        final Set<ModelPart> hidden;
        /**
         * Head parts lifted and stretched during a pull, kept free of parts nested inside another
         * root; identity sets match exact ModelPart instances.
         */
        final Set<ModelPart> roots;
        final float ease;
        final boolean dragon;
        ModelPart neckRoot;
        boolean neckDrawn;

        RenderScope(float ease, boolean dragon) {
            this(ease, dragon, true);
        }

        RenderScope(float ease, boolean dragon, boolean allocate) {
            this.ease = ease;
            this.dragon = dragon;
            hidden = allocate ? identitySet() : Collections.emptySet();
            roots = allocate ? identitySet() : Collections.emptySet();
        }
    }

    /**
     * Shared scope whose empty sets and zero ease make every query return its default without
     * allocating.
     */
    private static final RenderScope NORMAL_SCOPE = new RenderScope(0.0F, false, false);
    /**
     * Client tick counter, reset on logout; arrival times and expiry are measured against it.
     */
    private static long clock;

    private OutlawAllayHeadlessClient() {
    }

    private static Set<ModelPart> identitySet() {
        return Collections.newSetFromMap(new IdentityHashMap<>());
    }

    private static void accept(OutlawAllayHeadlessPayload.State state) {
        ClientLevel level = Minecraft.getInstance().level;
        // Payloads for a dimension other than the loaded one are dropped; a state that is neither
        // headless nor pulling clears any earlier entry.
        if (level == null || !level.dimension().location().equals(state.dimension())) return;
        if (state.headless() || state.pullStartedAt() >= 0L) {
            STATES.put(state.uuid(), new Received(state, clock));
        } else {
            STATES.remove(state.uuid());
        }
    }

    private static Received stateFor(LivingEntity entity) {
        Received received = STATES.get(entity.getUUID());
        if (received == null) return null;
        var state = received.state();
        return state.entityId() == entity.getId()
                && state.dimension().equals(entity.level().dimension().location()) ? received : null;
    }

    public static boolean isHeadless(LivingEntity entity) {
        var received = stateFor(entity);
        return received != null && received.state().headless();
    }

    public static float pullProgress(LivingEntity entity, float partialTick) {
        var received = stateFor(entity);
        // No pull effect when headless, unpulled, unrefreshed for over REARM_GAP ticks, or dead.
        if (received == null || received.state().headless()
                || received.state().pullStartedAt() < 0L
                || clock - received.arrived() > REARM_GAP
                || !entity.isAlive()) return 0.0F;
        var state = received.state();
        // Server ticks since the pull began plus client ticks since arrival estimate the elapsed
        // time; 15 ticks reported, seen 5 ticks ago with partialTick 0, gives 20/40 = 0.5, cubed
        // to 0.125, so the pull starts slowly and speeds up.
        float elapsed = state.serverTime() - state.pullStartedAt()
                + clock - received.arrived() + partialTick;
        float progress = Math.max(0.0F, Math.min(1.0F, elapsed / TAKE_TICKS));
        return progress * progress * progress;
    }

    public static void enter(LivingEntity entity, EntityModel<?> model) {
        enter(entity, model, 0.0F);
    }

    public static void enter(LivingEntity entity, EntityModel<?> model, float partialTick) {
        float progress = pullProgress(entity, partialTick);
        boolean headless = isHeadless(entity);

        // Unaffected entities push the shared scope so the matching exit still has something to
        // pop.
        if (!headless && progress == 0.0F) {
            RENDERS.get().push(NORMAL_SCOPE);
            return;
        }

        var scope = new RenderScope(progress, false);
        if (headless || scope.ease > 0.0F) {
            // Heads are looked up through every model type the model matches, so a part may be
            // selected more than once; the sets ignore duplicates.
            if (model instanceof HeadedModel headedModel) {
                select(scope, headedModel.getHead(), headless, true);
            }
            if (model instanceof HumanoidModel<?> humanoid) {
                select(scope, humanoid.head, headless, true);
                select(scope, humanoid.hat, headless, false);
            }
            if (model instanceof HierarchicalModel<?> hierarchical) {
                hierarchical.getAnyDescendantWithName("head")
                        .ifPresent(head -> select(scope, head, headless, true));
                hierarchical.getAnyDescendantWithName("hat")
                        .ifPresent(hat -> select(scope, hat, headless, false));
            }
            // Roots nested inside another root are dropped, because the parent's pose already
            // carries its children and a second transform would lift them twice.
            var descendants = identitySet();
            for (var root : scope.roots) {
                root.getAllParts().filter(part -> part != root).forEach(descendants::add);
            }
            scope.roots.removeAll(descendants);
        }
        RENDERS.get().push(scope);
    }

    public static void enterDragon(EnderDragon dragon, ModelPart head, float partialTick) {
        float progress = pullProgress(dragon, partialTick);
        if (!isHeadless(dragon) && progress == 0.0F) {
            RENDERS.get().push(NORMAL_SCOPE);
            return;
        }
        var scope = new RenderScope(progress, true);
        if (isHeadless(dragon) || scope.ease > 0.0F) {
            select(scope, head, isHeadless(dragon), true);
        }
        RENDERS.get().push(scope);
    }

    public static void enterArmor(LivingEntity entity, HumanoidModel<?> model, float partialTick) {
        // Armour layers transform the head like the body but never draw a neck.
        enter(entity, model, partialTick);
        var scope = RENDERS.get().peek();
        // With no neck root, takeNeck refuses every part in this scope.
        scope.neckRoot = null;
    }

    private static void select(RenderScope scope, ModelPart head, boolean headless, boolean canProvideNeck) {
        // When headless the whole subtree is hidden, the head included; otherwise only the head
        // becomes a lift root.
        if (headless) head.getAllParts().forEach(scope.hidden::add);
        else scope.roots.add(head);
        // The first neck-capable part selected is the one the neck is drawn under.
        if (canProvideNeck && scope.neckRoot == null) scope.neckRoot = head;
    }

    public static boolean hide(ModelPart part) {
        var scopes = RENDERS.get();
        return !scopes.isEmpty() && scopes.peek().hidden.contains(part);
    }

    public static float lift(ModelPart part) {
        var scopes = RENDERS.get();
        if (scopes.isEmpty() || !scopes.peek().roots.contains(part)) return 0.0F;
        // Ease 0.5 lifts a normal head by 0.36 blocks and a dragon head by 0.575.
        return scopes.peek().ease * (scopes.peek().dragon ? 1.15F : 0.72F);
    }

    public static float elongation(ModelPart part) {
        var scopes = RENDERS.get();
        // The stretch grows with ease, reaching 1.22 times the height at full pull.
        return scopes.isEmpty() || !scopes.peek().roots.contains(part)
                ? 1.0F : 1.0F + 0.22F * scopes.peek().ease;
    }

    public static boolean takeNeck(ModelPart part) {
        var scopes = RENDERS.get();
        if (scopes.isEmpty()) return false;
        var scope = scopes.peek();
        // Grants the neck once per scope, only to the neck root and only while a pull is under
        // way, so a fully headless entity draws no neck.
        if (scope.neckRoot != part || scope.neckDrawn || scope.ease <= 0.0F) return false;
        scope.neckDrawn = true;
        return true;
    }

    public static boolean dragonScope() {
        var scopes = RENDERS.get();
        return !scopes.isEmpty() && scopes.peek().dragon;
    }

    public static void exit() {
        var scopes = RENDERS.get();
        // An unmatched exit on an empty stack does nothing.
        if (!scopes.isEmpty()) scopes.pop();
    }

    @SubscribeEvent
    public static void removed(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide())
            STATES.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        clock++;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            STATES.clear();
            return;
        }
        // Entries from another dimension go at once; headless entries stay until they are over 200
        // ticks old and their network id no longer resolves to the same UUID.
        STATES.entrySet().removeIf(entry -> {
            var received = entry.getValue();
            var state = received.state();
            if (!state.dimension().equals(level.dimension().location())) return true;
            // Pull states expire once they stop being refreshed.
            if (!state.headless() && clock - received.arrived() > REARM_GAP) return true;
            Entity entity = level.getEntity(state.entityId());
            return clock - received.arrived() > 200L
                    && (entity == null || !entity.getUUID().equals(state.uuid()));
        });
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        STATES.clear();
        RENDERS.remove();
        clock = 0L;
    }

    @EventBusSubscriber(modid = "soldarel", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {}

        @SubscribeEvent
        public static void setup(FMLClientSetupEvent event) {
            // enqueueWork installs accept as the payload receiver on the main thread during client
            // setup.
            event.enqueueWork(() ->
                    OutlawAllayHeadlessPayload.receiver = OutlawAllayHeadlessClient::accept);
        }
    }
}

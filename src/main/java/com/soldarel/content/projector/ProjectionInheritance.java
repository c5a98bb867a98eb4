package com.soldarel.content.projector;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.Vex;

/** Makes mobs owned by a projection projections too, following the ownership chain recursively. */
public final class ProjectionInheritance {
    /** Public, non-static, no-arg owner accessors returning an entity, UUID or Optional, keyed by mob class. */
    private static final ClassValue<List<Method>> OWNERS = new ClassValue<>() {
        @Override protected List<Method> computeValue(Class<?> type) {
            var methods = new ArrayList<Method>();
            // Names are tried in this order, and owner() returns the first value that resolves, so
            // UUID accessors win over entity accessors on the same class.
            for (String name : List.of("getOwnerUUID", "getOwnerUuid", "getSummonerUUID",
                "getCasterUUID", "getOwner", "getSummoner", "getCaster", "getMaster")) {
                try {
                    Method method = type.getMethod(name);
                    Class<?> value = method.getReturnType();
                    boolean owner = !java.lang.reflect.Modifier.isStatic(method.getModifiers())
                        && (Entity.class.isAssignableFrom(value) || value == UUID.class
                        || value == Optional.class);
                    if (owner) methods.add(method);
                } catch (NoSuchMethodException | SecurityException ignored) {
                    // The accessor is absent on this class; try the next name.
                }
            }
            // Cached once per class as an immutable list; an empty list means the class exposes no
            // usable owner accessor.
            return List.copyOf(methods);
        }
    };

    private static Entity owner(Mob mob, ServerLevel world) {
        if (mob instanceof Vex vex) return vex.getOwner();
        if (mob instanceof OwnableEntity ownable) {
            UUID id = ownable.getOwnerUUID();
            // A UUID whose entity isn't loaded in this level resolves to null, which ends the
            // chain.
            return id == null ? null : world.getEntity(id);
        }
        for (Method method : OWNERS.get(mob.getClass())) {
            try {
                Object value = method.invoke(mob);
                // An empty Optional becomes null and matches neither check, so the next accessor
                // is tried.
                if (value instanceof Optional<?> optional) value = optional.orElse(null);
                if (value instanceof UUID id) return world.getEntity(id);
                if (value instanceof Entity entity) return entity;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                // A third-party accessor may be incompatible; skip it and try the next one.
            }
        }
        return null;
    }

    /** Returns true only if the mob's ownership chain leads to a projection and the mob inherited from its owner. */
    public static boolean tryInherit(Entity entity) {
        return inherit(entity, 0);
    }

    private static boolean inherit(Entity entity, int depth) {
        if (!(entity instanceof Mob mob) || !(entity.level() instanceof ServerLevel world)
            || entity.isRemoved() || ProjectionEvents.isProjection(entity) || depth >= 16) return false;
        Entity parent;
        try {
            parent = owner(mob, world);
        } catch (RuntimeException | LinkageError incompatible) {
            return false; // the mob remains untouched when its owner API is incompatible
        }
        // Only a mob in the same level can pass anything on; players, missing owners and
        // self-ownership stop the chain here.
        if (!(parent instanceof Mob) || parent == entity || parent.level() != world) return false;
        // A parent that isn't yet a projection must inherit first; if it can't, this mob is left
        // unchanged.
        if (!ProjectionEvents.isProjection(parent) && !inherit(parent, depth + 1)) return false;
        ProjectionEvents.inheritFrom(mob, parent);
        return true;
    }

    private ProjectionInheritance() {}
}

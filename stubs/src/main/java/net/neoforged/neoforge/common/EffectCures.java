// Stand-in for NeoForge 21.1 (not the real loader): only what soldarel calls.
package net.neoforged.neoforge.common;

public final class EffectCures {
    public static final EffectCure PROTECTED_BY_TOTEM = EffectCure.get("protected_by_totem");

    private EffectCures() {
    }
}

package com.soldarel.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

/**
 * Client-only, on the mod bus; registration happens during startup.
 */
@EventBusSubscriber(modid = "soldarel", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class SoldarelKeyMappings {
    /**
     * The strings are translation keys for the controls screen. Default keys are K, O, left
     * Control and J, and players can rebind them.
     */
    public static final KeyMapping TOGGLE_MELODICA_NOTE_GUIDE = new KeyMapping(
            "key.soldarel.toggle_melodica_note_guide",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_K,
            "key.categories.soldarel");
    public static final KeyMapping TOGGLE_BINOCULARS_HELMET = new KeyMapping(
            "key.soldarel.toggle_binoculars_helmet",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_O,
            "key.categories.soldarel");
    public static final KeyMapping DESK_SLEEP_MODIFIER = new KeyMapping(
            "key.soldarel.desk_sleep_modifier",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_LCONTROL,
            "key.categories.soldarel");
    public static final KeyMapping ASSEMBLE_ROCKET_PENCIL = new KeyMapping(
            "key.soldarel.assemble_rocket_pencil",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_J,
            "key.categories.soldarel");

    private SoldarelKeyMappings() {
    }

    /**
     * Every mapping has to be registered here to appear in the controls screen.
     */
    @SubscribeEvent
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(TOGGLE_MELODICA_NOTE_GUIDE);
        event.register(TOGGLE_BINOCULARS_HELMET);
        event.register(DESK_SLEEP_MODIFIER);
        event.register(ASSEMBLE_ROCKET_PENCIL);
    }
}

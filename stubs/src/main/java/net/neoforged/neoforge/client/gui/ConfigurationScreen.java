// Stand-in for NeoForge 21.1 (not the real loader): only what soldarel calls.
package net.neoforged.neoforge.client.gui;

import com.mojang.datafixers.util.Function4;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/** The generic configuration screen of a mod: one section screen per config, made by the given factory. */
public class ConfigurationScreen extends Screen {
    protected final ModContainer mod;
    protected final Screen parent;
    /**
     * Only stored in this stub, unlike NeoForge, which calls it to open each config's section
     * screen.
     */
    private final Function4<ConfigurationScreen, ModConfig.Type, ModConfig, Component, Screen> sectionScreen;
    public ModConfigSpec.RestartType needsRestart = ModConfigSpec.RestartType.NONE;

    public ConfigurationScreen(ModContainer mod, Screen parent,
            Function4<ConfigurationScreen, ModConfig.Type, ModConfig, Component, Screen> sectionScreen) {
        super(Component.translatable("neoforge.configuration.uitext.title", mod.getModId()));
        this.mod = mod;
        this.parent = parent;
        this.sectionScreen = sectionScreen;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    /** The screen for one config file's values. */
    public static class ConfigurationSectionScreen extends Screen {
        protected final Screen parent;
        protected final ModConfig modConfig;

        public ConfigurationSectionScreen(Screen parent, ModConfig.Type type, ModConfig modConfig, Component title) {
            super(title);
            this.parent = parent;
            this.modConfig = modConfig;
        }

        @Override
        public void onClose() {
            minecraft.setScreen(parent);
        }
    }
}

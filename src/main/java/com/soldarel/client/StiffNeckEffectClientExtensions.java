package com.soldarel.client;

import net.neoforged.neoforge.client.extensions.common.IClientMobEffectExtensions;

/** Client side of the stiff neck effect; its icon and HUD entry keep the default behaviour. */
public class StiffNeckEffectClientExtensions implements IClientMobEffectExtensions {
}

package com.soldarel.client;

import net.neoforged.neoforge.client.extensions.common.IClientMobEffectExtensions;

/** Client side of the disguise effect; its icon and HUD entry keep the default behaviour. */
public class DisguiseEffectClientExtensions implements IClientMobEffectExtensions {
}

/*
 * Registers a /soldarel bulbdecode command that turns an encoded message back into text. It also
 * builds chat components whose click runs that command on the encoded text. message and the
 * command share PREFIX, so clicking a produced message decodes it for whoever clicks.
 */
package com.soldarel.content.lightbulb;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "soldarel")
public final class BulbSpeechCommands {
	/**
	 * The trailing space separates the literals from the argument and must match the two literals
	 * registered below.
	 */
	public static final String PREFIX = "/soldarel bulbdecode ";

	@SubscribeEvent
	public static void register(RegisterCommandsEvent event) {
		event.getDispatcher().register(Commands.literal("soldarel")
				.then(Commands.literal("bulbdecode")
						.then(Commands.argument("code", StringArgumentType.greedyString())
								.executes(context -> {
									String decoded;
									try {
										decoded = BulbSpeechCodec.decode(StringArgumentType.getString(context, "code"));
									} catch (IllegalArgumentException invalid) {
										throw new SimpleCommandExceptionType(Component.translatable(
												"message.soldarel.light_bulb.decode_invalid")).create();
									}
									context.getSource().sendSuccess(() -> Component.literal(decoded), false);
									return 1;
								}))));
	}

	public static Component message(String text) {
		// encode throws IllegalArgumentException above the byte budget, and message does not catch
		// it, so callers must keep text within MAX_BYTES.
		var encoded = BulbSpeechCodec.encode(text);
		return Component.literal(encoded).withStyle(style -> style
				.withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, PREFIX + encoded))
				.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.translatable(
						"message.soldarel.light_bulb.decode_hint"))));
	}

	private BulbSpeechCommands() {}
}

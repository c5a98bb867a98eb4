/*
 * Naming a forgetting player in chat holds their unseen time for DURATION ticks and highlights the
 * name. process skips the sender, dead players and players with no forgetting status, matches each
 * name as a whole word regardless of case, and stores overworld game time plus DURATION under
 * UNTIL in the forgetting compound. frozen compares that stored time with the current overworld
 * time, and ForgettingManager.advance uses it to stop unseen time growing. highlight rebuilds the
 * message with the matched characters colored yellow.
 */
package com.soldarel.content.forgetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ServerChatEvent;

@EventBusSubscriber(modid = "soldarel")
public final class ForgettingMentions {
	public static final int DURATION = 100;
	public static final String UNTIL = "rememberedUntil";

	/**
	 * The overworld clock keeps the time the same across dimensions; with no server or no stored
	 * time it returns false.
	 */
	public static boolean frozen(LivingEntity entity) {
		return entity.getServer() != null && entity.getPersistentData().getCompound(ForgettingManager.KEY)
				.getLong(UNTIL) > entity.getServer().overworld().getGameTime();
	}

	/**
	 * LOW priority lets earlier listeners cancel first, and process then leaves cancelled messages
	 * alone.
	 */
	@SubscribeEvent(priority = EventPriority.LOW)
	public static void chat(ServerChatEvent event) {
		process(event, event.getPlayer().server.getPlayerList().getPlayers());
	}

	public static void process(ServerChatEvent event, Iterable<ServerPlayer> players) {
		if (event.isCanceled()) return;
		List<String> mentioned = new ArrayList<>();
		long now = event.getPlayer().server.overworld().getGameTime();
		for (ServerPlayer player : players) {
			if (player.getUUID().equals(event.getPlayer().getUUID()) || !player.isAlive()
					|| !player.getPersistentData().contains(ForgettingManager.KEY)) continue;
			String name = player.getGameProfile().getName();
			// Names are found in the raw text, while the highlight is applied to the rendered
			// message.
			if (!namePattern(name).matcher(event.getRawText()).find()) continue;
			player.getPersistentData().getCompound(ForgettingManager.KEY).putLong(UNTIL, now + DURATION);
			mentioned.add(name);
		}
		if (!mentioned.isEmpty()) event.setMessage(highlight(event.getMessage(), mentioned));
	}

	private static Pattern namePattern(String name) {
		// The lookarounds stop matches inside longer names: "Steve" matches in "hi steve!" but not
		// in "Steve_2"; quoting treats the name literally.
		return Pattern.compile("(?<![A-Za-z0-9_])" + Pattern.quote(name) + "(?![A-Za-z0-9_])", Pattern.CASE_INSENSITIVE);
	}

	public static Component highlight(Component source, List<String> names) {
		String text = source.getString();
		// Marks each character of the flattened text that falls in any match; overlapping matches
		// simply mark the same characters again.
		boolean[] hit = new boolean[text.length()];
		for (String name : names) {
			Matcher matcher = namePattern(name).matcher(text);
			while (matcher.find()) Arrays.fill(hit, matcher.start(), matcher.end(), true);
		}
		MutableComponent output = Component.empty().setStyle(source.getStyle());
		// An array lets the lambda advance the running offset into the flattened text.
		int[] offset = new int[1];
		source.visit((style, part) -> {
			// Each styled part is split into runs of equal hit state, and highlighted runs keep
			// their style but turn yellow.
			for (int i = 0; i < part.length();) {
				boolean highlighted = hit[offset[0] + i];
				int end = i + 1;
				while (end < part.length() && hit[offset[0] + end] == highlighted) end++;
				output.append(Component.literal(part.substring(i, end))
						.setStyle(highlighted ? style.withColor(ChatFormatting.YELLOW) : style));
				i = end;
			}
			offset[0] += part.length();
			// Returning empty tells visit to continue through every part.
			return Optional.empty();
		}, Style.EMPTY);
		return output;
	}
}

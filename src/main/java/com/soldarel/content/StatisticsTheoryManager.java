/*
 * Fetches a follower count for a block entity's uid over HTTP without blocking the server thread,
 * allowing only one request per uid at a time. The JSON reply is parsed on the completion thread.
 * A valid count is then handed back to the server thread and applied only if that block entity
 * still sits at its position.
 */
package com.soldarel.content;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.OptionalInt;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.level.ServerLevel;

public final class StatisticsTheoryManager {
    /**
     * Six seconds bounds the connection, the request and the whole future.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(6);
    private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder()
            .connectTimeout(REQUEST_TIMEOUT)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    /**
     * A concurrent set is used because entries are added on the server thread and removed on the
     * HTTP completion thread.
     */
    private static final Set<String> IN_FLIGHT_UIDS = ConcurrentHashMap.newKeySet();

    private StatisticsTheoryManager() {
    }

    public static void requestFollowerCount(StatisticsTheoryBlockEntity tomb) {
        // Does nothing unless the block entity sits in a server level.
        if (!(tomb.getLevel() instanceof ServerLevel level)) {
            return;
        }
        String uid = tomb.getUid();
        // Only one request per uid at a time
        if (uid.isEmpty() || !IN_FLIGHT_UIDS.add(uid)) {
            return;
        }
        // The base URL can be overridden with a system property, and the uid is appended as digits
        // only.
        URI endpoint = URI.create(System.getProperty("soldarel.statisticsTheory.endpoint", "https://api.bilibili.com/x/relation/stat?vmid=") + uid);
        HttpRequest request = HttpRequest.newBuilder(endpoint)
                .timeout(REQUEST_TIMEOUT)
                .header("User-Agent", "Mozilla/5.0 Soldarel/1.1")
                .header("Referer", "https://space.bilibili.com/" + uid)
                .GET()
                .build();
        CompletableFuture<HttpResponse<String>> future = HTTP_CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString());
        // orTimeout fails the future after six seconds, even if the response never arrives.
        future.orTimeout(REQUEST_TIMEOUT.toSeconds(), TimeUnit.SECONDS)
                .thenApply(StatisticsTheoryManager::parseFollowerCount)
                .whenComplete((count, error) -> {
                    // Cleared before the outcome is checked, so the next poll for this uid can
                    // send again after any result.
                    IN_FLIGHT_UIDS.remove(uid);
                    // On failure the block entity keeps its previous count.
                    if (error != null || count.isEmpty()) {
                        return;
                    }
                    // Apply on the server thread, and only if the block entity is still in place
                    level.getServer().execute(() -> {
                        // The identity check makes a reply for a broken or replaced block entity
                        // do nothing.
                        if (level.getBlockEntity(tomb.getBlockPos()) == tomb) {
                            tomb.applyFollowerCount(uid, count.getAsInt());
                        }
                    });
                });
    }

    private static OptionalInt parseFollowerCount(HttpResponse<String> response) {
        if (response.statusCode() != 200) {
            return OptionalInt.empty();
        }
        try {
            JsonObject root = JsonParser.parseString(response.body()).getAsJsonObject();
            // For example, {"code":0,"data":{"follower":42}} yields 42, while a non-zero code or a
            // missing data field yields empty.
            if (!root.has("code") || root.get("code").getAsInt() != 0 || !root.has("data")) {
                return OptionalInt.empty();
            }
            JsonElement follower = root.getAsJsonObject("data").get("follower");
            if (follower == null || !follower.isJsonPrimitive()) {
                return OptionalInt.empty();
            }
            // Negative values become 0.
            return OptionalInt.of(Math.max(0, follower.getAsInt()));
        } catch (RuntimeException ignored) {
            return OptionalInt.empty();
        }
    }
}

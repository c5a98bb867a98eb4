// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.Library;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/** The audio channels the sound engine has open; it opens none. */
public class ChannelAccess {
    /** No channel is free here: the handle comes as null, as when the real pool is full. */
    public CompletableFuture<ChannelHandle> createHandle(Library.Pool pool) {
        return CompletableFuture.completedFuture(null);
    }

    public class ChannelHandle {
        public boolean isStopped() {
            return false;
        }

        /**
         * Drops the action, unlike Minecraft, which runs it on the open channel.
         */
        public void execute(Consumer<Channel> action) {
        }
    }
}

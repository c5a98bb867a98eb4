// Stand-in for NeoForge 21.1 (not the real loader): only what soldarel calls.
package net.neoforged.neoforge.client.event;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** A chat message reached the client; the message can be replaced. */
public class ClientChatReceivedEvent extends Event implements ICancellableEvent {
    private final UUID sender;
    private Component message;

    public ClientChatReceivedEvent(Component message, UUID sender) {
        this.message = message;
        this.sender = sender;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    public UUID getSender() {
        return sender;
    }

    public static class Player extends ClientChatReceivedEvent {
        public Player(Component message, UUID sender) {
            super(message, sender);
        }
    }
}

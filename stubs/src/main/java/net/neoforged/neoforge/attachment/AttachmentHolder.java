// Stand-in for NeoForge 21.1 (not the real loader): only what soldarel calls.
package net.neoforged.neoforge.attachment;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

/** Holds data attached by type: entities, block entities and chunks extend it. */
public abstract class AttachmentHolder implements IAttachmentHolder {
    /**
     * Values live only in this map and are never written out with the type's codec, whereas
     * NeoForge saves serializable attachments along with their holder.
     */
    private final Map<AttachmentType<?>, Object> attachments = new IdentityHashMap<>();

    @Override
    public final boolean hasData(AttachmentType<?> type) {
        return attachments.containsKey(type);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final <T> T getData(AttachmentType<T> type) {
        return (T) attachments.computeIfAbsent(type, ignored -> type.createDefault());
    }

    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    public final <T> T getExistingDataOrNull(AttachmentType<T> type) {
        return (T) attachments.get(type);
    }

    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    public final <T> T setData(AttachmentType<T> type, T data) {
        return (T) attachments.put(type, Objects.requireNonNull(data));
    }

    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    public final <T> T removeData(AttachmentType<T> type) {
        return (T) attachments.remove(type);
    }
}

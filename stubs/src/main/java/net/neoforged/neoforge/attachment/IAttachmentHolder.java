// Stand-in for NeoForge 21.1 (not the real loader): only what soldarel calls.
package net.neoforged.neoforge.attachment;

import javax.annotation.Nullable;

public interface IAttachmentHolder {
    boolean hasData(AttachmentType<?> type);

    /** The attached value, attaching the type's default first when there is none. */
    <T> T getData(AttachmentType<T> type);

    @Nullable
    <T> T getExistingDataOrNull(AttachmentType<T> type);

    /** Attaches the value; returns the one it replaces, or null. */
    @Nullable
    <T> T setData(AttachmentType<T> type, T data);

    @Nullable
    <T> T removeData(AttachmentType<T> type);
}

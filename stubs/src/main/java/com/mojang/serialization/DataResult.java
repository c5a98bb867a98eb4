// Stand-in for DataFixerUpper (not the real library): only what soldarel calls.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;

/** A value, or the message of why there is none. */
public final class DataResult<R> {
    @Nullable
    private final R value;
    @Nullable
    private final Supplier<String> message;

    private DataResult(@Nullable R value, @Nullable Supplier<String> message) {
        this.value = value;
        this.message = message;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, message);
    }

    public Optional<R> result() {
        return message == null ? Optional.ofNullable(value) : Optional.empty();
    }

    public boolean isError() {
        return message != null;
    }

    /**
     * On error this gives empty, as no partial value is kept here, while the library returns the
     * error's partial result when it has one.
     */
    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (message != null) {
            onError.accept(message.get());
        }
        return result();
    }

    public R getOrThrow() {
        if (message != null) {
            throw new IllegalStateException(message.get());
        }
        return value;
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
        return message != null ? new DataResult<>(null, message) : success(function.apply(value));
    }

    @SuppressWarnings("unchecked")
    public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<? extends T>> function) {
        return message != null ? new DataResult<>(null, message) : (DataResult<T>) function.apply(value);
    }

    @Override
    public String toString() {
        return message != null ? "DataResult.Error[" + message.get() + "]" : "DataResult.Success[" + value + "]";
    }
}

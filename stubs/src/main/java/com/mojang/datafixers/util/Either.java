// Stand-in for DataFixerUpper (not the real library): only what soldarel calls.
package com.mojang.datafixers.util;

import java.util.Optional;
import java.util.function.Consumer;

/** One of two values: a left or a right. */
public final class Either<L, R> {
    private final Optional<L> left;
    private final Optional<R> right;

    private Either(Optional<L> left, Optional<R> right) {
        this.left = left;
        this.right = right;
    }

    public static <L, R> Either<L, R> left(L value) {
        return new Either<>(Optional.of(value), Optional.empty());
    }

    public static <L, R> Either<L, R> right(R value) {
        return new Either<>(Optional.empty(), Optional.of(value));
    }

    public Either<L, R> ifLeft(Consumer<? super L> consumer) {
        left.ifPresent(consumer);
        return this;
    }

    @Override
    public String toString() {
        return left.map(value -> "Left[" + value + "]").orElseGet(() -> "Right[" + right.orElse(null) + "]");
    }
}

// Stand-in for authlib (not the real library): only what soldarel calls.
package com.mojang.authlib.properties;

import javax.annotation.Nullable;

public record Property(String name, String value, @Nullable String signature) {
}

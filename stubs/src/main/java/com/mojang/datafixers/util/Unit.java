// Stand-in for DataFixerUpper (not the real library): only what soldarel calls.
package com.mojang.datafixers.util;

public enum Unit {
    INSTANCE
}

// Stand-in for DataFixerUpper (not the real library): only what soldarel calls.
package com.mojang.datafixers.types;

/** A data-fixer type; block entity types are built with none here. */
public abstract class Type<A> {
}

// Stand-in for Mixin (not the real library): only what soldarel calls.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ModifyVariable {
    String[] method() default {};
    At at();
    int ordinal() default -1;
    boolean argsOnly() default false;
}

// Stand-in for Mixin (not the real library): only what soldarel calls.
package org.spongepowered.asm.mixin.injection.callback;

/** Handed to an injected method of a target that returns a value: setting the value cancels the target. */
public class CallbackInfoReturnable<R> extends CallbackInfo {
    private R returnValue;

    public CallbackInfoReturnable(String name, boolean cancellable) {
        super(name, cancellable);
    }

    public CallbackInfoReturnable(String name, boolean cancellable, R returnValue) {
        super(name, cancellable);
        this.returnValue = returnValue;
    }

    public void setReturnValue(R returnValue) {
        cancel();
        this.returnValue = returnValue;
    }

    public R getReturnValue() {
        return returnValue;
    }

    public boolean getReturnValueZ() {
        return returnValue != null && (Boolean) returnValue;
    }

    public int getReturnValueI() {
        return returnValue == null ? 0 : ((Number) returnValue).intValue();
    }
}

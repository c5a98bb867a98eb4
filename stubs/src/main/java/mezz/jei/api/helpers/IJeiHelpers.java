// Stand-in for JEI (not the real library): only what soldarel calls.
package mezz.jei.api.helpers;

public interface IJeiHelpers {
    IGuiHelper getGuiHelper();
}

// Stand-in for JEI (not the real library): only what soldarel calls.
package mezz.jei.api.recipe;

/** The ingredients the user is looking up. */
public interface IFocusGroup {
}

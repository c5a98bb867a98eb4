// Stand-in for JEI (not the real library): only what soldarel calls.
package mezz.jei.api.gui.ingredient;

/** The slots of a recipe as laid out. */
public interface IRecipeSlotsView {
}

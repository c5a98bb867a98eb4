// Stand-in for Curios (not the real library): only what soldarel calls.
package top.theillusivec4.curios.api.type.capability;

import java.util.List;

import top.theillusivec4.curios.api.SlotResult;

/** A wearer's curio slots. */
public interface ICuriosItemHandler {
    List<SlotResult> findCurios(String... identifiers);

    boolean isSlotActive(String identifier, int index);
}

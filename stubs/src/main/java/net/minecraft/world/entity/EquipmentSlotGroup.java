// Stand-in for Minecraft 1.21.1 (not the real game): only what soldarel calls.
package net.minecraft.world.entity;

public enum EquipmentSlotGroup {
    ANY,
    MAINHAND(EquipmentSlot.MAINHAND),
    OFFHAND(EquipmentSlot.OFFHAND),
    HAND(EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND),
    FEET(EquipmentSlot.FEET),
    LEGS(EquipmentSlot.LEGS),
    CHEST(EquipmentSlot.CHEST),
    HEAD(EquipmentSlot.HEAD),
    ARMOR(EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD),
    BODY(EquipmentSlot.BODY);

    private final EquipmentSlot[] slots;

    EquipmentSlotGroup(EquipmentSlot... slots) {
        this.slots = slots;
    }

    public boolean test(EquipmentSlot slot) {
        if (slots.length == 0) {
            return true;
        }
        for (EquipmentSlot each : slots) {
            if (each == slot) {
                return true;
            }
        }
        return false;
    }
}

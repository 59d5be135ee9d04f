/*
 * Maps LLDP chassis ID subtype numbers to constants, with unsupported for any number that is not
 * listed.
 */
package ru.cymebex.net.graph.LLDP;

/**
 * LLDP-MIB chassis ID subtypes; any other number gives unsupported.
 */
public enum ChassisIdSubtype {
    macAddress(4),
    networkAddress(5),
    unsupported(-1);

    private final int type;

    ChassisIdSubtype(int type) {
        this.type = type;
    }

    /**
     * Linear scan over values(); because unsupported holds -1, an input of -1 also returns
     * unsupported.
     */
    public static ChassisIdSubtype getByType(int type) {
        for (ChassisIdSubtype value : values()) {
            if (value.type == type) {
                return value;
            }
        }
        return unsupported;
    }
}

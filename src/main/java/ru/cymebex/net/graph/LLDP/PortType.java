/*
 * Maps LLDP port ID subtype numbers to constants, with unsupported for any number that is not
 * listed.
 */
package ru.cymebex.net.graph.LLDP;

/**
 * LLDP-MIB port ID subtypes; any other number gives unsupported.
 */
public enum PortType {
    macAddress(3),
    networkAddress(4),
    interfaceName(5),
    unsupported(-1);

    private final int type;

    PortType(int type) {
        this.type = type;
    }

    /**
     * For example, 5 returns interfaceName, and 7, which no constant holds, returns unsupported.
     */
    public static PortType getByType(int type) {
        for (PortType value : values()) {
            if (value.type == type) {
                return value;
            }
        }
        return unsupported;
    }
}

package ru.cymebex.net.graph;

/**
 * Interface types by their IANAifType number; any other number gives unsupported.
 */
public enum InterfaceType {
	other(1),
	ethernetCsmacd(6),
	softwareLoopback(24),
	unsupported(-1);

	private final int type;

	InterfaceType(int type) {
		this.type = type;
	}

	public static InterfaceType getByType(int type) {
		for (InterfaceType value : values())
			if (value.type == type)
				return value;
		return unsupported;
	}
}

package ru.cymebex.net.graph;

import java.util.Arrays;

/**
 * A MAC address read from SNMP's hex text, such as "00:11:22:33:44:55". Text that is no MAC
 * address gives a value equal to NullMac.
 */
public class MacAddress {
	public static final MacAddress NullMac = new MacAddress("");

	private final byte[] bytes = new byte[6];

	public MacAddress(String text) {
		String[] parts = text.trim().split("[:-]");
		if (parts.length != bytes.length)
			return;
		byte[] parsed = new byte[bytes.length];
		for (int i = 0; i < parts.length; i++) {
			if (!parts[i].matches("[0-9a-fA-F]{1,2}"))
				return;
			parsed[i] = (byte) Integer.parseInt(parts[i], 16);
		}
		System.arraycopy(parsed, 0, bytes, 0, bytes.length);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof MacAddress && Arrays.equals(bytes, ((MacAddress) o).bytes);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		for (byte b : bytes) {
			if (builder.length() > 0)
				builder.append(':');
			builder.append(String.format("%02x", b));
		}
		return builder.toString();
	}
}

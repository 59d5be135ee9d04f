/*
 * Mutable description of one network interface: a fixed index plus a name, type, MAC and address
 * list, which default to the empty string, other, NullMac and an empty list.
 */
package ru.cymebex.net.graph;

import java.util.ArrayList;
import java.util.List;

/**
 * A network interface of a device. equals is not overridden: the builder merges links by object.
 */
public class Interface {
	private final int index;
	private String name = "";
	private InterfaceType type = InterfaceType.other;
	private MacAddress mac = MacAddress.NullMac;
	private List<String> addresses = new ArrayList<>();

	public Interface(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public InterfaceType getType() {
		return type;
	}

	public void setType(InterfaceType type) {
		this.type = type;
	}

	public MacAddress getMac() {
		return mac;
	}

	public void setMac(MacAddress mac) {
		this.mac = mac;
	}

	/**
	 * Returns the live list, so callers that add addresses change this interface; setAddresses
	 * keeps the caller's list rather than copying it.
	 */
	public List<String> getAddresses() {
		return addresses;
	}

	public void setAddresses(List<String> addresses) {
		this.addresses = addresses;
	}
}

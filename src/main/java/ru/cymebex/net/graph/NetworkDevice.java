/*
 * Describes one device in the graph: its management address, system MAC, names, SNMP context and a
 * thread-safe live list of interfaces that discovery fills in.
 */
package ru.cymebex.net.graph;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Has no equals or hashCode of its own, so sets and equals checks elsewhere compare instances by
 * identity.
 */
public class NetworkDevice {
	/**
	 * getInterfaces returns this live list; the builder's merge step adds to it directly. The
	 * discover tasks of several polled devices read it and add neighbour ports to it in parallel.
	 */
	private List<Interface> interfaces = new CopyOnWriteArrayList<>();
	private String managementAddress;
	private DeviceContext context = null;

	public NetworkDevice(String managementAddress) {
		if (managementAddress.trim().isEmpty())
			managementAddress = "0.0.0.0";
		this.managementAddress = managementAddress;
	}

	public DeviceContext getContext() {
		return context;
	}

	public void setContext(DeviceContext context) {
		this.context = context;
	}

	@Override
	public String toString() {
		return "NetworkDevice{" + managementAddress + ", " + sysName + '}';
	}

	/**
	 * NullMac marks an unknown system MAC; the MAC-based lookups skip it.
	 */
	private MacAddress systemMacAddress = MacAddress.NullMac;

	public List<Interface> getInterfaces() {
		return interfaces;
	}

	/**
	 * Copies the given list, so later changes to the argument do not reach this device.
	 */
	public void setInterfaces(List<Interface> interfaces) {
		this.interfaces = new CopyOnWriteArrayList<>(interfaces);
	}

	public String getManagementAddress() {
		return managementAddress;
	}

	public void setManagementAddress(String managementAddress) {
		this.managementAddress = managementAddress;
	}

	public MacAddress getSystemMacAddress() {
		return systemMacAddress;
	}

	public void setSystemMacAddress(MacAddress systemMacAddress) {
		this.systemMacAddress = systemMacAddress;
	}

	public String getSysName() {
		return sysName;
	}

	public void setSysName(String sysName) {
		this.sysName = sysName;
	}

	public String getSysDescr() {
		return sysDescr;
	}

	public void setSysDescr(String sysDescr) {
		this.sysDescr = sysDescr;
	}

	private String sysName = "";
	private String sysDescr = "";

}
